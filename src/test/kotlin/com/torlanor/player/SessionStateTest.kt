/*
 * Tests BackendClient's session state. It covers a saved session restored with maintenance on, and
 * maintenance cleared by the /api/session and /api/maintenance refreshes. It also covers a 401
 * once the stub forgets its tokens, MainActivity starts that refresh the saved session, and a
 * clear during an in-flight login. restore() repeats what a launch does: clear, restore the
 * exported session and take the token from presenceIdentity.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SessionStateTest {
    @Before fun reset() = TestApp.reset()

    // A session saved while the server was in maintenance, reopened as at launch.
    private fun restore(saved: JSONObject) {
        BackendClient.clear()
        BackendClient.restoreDirect(saved)
        // The token is set from the presence identity's client_token, so later requests carry it.
        BackendClient.token = BackendClient.presenceIdentity()!!.getString("client_token")
    }

    @Test fun maintenanceTextFollowsSessionAndMaintenanceRefresh() {
        TestApp.login()
        val saved = BackendClient.exportDirect()!!
        // Only the saved copy is edited, so the stub server has no maintenance of its own.
        saved.getJSONObject("config").put("maintenance", JSONObject("""{"active":true,"server_name":"Serveur Aurore","message":"Retour vers 22 h."}"""))
        restore(saved)
        assertEquals("Maintenance · Serveur Aurore : Retour vers 22 h.", BackendClient.maintenanceText())
        // While maintenance is active, errorText returns the maintenance text instead of the
        // fallback.
        assertEquals(BackendClient.maintenanceText(), BackendClient.errorText("Erreur"))

        // A session refresh takes the server's config, where maintenance is off.
        BackendClient.request("/api/session")
        assertEquals("", BackendClient.maintenanceText())
        assertEquals("Erreur", BackendClient.errorText("Erreur"))
        assertEquals("active", BackendClient.subscription.getString("status"))
        // The session to save follows the refresh.
        assertFalse(BackendClient.exportDirect()!!.getJSONObject("config").getJSONObject("maintenance").getBoolean("active"))

        restore(saved)
        // The maintenance endpoint alone also clears it and fills maintenance with the server id.
        BackendClient.request("/api/maintenance")
        assertEquals("", BackendClient.maintenanceText())
        assertEquals("aurore-1", BackendClient.maintenance.getString("server_id"))

        // A token the panel no longer knows is refused.
        StubServer.post("/stub/reset", JSONObject())
        // After the stub reset the old token is unknown, and the request fails with status 401.
        assertEquals(401, assertThrows(BackendError::class.java) { BackendClient.request("/api/session") }.status)
    }

    /**
     * Holds the last controller so start() can take it down before a new launch, as a relaunch
     * would.
     */
    private var app: ActivityController<MainActivity>? = null
    private fun start(): MainActivity {
        app?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
    }
    /**
     * The maintenance object of the session saved on disk, or null when nothing is saved.
     */
    private fun saved() = SessionStore.current(RuntimeEnvironment.getApplication())?.getJSONObject("config")?.getJSONObject("maintenance")
    private fun maintenance(active: Boolean) =
        StubServer.post("/stub/maintenance", JSONObject().put("active", active).put("message", "Retour vers 22 h."))

    @Test fun startRefreshesTheSavedSessionAndSignsOutARefusedOne() {
        TestApp.login()
        SessionStore.save(RuntimeEnvironment.getApplication(), BackendClient.exportDirect()!!)
        // Maintenance turned on at the panel: a start saves it, the next one shows it; turned off, a start saves that.
        maintenance(true)
        start()
        // The first start saves the new state; the test waits until it is stored.
        TestApp.until { saved()!!.getBoolean("active") }
        // The next start shows the maintenance text after the channel count.
        assertTrue(TestApp.shows(start(), "3 chaînes · Maintenance · Serveur Aurore : Retour vers 22 h."))
        maintenance(false)
        start()
        TestApp.until { !saved()!!.getBoolean("active") }
        assertEquals("", BackendClient.maintenanceText())
        // A session the panel forgot: back to the sign-in screen with the panel's message, nothing saved.
        StubServer.post("/stub/reset", JSONObject())
        val home = start()
        assertTrue(TestApp.shows(home, "Session expirée · reconnectez-vous."))
        assertTrue(TestApp.SIGN_IN in TestApp.texts(home))
        // A refused session is removed from storage as well as from memory.
        assertNull(SessionStore.current(home))
        assertFalse(BackendClient.hasDirectSession())
    }

    @Test fun clearDropsAnInFlightLogin() {
        // Kept so the test can check that clear restores this same user agent.
        val fresh = BackendClient.userAgent
        val body = JSONObject().put("username", "lea").put("password", "soleil-42")
        val error = assertThrows(BackendError::class.java) {
            // The callback gets the response and calls clear when the response is not null. The
            // request then fails with status 499 and leaves no session behind.
            BackendClient.request("/api/login", body) { if (it != null) BackendClient.clear() }
        }
        assertEquals(499, error.status)
        assertFalse(BackendClient.hasDirectSession())
        assertEquals("", BackendClient.token)
        assertEquals("", BackendClient.serverId)
        // subscription is reset to an empty object.
        assertEquals(JSONObject().toString(), BackendClient.subscription.toString())
        assertEquals(fresh, BackendClient.userAgent)
    }
}
