/*
 * Stores one program guide per key as a JSON file in a folder named from the hashed scope, and
 * returns an entry only while it is under a day old. put reads the current entry first and skips
 * writing if that entry is newer. It writes through a temp file and rename, then trims every file
 * under daily_programs by age and total size. put is synchronized but get is not, so the two share
 * only the files on disk.
 */
package com.torlanor.player

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ProgramGuideCache(
    root: File,
    scope: String,
    private val maxBytes: Long = 48L * 1024 * 1024
) {
    private val base = File(root, "daily_programs")
    private val folder = File(base, CatalogCache.hash(scope)).apply { mkdirs() }

    private fun file(key: String) = File(folder, "${CatalogCache.hash(key)}.json")

    /**
     * Any parse failure, such as a missing channel_id, becomes null through getOrNull, the same as
     * the early returns.
     */
    fun get(key: String): ProgramGuide? = runCatching {
        val item = file(key)
        // Files over 2 MiB are treated as missing without being read.
        if (!item.isFile || item.length() > 2_097_152L) return null
        val json = JSONObject(item.readText())
        val savedAt = json.optLong("at")
        val age = System.currentTimeMillis() - savedAt
        // Entries older than a day (or dated in the future) are treated as missing.
        if (age < 0 || age > 86_400_000L) return null
        val array = json.optJSONArray("programs") ?: return null
        ProgramGuide(
            channelId = json.getString("channel_id"),
            slots = (0 until array.length()).mapNotNull { index ->
                val row = array.optJSONObject(index) ?: return@mapNotNull null
                val start = row.optLong("start")
                val end = row.optLong("end")
                val title = row.optString("title")
                // Rows are dropped when start is not positive, end is not after start, or the
                // title is blank; for example, start 100 and end 100 is skipped.
                if (start <= 0L || end <= start || title.isBlank()) {
                    null
                } else {
                    ProgramSlot(row.optString("id"), title, start, end, row.optString("sport"))
                }
            },
            at = savedAt
        )
    }.getOrNull()

    @Synchronized
    fun put(key: String, guide: ProgramGuide) {
        // Every failure here is swallowed, so a failed put is silent.
        runCatching {
            // An expired entry reads as null, which counts as 0 here, so any guide replaces it.
            val current = get(key)
            // Never overwrite a newer cached guide with an older one.
            if ((current?.at ?: 0L) > guide.at) return
            folder.mkdirs()
            val target = file(key)
            val tmp = File(folder, "${UUID.randomUUID()}.tmp")
            try {
                tmp.writeText(
                    JSONObject()
                        .put("channel_id", guide.channelId)
                        .put("at", guide.at)
                        .put("programs", JSONArray(guide.slots.map { it.json() }))
                        .toString()
                )
                if (!tmp.renameTo(target)) throw IOException("Cache indisponible.")
            } finally {
                // After a successful rename the temp file is gone, so this only removes a write
                // that failed.
                tmp.delete()
            }
            // Evict oldest files first while over budget, and any file older than a day.
            val files = base.walkTopDown().filter(File::isFile).sortedBy(File::lastModified).toList()
            var total = files.sumOf(File::length)
            files.forEach { file ->
                if (total > maxBytes || System.currentTimeMillis() - file.lastModified() > 86_400_000L) {
                    val size = file.length()
                    if (file.delete()) total -= size
                }
            }
        }
    }
}
