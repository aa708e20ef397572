/*
 * Exercises the parental lock. ParentalControl.configure stores a PIN and protected kinds per
 * account, and ContentAccess.blocked decides for each item. ContentAccess.run either runs the
 * action or shows a PIN dialog whose positive button unlocks ParentalSession. The home-screen test
 * goes through the same dialog before the film search activity starts, and the edition test checks
 * which kinds the build accepts. runs counts the actions that got past the lock, so each assertion
 * on it tells whether the dialog let one through.
 */
package com.torlanor.player

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private lateinit var a: Activity
    private val sport = JSONObject("""{"stream_id":105,"name":"FR| Sport Direct HD","category_ids":[2]}""")
    private val tf1 = JSONObject("""{"stream_id":101,"name":"FR| TF1 HD","category_ids":[1]}""")
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 every time.
     */
    private var runs = 0

    @Before fun setUp() {
        a = Robolectric.buildActivity(Activity::class.java).setup().get()
        ParentalSession.account = "a"; ParentalSession.clear()
    }

    /**
     * Asks ContentAccess to run the counting action. When a PIN is given, it also answers the
     * dialog that is expected to appear.
     */
    private fun open(kind: String, item: JSONObject, pin: String?) {
        ContentAccess.run(a, kind, item) { runs++ }
        if (pin != null) unlock(pin)
    }

    private fun unlock(pin: String) {
        // The latest dialog's view is cast to EditText, so the PIN dialog's content view must be
        // that field itself.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the click run before the caller asserts,
        // such as the toast, the unlock and the action.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun pinProtectsKindsAndFoldersAndUnlocks() {
        // With no PIN configured, the action runs at once and no dialog is answered.
        open("live", sport, null)
        assertEquals(1, runs)
        ParentalControl.configure(a, "a", "2468", setOf("movie"))
        // Folder locks are kept in the account's parental_a preferences as folders_<kind>.
        // Category 2 is the sport channel's folder.
        a.getSharedPreferences("parental_a", 0).edit().putStringSet("folders_live", setOf("2")).commit()
        assertTrue(ContentAccess.blocked(a, "movie", JSONObject().put("stream_id", 201)))
        assertTrue(ContentAccess.blocked(a, "live", sport))
        // A single category_id string is matched as well as the category_ids array.
        assertTrue(ContentAccess.blocked(a, "live", JSONObject().put("category_id", "2")))
        // tf1 is in category 1, and series is neither a protected kind nor in a locked folder.
        assertFalse(ContentAccess.blocked(a, "live", tf1) || ContentAccess.blocked(a, "series", JSONObject()))
        // A wrong PIN keeps runs at 1, shows a toast and leaves the account locked.
        open("live", sport, "1357")
        assertEquals(1, runs)
        assertEquals("Code PIN incorrect.", ShadowToast.getTextOfLatestToast())
        assertFalse(ParentalSession.allowed("a"))
        // The right PIN runs the action and opens the whole account, so the movie kind is no
        // longer blocked either.
        open("live", sport, "2468")
        assertEquals(2, runs)
        assertFalse(ContentAccess.blocked(a, "movie", JSONObject().put("stream_id", 201)))
        // Another account stays locked; an empty PIN removes the control.
        ParentalControl.configure(a, "b", "1111", setOf("live"))
        ParentalSession.account = "b"
        assertTrue(ContentAccess.blocked(a, "live", tf1))
        ParentalControl.configure(a, "b", "", emptySet())
        assertFalse(ContentAccess.blocked(a, "live", tf1))
    }

    @Test fun homeAsksThePinBeforeAProtectedKind() {
        TestApp.reset()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.fill(home, "lea", "soleil-42")
        assertTrue(TestApp.shows(home, TestApp.HOME))
        // Only movie is protected for the signed-in account, so the series button must start its
        // activity with no dialog.
        ParentalControl.configure(home, ParentalSession.currentAccount(), "2468", setOf("movie"))
        TestApp.button(home, "Séries").performClick()
        assertEquals("series", shadowOf(home).nextStartedActivity.getStringExtra("kind"))
        TestApp.button(home, "Films").performClick()
        unlock("1357")
        assertEquals("Code PIN incorrect.", ShadowToast.getTextOfLatestToast())
        // After a wrong PIN, no activity has been started.
        assertNull(shadowOf(home).nextStartedActivity)
        TestApp.button(home, "Films").performClick()
        unlock("2468")
        // The intent the home screen started is the one used to build the film search screen.
        val films = Robolectric.buildActivity(VodSearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue("Recherche de films" in TestApp.texts(films))
        TestApp.views(films).filterIsInstance<EditText>().first { it.hint == "Titre / nom" }.setText("phare")
        TestApp.button(films, "Rechercher").performClick()
        // Polls, with a limit of 20, until the search result appears as a playable film row.
        TestApp.until(20) { TestApp.views(films).any { it.contentDescription == "Lire le film · Le Dernier Phare" } }
    }

    @Test fun editionKindsAndRefusals() {
        // kinds fixes which kinds the edition offers and in what order; radio is not among them.
        assertEquals(listOf("live", "replay", "movie", "series"), AppEdition.kinds)
        // check returns without throwing for a catalog action the edition allows.
        AppEdition.check("/api/catalog", JSONObject().put("action", "get_series_categories"))
        // A kind outside the edition fails with a BackendError whose status is 403.
        val refused = runCatching { BackendClient.providerInfo("radio", "1", null) }
        assertEquals(403, (refused.exceptionOrNull() as BackendError).status)
        // ContentAccess.run refuses the kind before any PIN check, so runs stays 0 and a toast
        // explains why.
        open("radio", JSONObject(), null)
        assertEquals(0, runs)
        assertEquals("Cette rubrique ne fait pas partie de TORLANOR TV & CINÉMA.", ShadowToast.getTextOfLatestToast())
    }
}
