/*
 * Caches channel JSON rows for favorited live streams, per account, so that favorites can be
 * listed from stored data. Favorites are strings such as "live:123", and ids keeps only the
 * numeric part after "live:". remember merges incoming items into the saved list, drops entries
 * that are no longer favorites, and fills blank fields from the previous entry. rows reads back
 * the saved entries that are still in the favorite set.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object TvFavoriteCache {
    /**
     * For example, "live:42" gives "42", while "live:abc" and "vod:42" are dropped.
     */
    fun ids(favorites: Set<String>) =
        favorites.filter { it.startsWith("live:") && it.substringAfter(':').matches("[0-9]+".toRegex()) }
            .map { it.substringAfter(':') }.toSet()

    private fun prefs(c: Context, account: String): SharedPreferences =
        c.getSharedPreferences("tv_favorites_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)

    private fun saved(c: Context, account: String): List<JSONObject> {
        // Missing or unparsable stored JSON gives an empty list instead of throwing, and elements
        // that are not objects are skipped.
        val a = runCatching { JSONArray(prefs(c, account).getString("channels", "[]")) }.getOrElse { JSONArray() }
        return (0 until a.length()).mapNotNull(a::optJSONObject)
    }

    fun rows(c: Context, account: String, favorites: Set<String>): List<JSONObject> {
        val wanted = ids(favorites)
        return saved(c, account).filter { it.optString("stream_id") in wanted }
    }

    /**
     * Synchronized so that the read-merge-write sequences of concurrent calls in this process do
     * not interleave.
     */
    @Synchronized
    fun remember(c: Context, account: String, items: List<JSONObject>, favorites: Set<String>) {
        if (account.isBlank()) return
        val wanted = ids(favorites)
        // Saved entries whose id is no longer a favorite are dropped here, so an unfavorited
        // channel disappears on the next save.
        val previous = saved(c, account).filter { it.optString("stream_id") in wanted }
        val merged = previous.associateBy { it.optString("stream_id") }.toMutableMap()
        items.forEach { source ->
            val id = source.optString("stream_id")
            // Items that are not favorites, or that LastChannelStore.safeItem turns into null, are
            // skipped, and any previous entry for that id stays.
            if (id in wanted) LastChannelStore.safeItem(source)?.let {
                val old = merged[id]
                // A blank name falls back to the previous name, or to an empty string when there
                // is no previous entry.
                if (it.optString("name").isBlank()) it.put("name", old?.optString("name") ?: "")
                if (ContentAccess.ids(it).isEmpty() && old != null)
                    it.put("category_ids", JSONArray(ContentAccess.ids(old)))
                // The old icon is reused only when the source has no "stream_icon", "icon" or
                // "logo" field at all.
                if (it.optString("stream_icon").isBlank() && old != null &&
                    !source.has("stream_icon") && !source.has("icon") && !source.has("logo"))
                    it.put("stream_icon", old.optString("stream_icon"))
                listOf("tv_archive", "tv_archive_duration").forEach { key ->
                    val value = if (source.has(key)) source.optInt(key).coerceAtLeast(0)
                        else old?.takeIf { entry -> entry.has(key) }?.optInt(key) ?: return@forEach
                    it.put(key, value)
                }
                merged[id] = it
            }
        }
        val encoded = JSONArray(merged.values.toList()).toString()
        val preferences = prefs(c, account)
        // The list is written only when its encoding changed, which avoids redundant writes.
        if (encoded != preferences.getString("channels", "[]")) preferences.edit().putString("channels", encoded).apply()
    }
}
