package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Shared by the tests: a fresh stub and session, lea signed in as MainActivity joins it, bounded waits on the
// main looper, and the views and dialogs as the user finds them.
object TestApp {
    const val HOME = "Déconnexion"
    const val SIGN_IN = "Se connecter"

    fun reset() {
        StubServer.ensure(); StubServer.post("/stub/reset", JSONObject())
        BackendClient.clear(); ParentalSession.account = ""; ParentalSession.clear()
    }

    // A sign-in as the app makes it, without the screen.
    fun login(user: String = "lea", password: String = "soleil-42") =
        BackendClient.request("/api/login", JSONObject().put("username", user).put("password", password))

    // lea signed in on a fresh stub, her session scoped as MainActivity scopes it; returns her root account.
    fun signIn(context: Context): String {
        reset(); login()
        val identity = BackendClient.presenceIdentity()!!
        BackendClient.token = identity.getString("client_token")
        val root = CatalogCache.hash("${identity.getString("server_id")}\u0000${identity.getString("username")}")
        ParentalSession.account = FamilyStore.scope(context, root)
        return root
    }

    // Idles the main looper until the condition holds, for at most `seconds` and `rounds`; each round moves its
    // clock on by stepMillis (0: only what is due runs), as background work posts its results there.
    fun within(seconds: Int = 10, stepMillis: Long = 0, rounds: Int = Int.MAX_VALUE, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            if (System.currentTimeMillis() >= end) return false
            if (stepMillis > 0) looper.idleFor(Duration.ofMillis(stepMillis)) else looper.idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun until(seconds: Int = 10, stepMillis: Long = 0, rounds: Int = Int.MAX_VALUE, condition: () -> Boolean) =
        check(within(seconds, stepMillis, rounds, condition)) { "délai dépassé" }

    // Every view of an activity, a dialog or a view, the root first.
    fun views(root: Any): List<View> = when (root) {
        is Activity -> views(root.window.decorView)
        is Dialog -> views(root.window!!.decorView)
        is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root as View)
    }

    // The texts shown, the fields' contents left out.
    fun texts(root: Any) = views(root).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun shows(root: Any, text: String) = within(stepMillis = 100) { text in texts(root) }

    fun button(root: Any, text: String) = views(root).filterIsInstance<Button>().first { it.text.toString() == text }

    fun fill(a: Activity, user: String, password: String) {
        val fields = views(a).filterIsInstance<EditText>()
        fields.first { it.hint == "Identifiant" }.setText(user)
        fields.first { it.hint == "Mot de passe" }.setText(password)
        button(a, SIGN_IN).performClick()
    }

    // The latest shown dialog with that title.
    fun dialog(title: String): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && shadowOf(it).title.toString() == title }
}
