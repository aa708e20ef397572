package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Shared by the player, profile and experience tests: lea signed in to the stub as MainActivity joins it.
object PlayerSignIn {
    // (root account, current account)
    fun lea(c: Context): Pair<String, String> {
        StubServer.ensure(); StubServer.post("/stub/reset", JSONObject()); BackendClient.clear(); ParentalSession.clear()
        BackendClient.request("/api/login", JSONObject().put("username", "lea").put("password", "soleil-42"))
        val identity = BackendClient.presenceIdentity()!!
        BackendClient.token = identity.getString("client_token")
        val root = CatalogCache.hash("${identity.getString("server_id")}\u0000${identity.getString("username")}")
        ParentalSession.account = FamilyStore.scope(c, root)
        return root to ParentalSession.currentAccount()
    }

    // Idles the main looper until the condition holds (background work posts its results there).
    fun until(what: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!what()) { check(System.nanoTime() < deadline) { "délai dépassé" }; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    // The latest shown dialog with that title.
    fun dialog(title: String): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && shadowOf(it).title.toString() == title }

    fun views(a: Activity): List<View> = tree(a.window.decorView)
    fun tree(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())
    fun button(a: Activity, text: String) = views(a).filterIsInstance<Button>().first { it.text.toString() == text }
}
