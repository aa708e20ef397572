package com.torlanor.player

import android.content.Context
import org.json.JSONObject

object VodPresentation {
    fun id(kind: String, item: JSONObject): String = item.optString(if (kind == "series") "series_id" else "stream_id")

    /** Ni protégé par le contrôle parental verrouillé, ni rangé dans un groupe masqué. */
    fun allowed(c: Context, account: String, kind: String, item: JSONObject): Boolean =
        !(ParentalControl.protectItem(c, account, kind, item) && !ParentalSession.allowed(account)) &&
            ContentAccess.ids(item).none { FolderPreferences.isHidden(c, account, kind, it) }
}
