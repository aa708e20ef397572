package com.torlanor.player

/**
 * Compte en cours et verrou parental. Le verrou ouvert ne vaut que pour un compte et pour la
 * durée du processus.
 */
object ParentalSession {
    @Volatile var account: String = ""
    @Volatile private var unlocked: String? = null

    fun currentAccount(): String = account

    fun allowed(account: String): Boolean = unlocked == account

    fun open(account: String) { unlocked = account }

    fun clear() { unlocked = null }
}
