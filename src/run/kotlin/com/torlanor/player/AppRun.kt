package com.torlanor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The run, not a test: MainActivity in Robolectric against the panel that -Dtorlanor.api names. Without a saved
 * session it signs in with -Dlogin and -Dpassword, waits for the home, saves the screen as target/app-run.png and
 * prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppRun {
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    // A password field's text is left out.
    private fun texts(root: View) = views(root).filterIsInstance<TextView>()
        .filter { it.isShown && it.text.isNotBlank() && it.transformationMethod !is PasswordTransformationMethod }
        .map { it.text.toString() }

    // Runs the main looper while the background threads work, until the condition holds or the time is up.
    private fun idle(seconds: Int, until: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        idle(1) { false }
        views(decor).filterIsInstance<Button>().firstOrNull { it.text == "Se connecter" }?.let { button ->
            val fields = views(decor).filterIsInstance<EditText>()
            fields.first { it.contentDescription == "Identifiant" }.setText(System.getProperty("login", ""))
            fields.first { it.contentDescription == "Mot de passe" }.setText(System.getProperty("password", ""))
            button.performClick()
        }
        val loaded = Regex("^[0-9]+ chaînes")
        idle(60) {
            val shown = texts(decor)
            ("Déconnexion" in shown && shown.any(loaded::containsMatchIn)) || ("Se connecter" in shown && "Connexion…" !in shown)
        }
        idle(3) { false }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/app-run.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Écran (target/app-run.png)")
        texts(decor).forEach(::println)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("== Dialogue")
            texts(dialog.window!!.decorView).forEach(::println)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppRun::class.java)
            result.failures.forEach { println(it.trace) }
            // The app's worker threads would keep the JVM alive.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
