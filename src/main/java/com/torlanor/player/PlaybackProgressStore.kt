/*
 * Keeps a resume point per account and title in one preferences file under hashed keys, and
 * mirrors each change into a per-account JSON map of sync records keyed "kind:mediaId". save and
 * finish write both stores. applySync routes a record from elsewhere through the same paths.
 */
package com.torlanor.player

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

/** Stores playback positions per account and mirrors them into per-account sync records. */
object PlaybackProgressStore {
    private const val PREFS = "torlanor_playback_progress_v2"

    private fun storageKey(account: String, kind: String, mediaId: String): String? {
        // Null means the title is not stored: blank account or media id, or a kind other than
        // movie or series.
        if (account.isBlank() || kind !in setOf("movie", "series") || mediaId.isBlank()) return null
        // The NUL separators keep different field splits from producing the same text before
        // hashing into 64 hex characters.
        val raw = account + "\u0000" + kind + "\u0000" + mediaId
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun read(context: Context, account: String, kind: String, mediaId: String): Long {
        val key = storageKey(account, kind, mediaId) ?: return 0
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val duration = preferences.getLong("d:$key", 0)
        val position = preferences.getLong("p:$key", 0)
        // Missing values read as 0, and a point that ResumeRules rejects for its stored duration
        // is reported as 0.
        return position.takeIf { ResumeRules.eligible(it, duration) } ?: 0
    }

    fun save(context: Context, account: String, kind: String, mediaId: String, position: Long, duration: Long) {
        val key = storageKey(account, kind, mediaId) ?: return
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Eligible points are stored with their duration; otherwise, at least 15 s into a title of
        // at least 60 s, the saved point and its sync record are removed.
        if (ResumeRules.eligible(position, duration)) editor.putLong("p:$key", position).putLong("d:$key", duration)
        else if (duration >= 60_000L && position >= 15_000L) editor.remove("p:$key").remove("d:$key")
        // A stop before 15 s, or in a title under 60 s, keeps the point and its sync record.
        else return
        editor.apply()
        // The sync record carries position, length and the wall-clock time of the save, or null to
        // delete it.
        updateSync(context, account, "$kind:$mediaId",
            if (ResumeRules.eligible(position, duration)) JSONObject().put("position", position)
                .put("length", duration).put("at", System.currentTimeMillis()) else null)
    }

    fun finish(context: Context, account: String, kind: String, mediaId: String) {
        val key = storageKey(account, kind, mediaId) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("p:$key").remove("d:$key").apply()
        updateSync(context, account, "$kind:$mediaId", null)
    }

    private fun syncPrefs(c: Context, a: String) =
        c.getSharedPreferences("sync_progress_${CatalogCache.hash(a)}", Context.MODE_PRIVATE)
    fun syncRecords(c: Context, a: String) =
        runCatching { JSONObject(syncPrefs(c, a).getString("records", "{}")!!) }.getOrDefault(JSONObject())
    /**
     * Read, change and write run under the object lock, so concurrent updates do not drop one
     * another's entries.
     */
    @Synchronized private fun updateSync(c: Context, a: String, key: String, value: JSONObject?) {
        val records = syncRecords(c, a)
        if (value == null) records.remove(key) else records.put(key, value)
        syncPrefs(c, a).edit().putString("records", records.toString()).apply()
    }
    fun applySync(c: Context, a: String, id: String, value: JSONObject?) {
        // For example "movie:42" gives kind movie and media 42.
        val kind = id.substringBefore(':'); val media = id.substringAfter(':')
        if (value == null) finish(c, a, kind, media)
        else { save(c, a, kind, media, value.optLong("position"), value.optLong("length")); updateSync(c, a, id, value) }
    }

    fun clear(context: Context) {
        // Only the resume points are cleared; the per-account sync records stay.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
