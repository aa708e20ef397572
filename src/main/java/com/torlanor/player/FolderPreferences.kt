/*
 * Stores the group ids the user has hidden, per account and content kind, and filters group lists
 * against them. Each call reads the preferences again, and setHidden() writes a fresh set.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject

/** Groupes masqués par compte : prefs "folders_$account", ensemble "hidden_$kind". */
object FolderPreferences {
    private fun hidden(c: Context, account: String, kind: String): Set<String> =
        c.getSharedPreferences("folders_$account", Context.MODE_PRIVATE).getStringSet("hidden_$kind", emptySet()).orEmpty()

    fun isHidden(c: Context, account: String, kind: String, id: String): Boolean = id in hidden(c, account, kind)

    fun anyHidden(c: Context, account: String, kind: String): Boolean = hidden(c, account, kind).isNotEmpty()

    /** Groupes visibles, dans l'ordre reçu. */
    fun visible(c: Context, account: String, kind: String, folders: List<JSONObject>): List<JSONObject> {
        val hidden = hidden(c, account, kind)
        return folders.filter { it.optString("category_id") !in hidden }
    }

    fun setHidden(c: Context, account: String, kind: String, id: String, hidden: Boolean) {
        // A new HashSet is written because the set returned by getStringSet must not be modified.
        // apply() saves the change in the background.
        val values = HashSet(hidden(c, account, kind))
        if (hidden) values += id else values -= id
        c.getSharedPreferences("folders_$account", Context.MODE_PRIVATE).edit().putStringSet("hidden_$kind", values).apply()
    }
}
