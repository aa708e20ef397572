package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CatalogVariants {
    private const val LIMIT = 30_000
    // Latest rows by "kind:id", least recently used dropped first.
    private val rows = object : LinkedHashMap<String, JSONObject>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?) = size > LIMIT
    }

    fun remember(kind: String, item: JSONObject) {
        val id = VodPresentation.id(kind, item)
        if (id.isBlank()) return
        synchronized(rows) { rows["$kind:$id"] = item }
    }

    fun find(kind: String, id: String): JSONObject? = synchronized(rows) { rows["$kind:$id"] }

    /**
     * Films and series: comparable title and year, "le parrain|1972". Live: the channel name as
     * ProgramRules reads it, "tf1". A row without a usable name keeps a key of its own.
     */
    fun canonical(kind: String, item: JSONObject): String {
        val name = item.optString("name").ifBlank { item.optString("title") }
        val key = if (kind == "live") ProgramRules.canonical(name)
            else VodSearchKeys.title(kind, name).let { if (it.isEmpty()) it else "$it|${VodSearchKeys.year(item)}" }
        return key.ifEmpty { "#${VodPresentation.id(kind, item)}" }
    }

    /**
     * Live lists come back with the versions of one channel under the first one's "_versions",
     * the others left out. Only rows the current account may see are grouped, and a channel with
     * archive is never hidden behind one without. Other answers are returned unchanged.
     */
    fun present(c: Context, body: JSONObject, raw: String): String {
        val kind = when (body.optString("action")) {
            "get_live_streams" -> "live"
            "get_vod_streams" -> "movie"
            "get_series" -> "series"
            else -> return raw
        }
        if (!raw.trimStart().startsWith("[")) return raw
        val list = runCatching { JSONArray(raw) }.getOrElse { return raw }
        val items = (0 until list.length()).map { list.opt(it) }
        items.forEach { if (it is JSONObject) remember(kind, it) }
        if (kind != "live") return raw
        val account = ParentalSession.currentAccount()
        val groups = LinkedHashMap<String, MutableList<JSONObject>>()
        val out = JSONArray()
        items.forEach { row ->
            if (row !is JSONObject || !VodPresentation.allowed(c, account, kind, row)) { out.put(row); return@forEach }
            val archive = row.optInt("tv_archive") == 1 || row.optInt("tv_archive_duration") > 0
            val versions = groups.getOrPut("${canonical(kind, row)}|$archive") { out.put(row); mutableListOf() }
            // The same stream listed in two folders is one version.
            if (versions.none { it.optString("stream_id") == row.optString("stream_id") }) versions += row
        }
        groups.values.filter { it.size > 1 }.forEach { versions ->
            versions.first().put("_versions", JSONArray(versions.map { JSONObject(it.toString()) }))
        }
        return out.toString()
    }
}
