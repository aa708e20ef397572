package com.torlanor.player

import org.json.JSONObject

object VodSearchKeys {
    // Leading provider tags such as "FR| ", "FR 4K| ", "[VF] " or "VOSTFR - ".
    private val pipeTag = Regex("^[^|]{1,12}\\|\\s*")
    private val namedTag = Regex("^\\s*[\\[(]?\\s*([A-Za-z0-9]{2,6})\\s*[\\])]?\\s*[:\\-–\\]]\\s*")
    private val years = Regex("(?:19|20)\\d{2}")
    private val tags = setOf(
        "fr", "en", "eng", "be", "bel", "qc", "ca", "us", "uk", "de", "es", "it", "nl", "ar", "tr", "pt",
        "vf", "vff", "vfq", "vfi", "vf2", "vo", "vost", "vostfr", "stfr", "multi", "french", "truefrench",
        "4k", "8k", "uhd", "fhd", "hd", "sd", "hdr", "hdr10", "dv", "hevc", "h264", "h265", "x264", "x265",
        "480p", "720p", "1080p", "2160p", "10bit", "3d", "ac3", "aac", "dts", "atmos",
        "bluray", "bdrip", "webrip", "webdl", "web", "dl", "hdtv", "remux"
    )
    // Only tags that are not also common title words are taken off the front.
    private val prefixes = setOf("fr", "en", "eng", "be", "bel", "qc", "vf", "vff", "vfq", "vo", "vost", "vostfr", "multi", "4k", "uhd", "fhd", "hd", "sd")

    /**
     * "FR| Le Parrain (1972) FHD" and the filmography title "Le Parrain" both give "le parrain".
     * The same for every kind, as stored keys are rebuilt with "movie" for series too.
     */
    @Suppress("UNUSED_PARAMETER")
    fun title(kind: String, name: String): String {
        var text = name.trim()
        while (true) {
            val cut = pipeTag.find(text) ?: namedTag.find(text)?.takeIf { it.groupValues.getOrNull(1)?.lowercase() in prefixes } ?: break
            // A tag alone is kept rather than leaving nothing.
            if (cut.value.length >= text.length) break
            text = text.substring(cut.value.length)
        }
        val words = VodFilters.normalize(text).split(' ').filter(String::isNotEmpty).toMutableList()
        while (words.size > 1 && (words.last() in tags || years.matches(words.last()))) words.removeAt(words.size - 1)
        return words.joinToString(" ")
    }

    fun year(item: JSONObject): String = VodFilters.releaseYear(
        item.optString("year"), item.optString("release_year"), item.optString("releasedate"),
        item.optString("releaseDate"), item.optString("release_date"),
        item.optString("name").ifBlank { item.optString("title") }
    )

    /**
     * Facts stored under this stamp go stale when the provider re-adds, modifies or renames the
     * title: 16 hex characters, or "" when none of those is known.
     */
    @Suppress("UNUSED_PARAMETER")
    fun stamp(kind: String, item: JSONObject): String {
        val parts = listOf("added", "last_modified", "name").map { item.optString(it).trim() }
        if (parts.all(String::isEmpty)) return ""
        return CatalogCache.hash(parts.joinToString("\u0000")).take(16)
    }
}
