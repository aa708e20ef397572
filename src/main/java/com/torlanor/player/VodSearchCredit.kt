package com.torlanor.player

/**
 * One title of an actor's filmography: the TMDB id, the title in VodSearchKeys.title form and
 * the release year ("" when unknown).
 */
data class VodSearchCredit(val id: String, val title: String, val year: String)
