/*
 * Decides whether a content item may be opened and, when it may not, either explains that the
 * edition lacks the section or asks for the parental PIN. blocked() checks the edition first, then
 * the current account's parental protection and session. run() uses it to call the action at once,
 * or only after a correct PIN. ids() and withFolder() read and extend the item's list of groups.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** Accès à un contenu : édition de l'application puis contrôle parental du compte en cours. */
object ContentAccess {
    /** Groupes d'un contenu : category_ids puis category_id, sans doublon ni valeur vide. */
    fun ids(item: JSONObject): List<String> {
        val values = mutableListOf<String>()
        item.optJSONArray("category_ids")?.let { array ->
            for (i in 0 until array.length()) if (!array.isNull(i)) values += array.optString(i).trim()
        }
        // category_id is added after the array and duplicates are removed, so category_ids
        // ["3","7"] with category_id "3" gives ["3","7"]; blank values are dropped by the filter.
        if (!item.isNull("category_id")) values += item.optString("category_id").trim()
        return values.filter(String::isNotEmpty).distinct()
    }

    fun withFolder(item: JSONObject, folder: String): JSONObject {
        if (folder.isBlank()) return item
        // Edits the item in place and returns the same object: a missing array is created and
        // attached first, and the folder is added only if it is not already listed.
        val array = item.optJSONArray("category_ids") ?: JSONArray().also { item.put("category_ids", it) }
        if ((0 until array.length()).none { array.optString(it) == folder }) array.put(folder)
        return item
    }

    fun blocked(c: Context, kind: String, item: JSONObject): Boolean {
        if (!AppEdition.allows(kind)) return true
        val account = ParentalSession.currentAccount()
        // Protection alone does not block; the item stays open while this account's parental
        // session is open.
        return ParentalControl.protectItem(c, account, kind, item) && !ParentalSession.allowed(account)
    }

    fun run(activity: Activity, kind: String, item: JSONObject, action: () -> Unit) {
        if (!blocked(activity, kind, item)) { action(); return }
        // The edition check is repeated to tell the two causes of blocking apart, since an edition
        // refusal offers no PIN.
        if (!AppEdition.allows(kind)) {
            Toast.makeText(activity, "Cette rubrique ne fait pas partie de ${AppEdition.name}.", Toast.LENGTH_LONG).show()
            return
        }
        // The account is read once before the dialog, so the PIN is checked and the session opened
        // for that same account.
        val account = ParentalSession.currentAccount()
        val pin = GoldUi.field(activity, "Code PIN parental", true)
        AlertDialog.Builder(activity).setTitle("Contrôle parental")
            .setMessage("Ce contenu est protégé. Saisissez le code PIN.")
            .setView(pin)
            .setPositiveButton("Déverrouiller") { _, _ ->
                if (ParentalControl.verify(activity, account, pin.text.toString())) {
                    ParentalSession.open(account)
                    action()
                } else Toast.makeText(activity, "Code PIN incorrect.", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Annuler", null).show()
    }
}
