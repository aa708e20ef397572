/*
 * Drives MainActivity through Robolectric against the stub backend. The first test checks which
 * screen start-up picks, depending on what SessionStore holds. The second walks the sign-in form
 * through refusals, a successful sign-in and a sign-out. Each test starts from TestApp.reset, so
 * no state is carried over from an earlier test.
 */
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

    @Before fun reset() = TestApp.reset()

    /**
     * setup() takes the activity through create, start and resume, so the returned activity
     * already shows the screen chosen at launch.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun startShowsSignInWithoutSessionAndHomeWithOne() {
        assertTrue(context is TorlanorApplication)
        val first = start()
        assertTrue(TestApp.SIGN_IN in TestApp.texts(first))
        assertTrue(TestApp.views(first).any { it is LoginQrView })

        TestApp.login()
        // The direct session is saved, then BackendClient is cleared, so the next start must
        // rebuild the session from storage alone.
        SessionStore.save(context, BackendClient.exportDirect()!!)
        BackendClient.clear()
        val second = start()
        assertTrue(TestApp.HOME in TestApp.texts(second))
        // The rebuilt session takes its bearer token from the presence identity's client_token.
        assertEquals(BackendClient.presenceIdentity()!!.getString("client_token"), BackendClient.token)

        // A saved entry that cannot be rebuilt leads to the sign-in screen.
        SessionStore.save(context, JSONObject().put("username", "lea"))
        BackendClient.clear()
        assertTrue(TestApp.SIGN_IN in TestApp.texts(start()))
    }

    @Test fun signInTellsRefusalsThenSavesAndSignsOut() {
        val a = start()
        TestApp.fill(a, "lea", "")
        assertTrue(TestApp.shows(a, "Saisissez l'identifiant et le mot de passe."))
        TestApp.fill(a, "lea", "hiver-17")
        assertTrue(TestApp.shows(a, "Identifiant ou mot de passe incorrect."))
        TestApp.fill(a, "marc", "hiver-17")
        assertTrue(TestApp.shows(a, "Abonnement expiré depuis le 31/01/2024. Contactez votre revendeur."))
        // Three refused attempts must leave no direct session behind.
        assertFalse(BackendClient.hasDirectSession())

        TestApp.fill(a, "lea", "soleil-42")
        assertTrue(TestApp.shows(a, TestApp.HOME))
        val saved = SessionStore.current(context)!!
        assertEquals("lea", saved.getString("username"))
        assertEquals("aurore-1", saved.getJSONObject("config").getString("server_id"))

        TestApp.button(a, TestApp.HOME).performClick()
        assertTrue(TestApp.shows(a, TestApp.SIGN_IN))
        assertNull(SessionStore.current(context))
        assertFalse(BackendClient.hasDirectSession())
        // Sign-out empties the token as well as dropping the saved entry and the direct session.
        assertEquals("", BackendClient.token)
    }
}
