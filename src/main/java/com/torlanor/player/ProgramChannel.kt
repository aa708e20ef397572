package com.torlanor.player

import org.json.JSONObject

/** Une chaîne du programme du jour (FR ou BE) et ses versions, la meilleure en premier. */
data class ProgramChannel(val country: String, val name: String, val variants: List<JSONObject>)
