/*
 * Keeps each account's favorite keys as a string set in the "torlanor" preferences, under a key
 * built from the account hash. Movie and series snapshots go in a separate preferences file per
 * account, and live and replay details go through TvFavoriteCache. toggle and applySync save the
 * key set first and then call remember, which uses that set to prune and fill snapshots. stored,
 * rows, syncRecords and missing read the set and the snapshots back, and the methods that change
 * data are synchronized on the object.
 */
package com.torlanor.player

import android.content.Context

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

object FavoriteLibrary {
    val sections = listOf("live" to "TV en direct", "replay" to "Replay", "movie" to "Films", "series" to "Séries")

    /**
     * A blank account reads the shared "favorites" set with no migration. Any other account gets
     * its own hashed key, and the result is a copy of the stored set.
     */
    @Synchronized fun ids(context: Context, account: String = ParentalSession.currentAccount()): Set<String> {
        val preferences = context.getSharedPreferences("torlanor", Context.MODE_PRIVATE)
        if (account.isBlank()) return preferences.getStringSet("favorites", emptySet()).orEmpty().toSet()
        val key = "favorites_${CatalogCache.hash(account)}"
        // Migration unique des favoris globaux vers le premier compte qui les lit
        if (!preferences.contains(key) && !preferences.contains("favorites_owner")) {
            // The "favorites_owner" marker means only the first account to read here inherits the
            // old set, and later accounts start empty.
            val legacyValues = preferences.getStringSet("favorites", emptySet()).orEmpty().toSet()
            // commit is synchronous, so a failed write throws before any caller relies on a
            // migration that did not happen.
            if (!preferences.edit().putStringSet(key, legacyValues).putString("favorites_owner", CatalogCache.hash(account)).commit()) {
                throw IOException("Favoris momentanément indisponibles.")
            }
        }
        return preferences.getStringSet(key, emptySet()).orEmpty().toSet()
    }

