/*
 * Exercises Experience against the panel that TestApp.signIn sets up. root is the account that
 * signIn returns, and account is the parental session's current account. One test starts
 * MainActivity to apply the panel's configuration, then drives the buffer and credits dialogs.
 * Another checks that a metadata answer is completed for a title the catalogue returned. The last
 * one stands in for a second device by wiping local preference files between sync rounds, then
 * checks that a deleted profile stays deleted.
 */
package com.torlanor.player

import android.app.AlertDialog
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ExperienceTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var root = ""
    private var account = ""

    @Before fun signIn() { root = TestApp.signIn(context); account = ParentalSession.currentAccount() }

    private fun film(id: String): JSONObject {
        // Fetches the full film list through the backend; first() throws when the id is absent.
        val films = JSONArray(BackendClient.request("/api/catalog", JSONObject().put("action", "get_vod_streams")))
        return (0 until films.length()).map(films::getJSONObject).first { it.optString("stream_id") == id }
    }

    // MainActivity applies the panel's configuration and shows its message once; its buttons open the
    // buffer choice and the credits.
    @Test fun configurationMessagesBufferAndCredits() {
        // Emptying Experience's static shown set lets the welcome message show again in this
        // process.
        ReflectionHelpers.getStaticField<MutableSet<String>>(Experience::class.java, "shown").clear()
        // Saves the session so MainActivity starts signed in.
        SessionStore.save(context, BackendClient.exportDirect()!!)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for both the background sync's clock and the first dialog.
        TestApp.until { FamilyStore.data(context, root).has("clock") && ShadowDialog.getShownDialogs().isNotEmpty() }
        TestApp.dialog("Bienvenue")
        // The configuration's year correction, buffer and index revision are now applied.
        assertEquals("2018", Experience.correction("movie", "203")?.optString("year"))
        assertEquals(2500, Experience.buffer(context, account))
        assertEquals("meta-7", VodMetadata.indexRevision(context))
        // A second showMessages call adds no second welcome dialog, so the count stays 1.
        Experience.showMessages(main, Experience.configuration())
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Bienvenue" })
        TestApp.button(main, "Mémoire tampon").performClick()
        // Item 3 of the buffer list is the 3000 ms choice.
        shadowOf(TestApp.dialog("Mémoire tampon réseau")).clickOnItem(3)
        assertEquals(3000, Experience.buffer(context, account))
        TestApp.button(main, "À propos").performClick()
        TestApp.dialog("À propos et sources").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the posted work so the started activity can be read.
        ShadowLooper.idleMainLooper()
        // The credits' positive button opens the TMDB site.
        assertEquals("https://www.themoviedb.org", shadowOf(main).nextStartedActivity.dataString)
    }

    // /api/metadata answers are completed by the panel's metadata for a title the catalogue showed.
    @Test fun metadataEnrichment() {
        // The title is remembered first so the metadata answer can be completed with the panel's
        // data.
        CatalogVariants.remember("movie", film("201"))
        val info = JSONObject(BackendClient.request("/api/metadata", JSONObject().put("kind", "movie").put("id", "201"))).getJSONObject("info")
        assertEquals("Sur une île bretonne, une gardienne de phare recueille un naufragé amnésique.", info.getString("plot"))
        assertEquals("Claire Morel, Julien Marchand, Paul Servant", info.getString("cast"))
    }

    // A profile, a favourite and a resume point of one device reach another one (another installation,
    // nothing stored) through two sync rounds; a profile deleted there leaves the first one.
    @Test fun syncAcrossDevices() {
        FamilyStore.create(context, "Léo", "2468")
        FavoriteLibrary.toggle(context, account, "movie", film("201"))
        // A resume point of 120 s in a 600 s film.
        PlaybackProgressStore.save(context, account, "movie", "201", 120_000, 600_000)
        Experience.sync(context)
        val installation = Experience.installation().getString("installation_id")
        // Keeps the first device's family data to restore it later.
        val firstDevice = FamilyStore.data(context, root).toString()
        // Clearing these preference files, some named after hashes of root and account, leaves the
        // device with a new installation and nothing stored.
        listOf("client_presence", "family_${CatalogCache.hash(root)}", "torlanor", "vod_favorites_${CatalogCache.hash(account)}",
            "torlanor_playback_progress_v2", "sync_progress_${CatalogCache.hash(account)}")
            .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        assertTrue(installation != Experience.installation().getString("installation_id"))
        assertTrue(FavoriteLibrary.ids(context, account).isEmpty())
        Experience.sync(context)
        // The second sync brings back the favourite, its stored entry and the resume point.
        assertEquals(setOf("movie:201"), FavoriteLibrary.ids(context, account))
        assertEquals("Le Dernier Phare", FavoriteLibrary.stored(context, account, "movie").single().optString("name"))
        assertEquals(120_000L, PlaybackProgressStore.read(context, account, "movie", "201"))
        val members = FamilyStore.data(context, root).getJSONObject("members")
        val leo = members.keys().asSequence().first { members.getJSONObject(it).optString("name") == "Léo" }
        // Léo deleted on the second device is deleted on the first one too, and its next sync keeps him deleted.
        FamilyStore.save(context, FamilyStore.data(context, root).apply { getJSONObject("members").remove(leo) }, root)
        Experience.sync(context)
        // The first device's old copy, which still holds the deleted profile, is restored before
        // its next syncs.
        FamilyStore.save(context, JSONObject(firstDevice), root)
        repeat(2) { Experience.sync(context) }
        // The deletion outlasts the older copy over two syncs.
        assertFalse(FamilyStore.data(context, root).getJSONObject("members").has(leo))
    }
}
