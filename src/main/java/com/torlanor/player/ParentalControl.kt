package com.torlanor.player

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Contrôle parental par compte (prefs "parental_$account", lues aussi par VodCatalog.Policy) :
 * "hash" et "salt" du code PIN, "protected" (rubriques protégées) et "folders_$kind" (groupes
 * protégés). Sans hash enregistré, rien n'est protégé.
 */
object ParentalControl {
    /** Rubriques protégées quand aucun choix n'est enregistré. */
    val kinds: List<String> = listOf("live", "replay", "movie", "series")

    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("parental_$account", Context.MODE_PRIVATE)

    fun protect(c: Context, account: String, kind: String): Boolean {
        val p = prefs(c, account)
        return p.contains("hash") && p.getStringSet("protected", kinds.toSet()).orEmpty().contains(kind)
    }

    // A folder object (category_id without stream_id or series_id) is protected by its own id; a
    // stream by its kind or any of its folders.
    fun protectItem(c: Context, account: String, kind: String, item: JSONObject): Boolean {
        val p = prefs(c, account)
        if (!p.contains("hash")) return false
        val folders = p.getStringSet("folders_$kind", emptySet()).orEmpty()
        if (item.has("category_id") && !item.has("stream_id") && !item.has("series_id")) return item.optString("category_id") in folders
        return protect(c, account, kind) || ContentAccess.ids(item).any { it in folders }
    }

    /** Un PIN vide retire le contrôle parental. */
    fun configure(c: Context, account: String, pin: String, kinds: Set<String>) {
        val editor = prefs(c, account).edit()
        if (pin.isBlank()) editor.remove("hash").remove("salt").remove("protected")
        else {
            require(pin.matches(Regex("[0-9]{4,8}"))) { "Code PIN : 4 à 8 chiffres." }
            val salt = UUID.randomUUID().toString().replace("-", "")
            editor.putString("salt", salt).putString("hash", CatalogCache.hash("$salt\u0000$pin")).putStringSet("protected", HashSet(kinds))
        }
        if (!editor.commit()) error("Sauvegarde du contrôle parental impossible.")
    }

    fun verify(c: Context, account: String, pin: String): Boolean {
        val p = prefs(c, account)
        val hash = p.getString("hash", null) ?: return false
        return CatalogCache.hash("${p.getString("salt", "")}\u0000$pin") == hash
    }
}