    private fun saveIds(context: Context, account: String, values: Set<String>) {
        // Uses the same key choice as ids, so a blank account writes the shared set.
        val key = if (account.isBlank()) "favorites" else "favorites_${CatalogCache.hash(account)}"
        if (!context.getSharedPreferences("torlanor", Context.MODE_PRIVATE).edit().putStringSet(key, values).commit()) throw IOException("Enregistrement du favori impossible.")
    }
    /**
     * Replay maps to live, so a channel favorited from either screen shares one key: kind "replay"
     * with stream_id 42 gives "live:42". A missing id gives a key that ends in a colon.
     */
    fun key(kind: String, item: JSONObject) = "${if (kind == "replay") "live" else kind}:${item.optString(if (kind == "series") "series_id" else "stream_id")}"
    private fun prefs(context: Context, account: String) = context.getSharedPreferences("vod_favorites_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
    /**
     * Missing or unparsable JSON falls back to an empty object.
     */
    private fun vod(context: Context, account: String): JSONObject = runCatching { JSONObject(prefs(context, account).getString("items", "{}") ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Blank accounts are ignored. For movies and series, snapshots whose key is no longer a
     * favorite are removed, and then each favorited item is merged in.
     */
    @Synchronized fun remember(context: Context, account: String, kind: String, items: List<JSONObject>) {
        if (account.isBlank()) return
        val favoriteIds = ids(context, account)
        if (kind in setOf("live", "replay")) {
            TvFavoriteCache.remember(context, account, items, favoriteIds)
            return
        }
        if (kind !in setOf("movie", "series")) return
        val values = vod(context, account)
        // The keys are copied into a list first, so removing entries does not change the iterator
        // being walked.
        values.keys().asSequence().toList().forEach { if (it !in favoriteIds) values.remove(it) }
        items.forEach { item ->
            val itemKey = key(kind, item)
            // Skips items that are not favorites and ids that are not numeric, such as a key
            // ending in "movie:".
            if (itemKey !in favoriteIds || !Regex("[0-9]+").matches(itemKey.substringAfter(':'))) return@forEach
            // Merges into the existing row, so fields missing from a partial item keep their
            // earlier values.
            val row = values.optJSONObject(itemKey) ?: JSONObject()
            // Long text fields are capped at 20,000 characters and every other field at 3,000.
            listOf("stream_id", "series_id", "name", "container_extension", "stream_icon", "cover", "cover_big", "movie_image", "plot", "description", "overview", "year", "release_year", "releasedate", "releaseDate", "release_date", "rating", "rating_5based", "genre", "cast", "actors", "director", "duration", "duration_secs", "tmdb", "tmdb_id", "added", "last_modified", "youtube_trailer", "trailer", "trailer_url").forEach { field ->
                if (item.has(field) && !item.isNull(field)) row.put(field, item.optString(field).take(if (field in setOf("plot", "description", "overview", "cast", "actors")) 20_000 else 3_000))
            }
            // A row keeps its earlier category_ids when the new item carries none.
            ContentAccess.ids(item).let { ids -> if (ids.isNotEmpty() || !row.has("category_ids")) row.put("category_ids", JSONArray(ids)) }
            values.put(itemKey, row)
        }
        // apply writes asynchronously, unlike the commit used for the key set.
        prefs(context, account).edit().putString("items", values.toString()).apply()
    }
    /**
     * Returns true when the key was added and false when it was removed. The set is saved before
     * remember, because remember reads it to keep or prune the snapshot.
     */
    @Synchronized fun toggle(context: Context, account: String, kind: String, item: JSONObject): Boolean { val favoriteIds = ids(context, account).toMutableSet(); val itemKey = key(kind, item); val added = favoriteIds.add(itemKey); if (!added) favoriteIds.remove(itemKey); saveIds(context, account, favoriteIds); remember(context, account, kind, listOf(item)); return added }
    /**
     * Live and replay come from TvFavoriteCache. Other kinds return only snapshots whose key has
     * the kind prefix and is still a favorite.
     */
    fun stored(context: Context, account: String, kind: String): List<JSONObject> { val favoriteIds = ids(context, account); if (kind in setOf("live", "replay")) return TvFavoriteCache.rows(context, account, favoriteIds); val values = vod(context, account); return values.keys().asSequence().filter { it.startsWith("$kind:") && it in favoriteIds }.mapNotNull(values::optJSONObject).toList() }
    /**
     * Drops blocked items and items in a hidden folder. When any folder is hidden, it also drops
     * items with no categories. Replay keeps only channels with tv_archive 1 or a positive archive
     * duration.
     */
    fun rows(context: Context, account: String, kind: String): List<JSONObject> = stored(context, account, kind).filter { item -> val ids = ContentAccess.ids(item); !ContentAccess.blocked(context, kind, item) && ids.none { FolderPreferences.isHidden(context, account, kind, it) } && (ids.isNotEmpty() || !FolderPreferences.anyHidden(context, account, kind)) && (kind != "replay" || item.optInt("tv_archive") == 1 || item.optInt("tv_archive_duration") > 0) }
    /**
     * Takes the kind from the key prefix, so TV favorites export as "live". A favorite with no
     * snapshot still exports, with empty fields and extension "mp4".
     */
    fun syncRecords(context: Context, account: String): JSONObject { val result = JSONObject(); ids(context, account).forEach { favoriteKey -> val kind = favoriteKey.substringBefore(':'); val id = favoriteKey.substringAfter(':'); val item = stored(context, account, kind).firstOrNull { key(kind, it) == favoriteKey } ?: JSONObject(); result.put(favoriteKey, JSONObject().put("id", id).put("kind", kind).put("name", item.optString("name")).put("image", item.optString("stream_icon", item.optString("cover"))).put("categories", JSONArray(ContentAccess.ids(item))).put("year", item.optString("year")).put("cast", item.optString("cast")).put("genre", item.optString("genre")).put("plot", item.optString("plot")).put("extension", item.optString("container_extension", "mp4")).put("archive", item.optInt("tv_archive_duration"))) }; return result }
    /**
     * A null value removes the key. Otherwise an item is rebuilt from the same field names that
     * syncRecords writes and passed to remember.
     */
    @Synchronized fun applySync(context: Context, account: String, key: String, value: JSONObject?) { val favoriteIds = ids(context, account).toMutableSet(); if (value == null) favoriteIds.remove(key) else favoriteIds.add(key); saveIds(context, account, favoriteIds); if (value != null) { val kind = key.substringBefore(':'); val item = JSONObject().put(if (kind == "series") "series_id" else "stream_id", key.substringAfter(':')).put("name", value.optString("name")).put("stream_icon", value.optString("image")).put("cover", value.optString("image")).put("container_extension", value.optString("extension", "mp4")).put("category_ids", value.optJSONArray("categories") ?: JSONArray()).put("year", value.optString("year")).put("cast", value.optString("cast")).put("genre", value.optString("genre")).put("plot", value.optString("plot")).put("tv_archive_duration", value.optInt("archive")); remember(context, account, kind, listOf(item)) } }
    /**
     * Example: favorites movie:5 and movie:7 with only 5 stored return {"7"}. Replay searches the
     * "live:" prefix.
     */
    fun missing(context: Context, account: String, kind: String): Set<String> { val prefix = "${if (kind == "replay") "live" else kind}:"; val identifiers = ids(context, account).filter { it.startsWith(prefix) }.map { it.substringAfter(':') }.toSet(); val known = stored(context, account, kind).map { it.optString(if (kind == "series") "series_id" else "stream_id") }.toSet(); return identifiers - known }
}
