package com.torlanor.player

import org.json.JSONObject

data class DailyProgram(val channel: JSONObject, val country: String, val slot: ProgramSlot) {
    /** Un programme sur une chaîne : pays, nom canonique de la chaîne, début et titre replié. */
    val key: String
        get() = "$country:${ProgramRules.canonical(channel.optString("name")).ifBlank { channel.optString("stream_id") }}:${slot.start}:${ProgramRules.fold(slot.title)}"
}
