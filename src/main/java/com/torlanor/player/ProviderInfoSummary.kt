package com.torlanor.player

import android.util.JsonReader
import android.util.JsonToken
import java.io.Reader
import org.json.JSONArray
import org.json.JSONObject

object ProviderInfoSummary {
    private val dates = setOf("year", "release_year", "releasedate", "releaseDate", "release_date", "name", "title")
    private const val MAX_TEXT = 4096
    private const val MAX_ENTRIES = 1024
    private const val MAX_DEPTH = 6
    private const val MAX_VALUES = 4096

    /**
     * Keeps, from a get_vod_info or get_series_info answer, only what VodMetadata.fact reads: the
     * cast and year/name fields of the item and of its containers. Episodes and the rest are
     * skipped unread. Anything but an object gives an empty summary.
     */
    fun read(reader: Reader, series: Boolean): JSONObject {
        val json = JsonReader(reader).apply { isLenient = true }
        // A series answer carries its details in "info" only.
        val containers = if (series) listOf("info") else ActorNames.containers
        return summary(json, containers, 0)
    }

    private fun summary(json: JsonReader, containers: List<String>, depth: Int): JSONObject {
        val out = JSONObject()
        if (json.peek() != JsonToken.BEGIN_OBJECT) { json.skipValue(); return out }
        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when {
                name in containers && depth < MAX_DEPTH && json.peek() == JsonToken.BEGIN_OBJECT ->
                    summary(json, containers, depth + 1).takeIf { it.length() > 0 }?.let { out.put(name, it) }
                name in ActorNames.fields -> value(json)?.let { out.put(name, it) }
                name in dates && json.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER) -> out.put(name, json.nextString().take(MAX_TEXT))
                else -> json.skipValue()
            }
        }
        json.endObject()
        return out
    }

    /**
     * One value at the reader: text (numbers as written), boolean, array or object, null for
     * null. Strings are cut at 4096 characters, containers at 1024 entries, 6 levels and 4096
     * values in all; what lies beyond is skipped.
     */
    fun value(reader: JsonReader): Any? = node(reader, 0, intArrayOf(MAX_VALUES))

    private fun node(reader: JsonReader, depth: Int, budget: IntArray): Any? {
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null }
        if (budget[0] <= 0) { reader.skipValue(); return null }
        budget[0] -= 1
        return when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString().take(MAX_TEXT)
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.BEGIN_ARRAY -> if (depth >= MAX_DEPTH) { reader.skipValue(); null } else JSONArray().also { out ->
                reader.beginArray()
                while (reader.hasNext()) if (out.length() < MAX_ENTRIES && budget[0] > 0) out.put(node(reader, depth + 1, budget) ?: JSONObject.NULL) else reader.skipValue()
                reader.endArray()
            }
            JsonToken.BEGIN_OBJECT -> if (depth >= MAX_DEPTH) { reader.skipValue(); null } else JSONObject().also { out ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (out.length() < MAX_ENTRIES && budget[0] > 0) node(reader, depth + 1, budget)?.let { out.put(name, it) } else reader.skipValue()
                }
                reader.endObject()
            }
            else -> { reader.skipValue(); null }
        }
    }
}
