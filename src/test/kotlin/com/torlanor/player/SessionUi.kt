package com.torlanor.player

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Screen helpers of the session tests: views as the user finds them, and a bounded wait.
object SessionUi {
    const val HOME = "Déconnexion"
    const val SIGN_IN = "Se connecter"

    fun reset() {
        StubServer.ensure()
        StubServer.post("/stub/reset", JSONObject())
        BackendClient.clear()
        ParentalSession.account = ""
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(a: Activity, text: String) = views(a.window.decorView).filterIsInstance<TextView>().first { it.text == text }.performClick()

    fun fill(a: Activity, user: String, password: String) {
        val fields = views(a.window.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == "Identifiant" }.setText(user)
        fields.first { it.hint == "Mot de passe" }.setText(password)
        click(a, SIGN_IN)
    }

    // Runs the main looper while background work goes on, until the condition holds (at most `seconds`).
    fun until(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun shows(a: Activity, text: String, seconds: Int = 10) = until(seconds) { text in texts(a) }

    // A sign-in as the app makes it, without the screen.
    fun login(user: String = "lea", password: String = "soleil-42") =
        BackendClient.request("/api/login", JSONObject().put("username", user).put("password", password))
}
