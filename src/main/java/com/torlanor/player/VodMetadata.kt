/*
 * Caches backend VOD metadata in a local SQLite database, keyed by a scope hash of account, server
 * and backend revision, so changing any of them hides older rows. get serves fresh metadata rows
 * or fetches /api/metadata. Each stored response also writes a derived facts row (cast and release
 * year), which Facts reads for lookups and actor or year filtering. discover caches definite
 * search answers for six hours, revision clears one scope's rows when its recorded revision
 * changes, and rememberProvider writes stamped facts supplied by the caller. Writes that follow a
 * request re-check the scope, so an answer fetched under one identity is not stored under another.
 */
package com.torlanor.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONObject

object VodMetadata {
    /**
     * Seven days in milliseconds (604,800,000). It is how long metadata rows and unstamped facts
     * stay fresh, and the age after which metadata rows are swept.
     */
    private const val TTL = 7L * 24 * 3_600_000
    /**
     * Thirty days in milliseconds (2,592,000,000). It is how long stamped facts stay fresh and the
     * age after which any fact row is swept, so an unstamped fact between 7 and 30 days old stays
     * in the table but fails the freshness filter.
     */
    const val FACT_TTL = 30L * 24 * 3_600_000
    // Time of the last expiry sweep.
    @Volatile private var lastCleanup = 0L
    /**
     * Opened lazily by db and cleared by resetForTests; both lock on this object.
     */
    private var store: Store? = null

    // Collects the item and its nested container objects depth-first, children before
    // their parent, and takes the first usable value for each field in that order.
    internal fun fact(data: JSONObject): Fact {
        // Example: for an item {"year":"0","release_year":"1999"}, "year" yields only the rejected
        // "0", so pick returns "1999". If a nested container object also holds "year":"2001", that
        // wins, because keys are tried in order before objects.
        val objects = ArrayList<JSONObject>()
        fun visit(obj: JSONObject, depth: Int) {
            // Bounds the walk against deeply nested values.
            if (depth > 6) return
            // Children are visited before obj is appended, so the deepest containers come first in
            // objects; keys that are missing or don't hold an object are skipped.
            ActorNames.containers.forEach { key ->
                obj.optJSONObject(key)?.let { visit(it, depth + 1) }
            }
            objects += obj
        }
        visit(data, 0)
        // Blank, "null" and "0" values count as absent, and a key found nowhere gives "".
        fun pick(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
            objects.firstNotNullOfOrNull { it.optString(key).takeIf { v -> v.isNotBlank() && v != "null" && v != "0" } }
        }.orEmpty()
        // The stamp stays empty, so facts derived from metadata are unstamped and age out on TTL.
        return Fact(ActorNames.display(data), VodFilters.releaseYear(pick("year", "release_year", "releasedate", "releaseDate", "release_date"), pick("name", "title")), "")
    }

    data class Fact(val cast: String, val year: String, val stamp: String = "")

    /**
     * The helper is built on the application context, so no Activity is held; writableDatabase may
     * create or upgrade the file on first use.
     */
    @Synchronized private fun db(context: Context): SQLiteDatabase = (store ?: Store(context.applicationContext).also { store = it }).writableDatabase

