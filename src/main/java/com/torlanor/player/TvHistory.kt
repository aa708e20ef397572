/*
 * Keeps a per-account, most-recent-first list of up to 30 watched live channels in
 * SharedPreferences. allowed checks parental control and hidden folders, and it runs both when
 * recording and when reading. As a result, an item that becomes blocked later no longer appears in
 * rows. record puts the new item first and removes any older entry with the same stream id.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TvHistory {
    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("tv_history_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)

    /**
     * An item is allowed only if ParentalControl.protectItem returns false and none of its
     * category ids is a hidden "live" folder.
     */
    fun allowed(c: Context, account: String, o: JSONObject): Boolean =
        !ParentalControl.protectItem(c, account, "live", o) &&
            ContentAccess.ids(o).none { FolderPreferences.isHidden(c, account, "live", it) }

    fun rows(c: Context, account: String): List<JSONObject> {
        // Missing or unparsable stored JSON gives an empty history instead of throwing.
        val a = runCatching { JSONArray(prefs(c, account).getString("items", "[]")) }.getOrElse { JSONArray() }
        return (0 until a.length()).mapNotNull(a::optJSONObject).filter { allowed(c, account, it) }
    }

    fun record(c: Context, account: String, id: String, title: String, ids: JSONArray) {
        if (account.isBlank() || !id.matches("[0-9]+".toRegex())) return
        val item = JSONObject().put("stream_id", id).put("name", title.take(200)).put("category_ids", ids)
        if (!allowed(c, account, item)) return
        // Recording id 7 over a history of 3, 7, 9 gives 7, 3, 9, cut to 30 entries. Because rows
        // filters entries, disallowed entries are also removed from storage here.
        val list = (listOf(item) + rows(c, account).filter { it.optString("stream_id") != id }).take(30)
        prefs(c, account).edit().putString("items", JSONArray(list).toString()).apply()
    }

    fun clear(c: Context, account: String) {
        // This removes every key in this account's history file.
        prefs(c, account).edit().clear().apply()
    }
}
