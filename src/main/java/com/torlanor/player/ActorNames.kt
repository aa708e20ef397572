package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

object ActorNames {
    val fields: Set<String> = linkedSetOf("cast", "actors", "actor")
    val containers: List<String> = listOf("info", "movie_data")
    private val splitter = Regex("[,;|/\\n]+")
    private const val SEPARATOR = "|"
    private const val MAX_NAMES = 100
    private val blank = setOf("", "null", "n a", "0", "none")

    /**
     * The first field holding names wins: the item's own fields before its containers, so a
     * correction put on the item beats the provider's details.
     */
    private fun names(item: JSONObject, depth: Int = 0): List<String> {
        for (field in fields) {
            val found = collect(item.opt(field))
            if (found.isNotEmpty()) return found
        }
        if (depth < 6) for (container in containers) {
            val found = item.optJSONObject(container)?.let { names(it, depth + 1) }.orEmpty()
            if (found.isNotEmpty()) return found
        }
        return emptyList()
    }

    // Strings are split on list separators; arrays may hold strings or {"name": ...} objects.
    private fun collect(value: Any?): List<String> {
        val raw = ArrayList<String>()
        fun add(text: String) { if (VodFilters.normalize(text) !in blank) text.split(splitter).forEach { raw += it.trim().take(200) } }
        when (value) {
            is String -> add(value)
            is JSONArray -> for (index in 0 until minOf(value.length(), MAX_NAMES)) when (val entry = value.opt(index)) {
                is String -> add(entry)
                is JSONObject -> add(entry.optString("name"))
            }
        }
        val seen = HashSet<String>()
        return raw.filter { name ->
            val key = VodFilters.normalize(name)
            key !in blank && seen.add(key)
        }.take(MAX_NAMES)
    }

    /**
     * "Tom Hanks, Meg Ryan"; reading its own output gives the same list back.
     */
    fun display(item: JSONObject): String = names(item).joinToString(", ")

    /**
     * "|tom hanks|meg ryan|": the separator also opens and closes the key, so every listed name
     * sits between two separators. "" when no cast is known.
     */
    fun key(item: JSONObject): String = keyOf(names(item))

    private fun keyOf(names: List<String>): String =
        if (names.isEmpty()) "" else names.joinToString(SEPARATOR, SEPARATOR, SEPARATOR) { VodFilters.normalize(it) }

    private fun words(actor: String): List<String> = VodFilters.normalize(actor).split(' ').filter(String::isNotEmpty).distinct()

    /**
     * The longest searched word, as words may come in any order within a name: "Hanks Tom"
     * gives "hanks", found in "|tom hanks|".
     */
    fun probe(actor: String): String = words(actor).maxByOrNull(String::length).orEmpty()

    // Every searched word is a whole word of one listed name.
    private fun matchesNames(names: List<String>, actor: String): Boolean {
        val wanted = words(actor)
        if (wanted.isEmpty()) return false
        return names.any { name -> val present = name.split(' ').toSet(); wanted.all(present::contains) }
    }

    fun matches(cast: String, actor: String): Boolean =
        matchesNames(collect(cast).map(VodFilters::normalize), actor)

    fun matchesKey(castKey: String, actor: String): Boolean =
        matchesNames(castKey.split(SEPARATOR).filter(String::isNotEmpty), actor)
}
