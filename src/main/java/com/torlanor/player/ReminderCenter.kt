package com.torlanor.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Programme reminders, stored per account and announced while the app runs. Used from the main
 * thread only.
 */
object ReminderCenter {
    private val handler = Handler(Looper.getMainLooper())

    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("reminders_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)

    fun programme(activity: Activity, account: String, channel: JSONObject, event: JSONObject) {
        val now = Instant.now().epochSecond
        val start = event.optLong("start")
        val title = event.optString("title").ifBlank { channel.optString("name") }
        if (start <= now) {
            Toast.makeText(activity, "Ce programme a déjà commencé : rappel impossible.", Toast.LENGTH_LONG).show()
            return
        }
        val store = prefs(activity, account)
        val key = "${channel.optString("stream_id")}:$start"
        if (!store.contains(key)) {
            store.edit().putString(key, JSONObject().put("channel", channel.optString("name")).put("title", title).put("start", start).toString()).apply()
        }
        // Reminders saved by an earlier run are armed again here; past ones are dropped.
        store.all.forEach { (stored, value) ->
            val item = runCatching { JSONObject(value as String) }.getOrNull()
            if (item == null || item.optLong("start") <= now) store.edit().remove(stored).apply()
            else arm(activity.applicationContext, account, stored, item, now)
        }
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(start))
        Toast.makeText(activity, "Rappel créé · $title à $time", Toast.LENGTH_SHORT).show()
    }

    private fun arm(context: Context, account: String, key: String, item: JSONObject, now: Long) {
        // The interned id is the message token, so the main queue itself tells what is armed.
        val id = "${CatalogCache.hash(account)}:$key".intern()
        if (handler.hasMessages(0, id)) return
        handler.postAtTime({
            prefs(context, account).edit().remove(key).apply()
            Toast.makeText(context, "C'est l'heure · ${item.optString("title")} sur ${item.optString("channel")}", Toast.LENGTH_LONG).show()
        }, id, SystemClock.uptimeMillis() + (item.optLong("start") - now) * 1_000L)
    }
}
