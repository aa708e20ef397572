package com.torlanor.player

/** Guide d'une chaîne ; at est l'heure d'enregistrement en millisecondes. */
data class ProgramGuide(val channelId: String, val slots: List<ProgramSlot>, val at: Long)
