/*
 * Keeps each account's last played TV channel as a trimmed JSON copy in its own preferences file,
 * keyed by the account hash. Reading falls back to the newest TvHistory row, and both saving and
 * reading require TvHistory.allowed.
 */
package com.torlanor.player

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object LastChannelStore {
    private fun prefs(context: Context) = context.getSharedPreferences("last_channel_v25", Context.MODE_PRIVATE)
    fun safeItem(item: JSONObject): JSONObject? {
        val id = item.optString("stream_id")
        if (!Regex("[0-9]+").matches(id)) return null
        val logo = listOf("stream_icon", "icon", "logo").map(item::optString).firstOrNull { it.startsWith("https://") || it.startsWith("http://") } ?: ""
        return JSONObject()
            .put("stream_id", id)
            .put("name", item.optString("name").take(200))
            .put("category_ids", JSONArray(ContentAccess.ids(item)))
            .put("stream_icon", logo.take(2_000))
    }
    /**
     * A blank account is never allowed, so nothing is saved or returned for it.
     */
    fun autoAllowed(context: Context, account: String, item: JSONObject): Boolean {
        if (account.isBlank()) return false
        return TvHistory.allowed(context, account, item)
    }
    fun record(context: Context, account: String, source: JSONObject) {
        val item = safeItem(source) ?: return
        // A channel that is not allowed is dropped without any error.
        if (autoAllowed(context, account, item)) prefs(context).edit().putString(CatalogCache.hash(account), item.toString()).apply()
    }
    fun read(context: Context, account: String): JSONObject? {
        val item = runCatching {
            prefs(context).getString(CatalogCache.hash(account), null)?.let(::JSONObject)
        }.getOrNull()
        // A stored entry is returned only if it still passes the check now, and unparsable JSON
        // becomes null.
        if (item != null && autoAllowed(context, account, item)) return item
        // Repli sur l'entrée la plus récente de l'historique
        val historyItem = TvHistory.rows(context, account).firstOrNull()?.let(::safeItem)
        // The history row also passes through safeItem, so a row with a non-numeric id is skipped.
        return historyItem?.takeIf { autoAllowed(context, account, it) }
    }
}
