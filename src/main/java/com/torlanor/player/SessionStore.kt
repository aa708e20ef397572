package com.torlanor.player

import android.app.Application
import android.content.Context
import org.json.JSONObject

// Connexion enregistrée (BackendClient.exportDirect), rouverte au lancement.
object SessionStore {
    class Revocation(val applied: Boolean)

    /**
     * The snapshot holds the password, so it lives only in the app's private prefs.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("direct_session", Context.MODE_PRIVATE)

    @Synchronized fun save(c: Context, snapshot: JSONObject) {
        prefs(c).edit().putString("current", snapshot.toString()).commit()
    }

    // A corrupt entry counts as no saved sign-in.
    @Synchronized fun current(c: Context): JSONObject? =
        runCatching { prefs(c).getString("current", null)?.let(::JSONObject) }.getOrNull()

    /**
     * Removes the saved sign-in only when it is the named account; usernames are compared trimmed.
     */
    fun forget(c: Context, serverId: String, username: String) { remove(c, serverId, username) }

    fun applyRemoval(application: Application, command: JSONObject): Revocation =
        Revocation(remove(application, command.optString("server_id"), command.optString("username")))

    @Synchronized private fun remove(c: Context, serverId: String, username: String): Boolean {
        val saved = current(c) ?: return false
        if (saved.optJSONObject("config")?.optString("server_id") != serverId ||
            saved.optString("username").trim() != username.trim()) return false
        prefs(c).edit().remove("current").commit()
        return true
    }
}
