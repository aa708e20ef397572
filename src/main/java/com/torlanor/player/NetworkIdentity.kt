package com.torlanor.player

object NetworkIdentity {
    const val DEFAULT = "VLC/3.0.22-rc1 LibVLC/3.0.22-rc1"

    /** L'agent donné s'il est utilisable (ASCII imprimable, 1 à 256 caractères), sinon l'agent par défaut. */
    fun effective(userAgent: String): String {
        val value = userAgent.trim()
        return if (value.length in 1..256 && value.all { it in ' '..'~' }) value else DEFAULT
    }
}
