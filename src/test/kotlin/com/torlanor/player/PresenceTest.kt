/*
 * Checks what ClientPresence reports to the stub server for this installation, and how queued
 * device commands are applied. Before each test, the presence client is disconnected and put in
 * the background. A login is then saved through SessionStore and the in-memory session is cleared,
 * so MainActivity starts from the saved session. status() reads the stub's record for the
 * installation id kept in the client_presence preferences.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        TestApp.reset()
        ClientPresence.disconnect()
        ClientPresence.foreground(false)
        TestApp.login()
        // Saving and then clearing leaves only the stored session for MainActivity to restore.
        SessionStore.save(context, BackendClient.exportDirect()!!)
        BackendClient.clear()
    }

    private val installation get() = context.getSharedPreferences("client_presence", Context.MODE_PRIVATE)
    /**
     * Gives null until this installation has reported; the id is read again on each call.
     */
    private fun status() = StubServer.post("/stub/presence", JSONObject()).getJSONObject("installations")
        .optJSONObject(installation.getString("id", "")!!)?.optString("status")

    // The IP lookup of the first active report may take ClientPresence's 3 s timeout.
    private fun reports(value: String) = TestApp.within(10, 100) { status() == value }

    @Test fun activeBackgroundAndOfflineAreReported() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(reports("active"))
        // Pausing and stopping the screen moves the report to background.
        screen.pause().stop()
        assertTrue(reports("background"))
        // Clicking the button labelled TestApp.HOME leads to an offline report.
        TestApp.button(screen.get(), TestApp.HOME).performClick()
        assertTrue(reports("offline"))
    }

    @Test fun queuedRemovalSignsTheAccountOut() {
        // Only the command naming the saved account applies; both are acknowledged.
        StubServer.post("/stub/commands/queue", JSONObject().put("type", "remove_account").put("server_id", "aurore-1").put("username", "marc"))
        StubServer.post("/stub/commands/queue", JSONObject().put("type", "remove_account").put("server_id", "aurore-1").put("username", "lea"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Removing the saved account shows the message and returns to sign-in with no session
        // stored.
        assertTrue(TestApp.shows(a, "Ce compte a été retiré de cet appareil."))
        assertTrue(TestApp.SIGN_IN in TestApp.texts(a))
        assertNull(SessionStore.current(context))
        // The installation's id and key authenticate the poll. An empty command list means both
        // queued commands were acknowledged.
        val poll = JSONObject().put("installation_id", installation.getString("id", "")).put("installation_key", installation.getString("key", ""))
        assertTrue(TestApp.within(5, 100) { StubServer.post("/api/device/commands/poll", poll).getJSONArray("commands").length() == 0 })
    }
}
