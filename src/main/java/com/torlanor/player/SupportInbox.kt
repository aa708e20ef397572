/*
 * Keeps per-account support state in a private SharedPreferences file whose name comes from
 * CatalogCache.hash of the account: a persistent random 64-character hex key, and a last-read
 * message id per conversation. key creates the key once and reuses a valid saved one. markRead and
 * unread compare the object's "last_message_id" with the stored "read_<id>" value. nonce gives a
 * fresh random 32-character hex string.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID

object SupportInbox {
    private fun prefs(c: Context, account: String) = c.getSharedPreferences(
        "support_${CatalogCache.hash(account)}",
        Context.MODE_PRIVATE
    )

    /**
     * Synchronized so that two concurrent first calls in this process cannot each generate and
     * store a different key.
     */
    @Synchronized
    fun key(c: Context, account: String): String {
        require(account.isNotBlank())
        // A saved value that is not exactly 64 lowercase hex characters is treated as absent and
        // replaced.
        val saved = prefs(c, account).getString("key", null)?.takeIf { "[a-f0-9]{64}".toRegex().matches(it) }
        if (saved != null) return saved
        // 32 random bytes, each formatted as two hex digits, give 64 characters, which passes the
        // check above.
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // commit writes synchronously, so a failed write throws instead of returning a key that
        // would not persist.
        if (!prefs(c, account).edit().putString("key", fresh).commit())
            throw IOException("Impossible d’enregistrer la boîte Assistance sur cet appareil.")
        return fresh
    }

    /**
     * A UUID string has 36 characters including 4 hyphens, so removing them leaves 32 hex
     * characters.
     */
    fun nonce() = UUID.randomUUID().toString().replace("-", "")

    fun markRead(c: Context, account: String, ticket: JSONObject) =
        prefs(c, account).edit().putLong("read_" + ticket.optLong("id"), ticket.optLong("last_message_id")).apply()

    /**
     * A missing read marker counts as 0, so an admin message with last_message_id 5 and nothing
     * stored is unread.
     */
    fun unread(c: Context, account: String, ticket: JSONObject) =
        ticket.optString("last_sender") == "admin" &&
            ticket.optLong("last_message_id") > prefs(c, account).getLong("read_" + ticket.optLong("id"), 0)
}
