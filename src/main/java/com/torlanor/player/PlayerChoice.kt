package com.torlanor.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

// Remet le flux à un lecteur externe, avec les extras que les lecteurs courants lisent.
object PlayerChoice {
    fun external(a: Activity, url: String, title: String, positionMs: Long, userAgent: String) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .putExtra("title", title)
            .putExtra("position", positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
            .putExtra("headers", arrayOf("User-Agent", userAgent))
        // Started directly: the system offers its own choice when several players can open it.
        try {
            a.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(a, "Aucun lecteur externe installé.", Toast.LENGTH_LONG).show()
        }
    }
}