    // Cache scope: hash of the account, server and backend revision.
    private fun scope(): String = MessageDigest.getInstance("SHA-256")
        .digest("${ParentalSession.currentAccount()}|${BackendClient.serverId}|${BackendClient.revision}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    // A changed revision drops everything cached under the current scope.
    fun revision(context: Context, value: String) {
        // An empty revision is ignored rather than recorded, so it never clears the cache.
        if (value.isEmpty()) return
        val key = scope()
        val preferences = context.getSharedPreferences("metadata_revisions", Context.MODE_PRIVATE)
        if (preferences.getString(key, "") == value) return
        val database = db(context)
        database.beginTransaction()
        try {
            // All three tables are cleared in one transaction. The new value is recorded only
            // after the delete commits, so if the delete fails, the next call deletes again.
            listOf("metadata", "facts", "discovery").forEach { database.delete(it, "scope=?", arrayOf(key)) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Returns the revision last recorded by revision for the current scope, or "" if none.
     */
    internal fun indexRevision(context: Context): String = context.getSharedPreferences("metadata_revisions", Context.MODE_PRIVATE).getString(scope(), "").orEmpty()

    // A write that started before a provider switch must not land under the new identity.
    internal fun rememberProvider(context: Context, key: String, kind: String, id: String, fact: Fact, valid: () -> Boolean) {
        // Checked before the transaction opens and again after the write; throwing inside try
        // skips setTransactionSuccessful, so endTransaction rolls the row back.
        if (key != scope() || !valid()) throw CancellationException()
        val database = db(context)
        database.beginTransaction()
        try {
            // Unlike writeFact, this replaces the row even if a fresh stamped fact exists, and it
            // stores the caller's stamp.
            writeFactValue(database, key, kind, id, fact, System.currentTimeMillis())
            if (key != scope() || !valid()) throw CancellationException()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The Facts view is bound to the scope at this moment and keeps reading it even if the scope
     * changes later.
     */
    internal fun facts(context: Context, kind: String) = Facts(db(context), scope(), kind)

    internal class Facts(private val database: SQLiteDatabase, private val key: String, private val kind: String) {
        // Stamped facts stay fresh for FACT_TTL, unstamped ones for TTL.
        private val fresh = "((stamp!='' AND updated>?) OR (stamp='' AND updated>?))"

        operator fun get(id: String, stamp: String = ""): Fact? {
            // The two cutoffs fill the placeholders of fresh in order: FACT_TTL for stamped rows,
            // then TTL for unstamped ones.
            database.rawQuery("SELECT cast_value,year,stamp FROM facts WHERE scope=? AND kind=? AND item=? AND $fresh", arrayOf(key, kind, id, (System.currentTimeMillis() - FACT_TTL).toString(), (System.currentTimeMillis() - TTL).toString())).use { cursor ->
                if (!cursor.moveToFirst()) return null
                val row = Fact(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getString(2).orEmpty())
                // A stamped fact answers only for the stamp it was stored under.
                return if (stamp.isNotBlank() && row.stamp.isNotBlank() && row.stamp != stamp) null else row
            }
        }

        // Returns each matching item's stamp, not just presence.
        fun matchingRefs(actor: String = "", year: String = ""): Map<String, String> {
            // With no filter this returns nothing rather than every fresh fact.
            if (actor.isBlank() && year.isBlank()) return emptyMap()
            var sql = "scope=? AND kind=? AND $fresh"
            val args = mutableListOf(key, kind, (System.currentTimeMillis() - FACT_TTL).toString(), (System.currentTimeMillis() - TTL).toString())
            if (actor.isNotBlank()) {
                // Substring prefilter only; ActorNames.matches below makes the final decision.
                sql += " AND instr(castkey,?)>0"; args += ActorNames.probe(actor)
            }
            if (year.isNotBlank()) {
                sql += " AND year=?"; args += year
            }
            // Map keys can't repeat, since item is part of the primary key within one scope and
            // kind.
            return database.rawQuery("SELECT item,cast_value,stamp FROM facts WHERE $sql", args.toTypedArray()).use { cursor ->
                buildMap<String, String> {
                    while (cursor.moveToNext()) {
                        if (actor.isNotBlank() && !ActorNames.matches(cursor.getString(1).orEmpty(), actor)) continue
                        put(cursor.getString(0), cursor.getString(2).orEmpty())
                    }
                }
            }
        }
        // Same filter, without the stamps.
        fun matchingIds(actor: String = "", year: String = ""): Set<String> = matchingRefs(actor, year).keys
    }

    internal fun remember(context: Context, kind: String, id: String, data: JSONObject) {
        rememberAt(context, scope(), kind, id, data, System.currentTimeMillis())
    }

    private fun writeFact(database: SQLiteDatabase, key: String, kind: String, itemId: String, data: JSONObject, updated: Long) {
        val fact = fact(data)
        // A still-fresh stamped fact is kept instead of one derived from the metadata.
        database.rawQuery("SELECT 1 FROM facts WHERE scope=? AND kind=? AND item=? AND stamp!='' AND updated>?", arrayOf(key, kind, itemId, (updated - FACT_TTL).toString())).use { if (it.moveToFirst()) return }
        writeFactValue(database, key, kind, itemId, fact, updated)
    }

    private fun writeFactValue(database: SQLiteDatabase, key: String, kind: String, itemId: String, fact: Fact, updated: Long) {
        // CONFLICT_REPLACE on the (scope, kind, item) key overwrites any earlier fact for the
        // item. castkey is derived from the cast text so matchingRefs can prefilter it with instr.
        database.insertWithOnConflict("facts", null, ContentValues().apply {
            put("scope", key); put("kind", kind); put("item", itemId)
            put("cast_value", fact.cast)
            put("castkey", ActorNames.key(JSONObject().put("cast", fact.cast)))
            put("year", fact.year); put("updated", updated); put("stamp", fact.stamp)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun rememberAt(context: Context, key: String, kind: String, itemId: String, data: JSONObject, updated: Long) {
        val database = db(context)
        database.beginTransaction()
        try {
            // The metadata row and its fact commit or roll back together.
            database.insertWithOnConflict("metadata", null, ContentValues().apply { put("scope", key); put("kind", kind); put("item", itemId); put("data", data.toString()); put("updated", updated) }, SQLiteDatabase.CONFLICT_REPLACE); writeFact(database, key, kind, itemId, data, updated)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    internal fun discover(context: Context, kind: String, actor: String, year: String, request: () -> JSONObject): JSONObject {
        // The actor is normalized before it serves as a cache key, so spellings that normalize
        // alike share one row; year is used as given.
        val key = scope(); val normalized = VodFilters.normalize(actor.trim())
        val database = db(context); val now = System.currentTimeMillis()
        // Cached discovery answers live for six hours.
        database.rawQuery("SELECT data FROM discovery WHERE scope=? AND kind=? AND actor=? AND year=? AND updated>?", arrayOf(key, kind, normalized, year, (now - 6 * 3_600_000L).toString())).use { if (it.moveToFirst()) runCatching { JSONObject(it.getString(0)) }.getOrNull()?.let { return it } }
        val result = request()
        // Only definite answers for the still-current scope are cached.
        if (scope() == key && result.optBoolean("configured") && !result.optBoolean("ambiguous") && !result.optBoolean("unavailable")) {
            database.insertWithOnConflict("discovery", null, ContentValues().apply { put("scope", key); put("kind", kind); put("actor", normalized); put("year", year); put("data", result.toString()); put("updated", now) }, SQLiteDatabase.CONFLICT_REPLACE)
            // Keep only the 50 most recent entries.
            database.execSQL("DELETE FROM discovery WHERE rowid NOT IN (SELECT rowid FROM discovery ORDER BY updated DESC LIMIT 50)")
        }
        return result
    }

    fun get(context: Context, kind: String, id: String, connection: ((HttpURLConnection?) -> Unit)? = null): JSONObject = get(context, kind, id, false, connection)

    fun get(context: Context, kind: String, id: String, force: Boolean, connection: ((HttpURLConnection?) -> Unit)? = null): JSONObject {
        val key = scope(); val database = db(context); val now = System.currentTimeMillis()
        // force skips only this read; the fetched answer is still cached below.
        if (!force) database.query("metadata", arrayOf("data"), "scope=? AND kind=? AND item=? AND updated>?", arrayOf(key, kind, id, (now - TTL).toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) {
                runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let { return it }
            }
        }
        val body = JSONObject().put("kind", kind).put("id", id)
        // A response body that is not a JSON object throws here, before anything is cached.
        val value = JSONObject(BackendClient.request("/api/metadata", body, connection))
        // The row gets the time taken before the request. The sweep runs at most once an hour
        // (3,600,000 ms) and covers every scope. If the scope changed during the request, the
        // answer is returned but not stored.
        if (scope() == key) { rememberAt(context, key, kind, id, value, now); if (now - lastCleanup > 3_600_000) { lastCleanup = now; database.delete("metadata", "updated<?", arrayOf((now - TTL).toString())); database.delete("facts", "updated<?", arrayOf((now - FACT_TTL).toString())) } }
        return value
    }

    /**
     * Schema version 3; onUpgrade applies each older version's changes in turn.
     */
    private class Store(context: Context) : SQLiteOpenHelper(context, "vod-metadata.db", null, 3) {
        private fun createFactTables(db: SQLiteDatabase) {
            // stamp defaults to '', so rows written without a stamp fall under the unstamped
            // branch of the freshness filter.
            db.execSQL("CREATE TABLE facts(scope TEXT,kind TEXT,item TEXT,cast_value TEXT,castkey TEXT,year TEXT,updated INTEGER,stamp TEXT NOT NULL DEFAULT '',PRIMARY KEY(scope,kind,item))")
            db.execSQL("CREATE INDEX facts_lookup ON facts(scope,kind,castkey,year,item,updated)")
            db.execSQL("CREATE TABLE discovery(scope TEXT,kind TEXT,actor TEXT,year TEXT,data TEXT,updated INTEGER,PRIMARY KEY(scope,kind,actor,year))")
        }
        /**
         * A new install gets the version-3 layout directly, so onUpgrade never runs for it.
         */
        override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE metadata(scope TEXT,kind TEXT,item TEXT,data TEXT,updated INTEGER,PRIMARY KEY(scope,kind,item))"); db.execSQL("CREATE INDEX metadata_updated ON metadata(updated)"); createFactTables(db) }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            if (old < 2) {
                createFactTables(db)
                // Backfills facts from metadata still within TTL, keeping each row's own updated
                // time; a row whose data fails to parse or write is skipped.
                db.rawQuery("SELECT scope,kind,item,data,updated FROM metadata WHERE updated>?", arrayOf((System.currentTimeMillis() - TTL).toString())).use { while (it.moveToNext()) runCatching { writeFact(db, it.getString(0), it.getString(1), it.getString(2), JSONObject(it.getString(3)), it.getLong(4)) } }
            }
            // Only exact version 2 needs this; the old < 2 path creates facts with stamp already
            // present. The default '' marks existing rows as unstamped.
            if (old == 2) db.execSQL("ALTER TABLE facts ADD COLUMN stamp TEXT NOT NULL DEFAULT ''")
            if (old < 3) {
                // Rebuild cast_value and castkey from each stored cast value.
                db.compileStatement("UPDATE facts SET cast_value=?,castkey=? WHERE scope=? AND kind=? AND item=?").use { update ->
                    db.rawQuery("SELECT scope,kind,item,cast_value FROM facts", null).use { rows ->
                        while (rows.moveToNext()) {
                            // The stored cast is wrapped as a "cast" field, the same shape
                            // writeFactValue passes to ActorNames.key.
                            val row = JSONObject().put("cast", rows.getString(3))
                            // One statement is reused for every row, so the previous row's
                            // bindings are cleared first.
                            update.clearBindings()
                            update.bindString(1, ActorNames.display(row)); update.bindString(2, ActorNames.key(row))
                            // Parameters 3 to 5 take scope, kind and item from columns 0 to 2 of
                            // the row.
                            repeat(3) { update.bindString(it + 3, rows.getString(it)) }
                            update.executeUpdateDelete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Locks on the same monitor as db; the next db call opens a new Store.
     */
    internal fun resetForTests() = synchronized(this) { store?.close(); store = null; lastCleanup = 0L }
}
