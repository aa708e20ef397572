package com.torlanor.player

import java.text.Normalizer
import java.util.Locale

object VodFilters {
    private val marks = Regex("\\p{M}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")
    private val bracketedYear = Regex("[(\\[]\\s*((?:19|20)\\d{2})\\s*[)\\]]")
    private val bareYear = Regex("(?<![0-9])(?:19|20)\\d{2}(?![0-9])")

    /**
     * "L’Été  (2019)!" becomes "l ete 2019": lowercase, accents removed, punctuation as single
     * spaces. Applying it twice changes nothing.
     */
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(marks, "")
        .lowercase(Locale.ROOT)
        .replace("œ", "oe").replace("æ", "ae").replace("ß", "ss")
        .replace(separators, " ")
        .trim()

    /**
     * The first value holding a year decides. Within a value a year in brackets wins, so
     * "Blade Runner 2049 (2017)" gives 2017, and "2019-05-01" gives 2019.
     */
    fun releaseYear(vararg values: String): String {
        for (value in values) {
            bracketedYear.find(value)?.let { return it.groupValues[1] }
            bareYear.find(value)?.let { return it.value }
        }
        return ""
    }
}
