package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() = SessionUi.reset()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun startShowsSignInWithoutSessionAndHomeWithOne() {
        assertTrue(context is TorlanorApplication)
        val first = start()
        assertTrue(SessionUi.SIGN_IN in SessionUi.texts(first))
        assertTrue(SessionUi.views(first.window.decorView).any { it is LoginQrView })

        SessionUi.login()
        SessionStore.save(context, BackendClient.exportDirect()!!)
        BackendClient.clear()
        val second = start()
        assertTrue(SessionUi.HOME in SessionUi.texts(second))
        assertEquals(BackendClient.presenceIdentity()!!.getString("client_token"), BackendClient.token)

        // A saved entry that cannot be rebuilt leads to the sign-in screen.
        SessionStore.save(context, JSONObject().put("username", "lea"))
        BackendClient.clear()
        assertTrue(SessionUi.SIGN_IN in SessionUi.texts(start()))
    }

    @Test fun signInTellsRefusalsThenSavesAndSignsOut() {
        val a = start()
        SessionUi.fill(a, "lea", "")
        assertTrue(SessionUi.shows(a, "Saisissez l'identifiant et le mot de passe."))
        SessionUi.fill(a, "lea", "hiver-17")
        assertTrue(SessionUi.shows(a, "Identifiant ou mot de passe incorrect."))
        SessionUi.fill(a, "marc", "hiver-17")
        assertTrue(SessionUi.shows(a, "Abonnement expiré depuis le 31/01/2024. Contactez votre revendeur."))
        assertFalse(BackendClient.hasDirectSession())

        SessionUi.fill(a, "lea", "soleil-42")
        assertTrue(SessionUi.shows(a, SessionUi.HOME))
        val saved = SessionStore.current(context)!!
        assertEquals("lea", saved.getString("username"))
        assertEquals("aurore-1", saved.getJSONObject("config").getString("server_id"))

        SessionUi.click(a, SessionUi.HOME)
        assertTrue(SessionUi.shows(a, SessionUi.SIGN_IN))
        assertNull(SessionStore.current(context))
        assertFalse(BackendClient.hasDirectSession())
        assertEquals("", BackendClient.token)
    }
}
