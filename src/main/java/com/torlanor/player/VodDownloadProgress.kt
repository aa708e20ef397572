package com.torlanor.player

import org.json.JSONObject

/**
 * receivedLabel counts the rows received so far ("1 234 films reçus"); items are the provisional
 * matches among them.
 */
data class VodDownloadProgress(val receivedLabel: String, val items: List<JSONObject>)
