package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

object EpisodeSequence {
    /**
     * Seasons in numeric order, then by name for non-numeric keys, each in its array order;
     * episodes without an id are left out, as playback addresses them by id.
     */
    fun flatten(episodes: JSONObject): List<JSONObject> =
        episodes.keys().asSequence().toList()
            .sortedWith(compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it })
            .flatMap { season ->
                val items = episodes.optJSONArray(season) ?: JSONArray()
                (0 until items.length()).mapNotNull(items::optJSONObject).filter { it.optString("id").isNotBlank() }
            }

    /**
     * The queue handed to the player, from the chosen episode to the last one; "" when the index
     * is outside the list.
     */
    fun from(flattened: List<JSONObject>, index: Int): String {
        if (index !in flattened.indices) return ""
        return JSONArray((index until flattened.size).map { position ->
            val episode = flattened[position]
            JSONObject()
                .put("id", episode.optString("id"))
                .put("title", episode.optString("title", "Épisode ${position + 1}"))
                .put("container_extension", episode.optString("container_extension", "mp4"))
        }).toString()
    }
}
