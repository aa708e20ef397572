/*
 * Caches backend catalog responses in a local SQLite table, with rows keyed by a hash of the
 * account, server and revision (the scope) plus a hash of the request body. request first reads
 * the stored row, or builds a live category's list by filtering a fresher full live list. It
 * returns rows up to 15 minutes old without a network call. Otherwise it fetches, removes
 * credential and URL fields, stores and trims the table, and falls back to rows up to a day old on
 * most failures. cachedFavorites only reads stored rows, and all methods share one lazily opened
 * database.
 */
package com.torlanor.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object CatalogCache {
    /**
     * Age in milliseconds (15 minutes) up to which a stored row is returned without a network
     * request.
     */
    private const val fresh = 900000L
    /**
     * 24 hours: older rows are deleted whenever a response is stored, and they are not used as a
     * fallback after a failed request.
     */
    private const val ttl = 86400000L
    /**
     * Responses over 16 MiB in UTF-8 bytes are still returned but are never stored.
     */
    private const val maxItem = 16777216L
    /**
     * 64 MiB limit on the sum of length(data) over all rows.
     */
    private const val cacheLimit = 67108864L
    private var store: Store? = null
    /**
     * Synchronized so that concurrent first calls create only one Store, which holds the
     * application context.
     */
    @Synchronized private fun db(c: Context) = (store ?: Store(c.applicationContext).also { store = it }).writableDatabase

    internal fun hash(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The scope changes with the account, server id or revision, so rows stored under one are
     * never read under another.
     */
    fun scope() = hash("${ParentalSession.currentAccount()}|${BackendClient.serverId}|${BackendClient.revision}")

    /**
     * Field names are sorted, so insertion order does not matter: {category_id=5, action=a} hashes
     * the string "action=a|category_id=5".
     */
    internal fun key(body: JSONObject) =
        hash(body.keys().asSequence().toList().sorted().joinToString("|") { "$it=${body.optString(it)}" })

    /**
     * Copies objects and arrays recursively, dropping the listed keys (matched case-insensitively)
     * at any depth, and returns other values unchanged.
     */
    internal fun clean(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { out ->
            for (k in value.keys()) {
                if (k.lowercase() !in setOf("username", "password", "token", "direct_source", "stream_url", "play_url", "url", "headers")) {
                    out.put(k, clean(value.opt(k)))
                }
            }
        }
        is JSONArray -> JSONArray().also { for (i in 0 until value.length()) it.put(clean(value.opt(i))) }
        else -> value
    }

    fun request(c: Context, body: JSONObject, force: Boolean = false, connection: ((HttpURLConnection?) -> Unit)? = null): String {
        // With a blank account nothing is read from or written to the cache.
        if (ParentalSession.currentAccount().isBlank()) return BackendClient.request("/api/catalog", body, connection)
        val s = scope(); val k = key(body); val now = System.currentTimeMillis(); val db = db(c)
        var raw: String? = null
        // Long.MAX_VALUE means no usable row, so every range check below fails.
        var age = Long.MAX_VALUE
        db.query("entries", arrayOf("data", "at"), "scope=? AND k=?", arrayOf(s, k), null, null, null).use {
            if (it.moveToFirst()) { raw = it.getString(0); age = now - it.getLong(1) }
        }
        // A stored empty array counts as missing.
        if (raw?.trim() == "[]") { raw = null; age = Long.MAX_VALUE }
        // A numeric live category can be taken from the stored full live list when that list is at
        // most 15 minutes old and newer than the category's own row. For example, a parent 2
        // minutes old wins over a row 10 minutes old.
        if (!force && body.optString("action") == "get_live_streams") {
            val category = body.optString("category_id")
            if (category.matches(Regex("[0-9]+"))) {
                val parentKey = key(JSONObject().put("action", "get_live_streams"))
                db.query("entries", arrayOf("data", "at"), "scope=? AND k=?", arrayOf(s, parentKey), null, null, null).use {
                    if (it.moveToFirst()) {
                        val parentAge = now - it.getLong(1)
                        if (parentAge in 0..fresh && parentAge < age) {
                            val parent = JSONArray(it.getString(0))
                            val filtered = JSONArray()
                            for (i in 0 until parent.length()) {
                                val row = parent.optJSONObject(i)
                                // A row is kept when ContentAccess.ids for it contains this
                                // category id.
                                if (row != null && ContentAccess.ids(row).contains(category)) filtered.put(row)
                            }
                            raw = filtered.toString()
                            age = parentAge
                        }
                    }
                }
            }
        }
        // Negative ages, which occur when the clock has moved back, fall outside 0..fresh and
        // force a fetch.
        if (!force && age in 0..fresh && raw != null) return CatalogVariants.present(c, body, raw)
        return try {
            // Parsed as an array or an object depending on the first non-space character, and a
            // parse failure goes to the catch block.
            val remote = BackendClient.request("/api/catalog", body, connection).trimStart()
                .let { trimmed -> if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed) }
            val json = clean(remote).toString()
            // Not stored when the scope changed during the request or the list is empty.
            if (scope() != s || (remote is JSONArray && remote.length() <= 0)) return CatalogVariants.present(c, body, json)
            if (json.toByteArray().size <= maxItem) {
                db.insertWithOnConflict("entries", null, ContentValues().apply {
                    put("scope", s); put("k", k); put("data", json); put("at", now)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                // Keeps only the 120 newest rows and also removes rows older than ttl.
                db.execSQL("DELETE FROM entries WHERE rowid NOT IN (SELECT rowid FROM entries ORDER BY at DESC LIMIT 120) OR at<?", arrayOf(now - ttl))
                // Then deletes the oldest row, one at a time, while the total size is above
                // cacheLimit.
                while (db.rawQuery("SELECT COALESCE(SUM(length(data)),0) FROM entries", null).use { it.moveToFirst(); it.getLong(0) } > cacheLimit) db.execSQL("DELETE FROM entries WHERE rowid=(SELECT rowid FROM entries ORDER BY at LIMIT 1)")
            }
            CatalogVariants.present(c, body, json)
        } catch (t: Exception) {
            // These statuses are rethrown without serving stale data.
            if (t is BackendError && t.status in setOf(401, 403, 404, 499)) throw t
            // The fallback may be a list derived from the parent live list, and it must be at most
            // 24 hours old.
            if (age in 0..ttl && raw != null) CatalogVariants.present(c, body, raw) else throw t
        }
    }

    fun clear(c: Context) = db(c).delete("entries", null, null).let {}
    fun clearCurrent(c: Context) = db(c).delete("entries", "scope=?", arrayOf(scope())).let {}

    /**
     * Collects items from stored rows only. It reads the kind's full list first, then each
     * category's list until every wanted id is found. A later match replaces an earlier one, and
     * items from category lists are tagged with their category by ContentAccess.withFolder.
     */
    fun cachedFavorites(c: Context, kind: String, wanted: Set<String>): List<JSONObject> {
        if (wanted.isEmpty()) return emptyList()
        val db = db(c); val s = scope(); val out = LinkedHashMap<String, JSONObject>()
        fun read(body: JSONObject): List<JSONObject> {
            var raw: String? = null
            db.query("entries", arrayOf("data"), "scope=? AND k=?", arrayOf(s, key(body)), null, null, null).use {
                if (it.moveToFirst()) raw = it.getString(0)
            }
            // Missing, unparseable or non-array data yields an empty list.
            return raw?.let { runCatching { JSONArray(it).let { a -> List(a.length()) { i -> a.optJSONObject(i) }.filterNotNull() } }.getOrNull() }.orEmpty()
        }
        fun keep(items: List<JSONObject>, folder: String?) {
            for (item in items) {
                val id = item.optString(if (kind == "series") "series_id" else "stream_id")
                if (id in wanted) out[id] = folder?.let { ContentAccess.withFolder(item, it) } ?: item
            }
        }
        // Replay reads the live lists, and any unknown kind is treated as series.
        val action = when (kind) { "live" -> "get_live_streams"; "movie" -> "get_vod_streams"; "replay" -> "get_live_streams"; else -> "get_series" }
        keep(read(JSONObject().put("action", action)), null)
        val categoryAction = when (kind) { "live" -> "get_live_categories"; "movie" -> "get_vod_categories"; "replay" -> "get_live_categories"; else -> "get_series_categories" }
        for (row in read(JSONObject().put("action", categoryAction))) {
            if (out.keys.containsAll(wanted)) break
            val category = row.optString("category_id")
            keep(read(JSONObject().put("action", action).put("category_id", category)), category)
        }
        return out.values.toList()
    }

    private class Store(c: Context) : SQLiteOpenHelper(c, "catalog-v24.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The primary key (scope, k) lets CONFLICT_REPLACE overwrite the previous row for the
            // same request.
            db.execSQL("CREATE TABLE entries(scope TEXT,k TEXT,data TEXT,at INTEGER,PRIMARY KEY(scope,k))")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
