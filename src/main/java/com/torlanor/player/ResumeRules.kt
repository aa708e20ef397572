package com.torlanor.player

object ResumeRules {
    // A position is worth resuming from 15 s on, in a title of at least 60 s, until 95 % of it:
    // past that point the title counts as finished.
    fun eligible(position: Long, duration: Long): Boolean =
        position >= 15_000L && duration >= 60_000L && position < duration / 100 * 95
}
