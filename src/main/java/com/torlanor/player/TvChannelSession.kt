package com.torlanor.player

import org.json.JSONObject

/**
 * The channel list shown for the account in use. Written from the UI thread, readable from any.
 */
object TvChannelSession {
    @Volatile private var current: Pair<String, List<JSONObject>> = "" to emptyList()

    fun set(account: String, channels: List<JSONObject>) { current = account to channels.toList() }
}
