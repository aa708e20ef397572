package com.torlanor.player

import org.json.JSONObject

/**
 * Édition de l'application, qui fixe les contenus accessibles.
 * — full : tous les contenus.
 * — tv : chaînes + replay.
 * — cinema : films + séries.
 */
object AppEdition {
    val id: String = BuildConfig.APP_EDITION
    val name: String = BuildConfig.APP_NAME

    /** Types de contenus autorisés par l'édition. */
    val kinds: List<String> = when (id) {
        "tv" -> listOf("live", "replay")
        "cinema" -> listOf("movie", "series")
        else -> listOf("live", "replay", "movie", "series")
    }

    /** Première rubrique de l'édition. */
    val defaultKind: String
        get() = kinds.first()

    /** Résumé des contenus de l'édition. */
    val description: String
        get() = when (id) {
            "tv" -> "Chaînes TV · Replay"
            "cinema" -> "Films · Séries"
            else -> "TV en direct · Replay · Films · Séries"
        }

    fun allows(kind: String): Boolean = kind in kinds

    @Throws(BackendError::class)
    fun require(kind: String) {
        if (!allows(kind)) throw BackendError(403, "Cette rubrique ne fait pas partie de $name.")
    }

    /** Refuse une requête dont le contenu ne fait pas partie de l'édition. */
    @Throws(BackendError::class)
    fun check(path: String, body: JSONObject) {
        // An explicit kind counts only if it is one of the four known values. Any other value
        // falls back to a guess from action and path.
        val kind = body.optString("kind").takeIf { it in setOf("live", "replay", "movie", "series") }
            ?: when {
                // Action prefixes are tested before paths, so a get_vod_ action sent to /api/epg
                // counts as movie, not replay.
                body.optString("action").startsWith("get_live_") -> "live"
                body.optString("action").startsWith("get_vod_") -> "movie"
                body.optString("action").startsWith("get_series") || path in setOf("/api/episodes") -> "series"
                path in setOf("/api/epg", "/api/replay") -> "replay"
                else -> null
            }
        // Requests that match no rule get no kind and always pass.
        if (kind != null) require(kind)
    }
}
