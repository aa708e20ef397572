/*
 * Robolectric tests that drive the search screen only through its widgets and check what it shows
 * and starts. Each test resets VodCatalog and VodMetadata, signs in, and opens the activity with a
 * "kind" extra. The helpers fill the three hinted fields, press a button and then wait on visible
 * state instead of sleeping. Results are read back as cards picked out by their content
 * descriptions. Detail sheets are read from the latest AlertDialog, and playback is checked
 * through the next intent the activity started.
 */
package com.torlanor.player

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// A television screen, so the result cards show and load their sheets.
@Config(qualifiers = "w960dp-h540dp-land")
@RunWith(RobolectricTestRunner::class)
class VodSearchTest {
    /**
     * A getter, so each use reads the application Robolectric holds for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open, so every test must call open before any helper.
     */
    private lateinit var screen: VodSearchActivity

    /**
     * The resets run before signing in so earlier tests leave no catalogue or metadata state
     * behind.
     */
    @Before fun signIn() { VodCatalog.resetForTests(); VodMetadata.resetForTests(); TestApp.signIn(context); Experience.configuration() }

    /**
     * setup() takes the activity through create, start and resume, so its fields can be filled at
     * once.
     */
    private fun open(kind: String) {
        screen = Robolectric.buildActivity(VodSearchActivity::class.java,
            Intent(context, VodSearchActivity::class.java).putExtra("kind", kind)).setup().get()
    }
    private fun button(title: String) = TestApp.button(screen, title)
    private fun texts(root: Any = screen) = TestApp.texts(root)
    /**
     * Only views whose description starts with one of the two prefixes count as cards; all other
     * views are ignored.
     */
    private fun cards() = TestApp.views(screen).filter { it.contentDescription?.startsWith("Lire le film · ") == true || it.contentDescription?.startsWith("Ouvrir les épisodes · ") == true }
    /**
     * Keeps the text after the first " · ", so "Lire le film · Le Dernier Phare" gives "Le Dernier
     * Phare".
     */
    private fun titles() = cards().map { it.contentDescription.toString().substringAfter(" · ") }

    /**
     * All three fields are written on every call, so a default empty value clears a criterion left
     * by the previous search.
     */
    private fun search(title: String = "", actor: String = "", year: String = "", press: String = "Rechercher") {
        listOf("Titre / nom" to title, "Acteur / actrice" to actor, "Année" to year).forEach { (hint, value) ->
            TestApp.views(screen).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
        }
        button(press).performClick()
        // Whichever button is pressed, the search counts as finished once "Rechercher" is enabled
        // again.
        TestApp.until(20) { button("Rechercher").isEnabled }
    }

    private fun details(title: String): AlertDialog {
        // Matches on the end of the description so film and series cards are both found.
        cards().first { it.contentDescription.endsWith(title) }.performClick()
        // The click must show an AlertDialog; the latest one shown is taken as the sheet.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Returns only after the loading placeholder has left the dialog.
        TestApp.until(20) { "Chargement de la fiche…" !in texts(dialog) }
        return dialog
    }

    private fun played(): Intent {
        TestApp.until(20) { shadowOf(screen).peekNextStartedActivity() != null }
        // The peek leaves the intent queued; this read removes it, so a later call waits for a new
        // start.
        return shadowOf(screen).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component?.className) }
    }

    @Test fun findsFilmsByTitleActorAndYear() {
        open("movie")
        search(title = "phare")
        assertEquals(listOf("Le Dernier Phare"), titles())
        // Each pass idles the main looper 600 ms so delayed work runs until the single result's
        // synopsis appears.
        TestApp.until(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); "Sur une île bretonne, une gardienne de phare recueille un naufragé amnésique." in texts() }
        // 204 has no cast at the provider: the actor's filmography finds it; 207 is a version of 202.
        search(actor = "Inès Delorme")
        assertEquals(listOf("Course contre la nuit", "Opération Cobalt"), titles())
        // The panel's correction moves 203 from 2017 to 2018 and adds Thomas Girard.
        search(year = "2018")
        assertEquals(listOf("Les Voisins du dessus"), titles())
        search(year = "2017")
        assertEquals(listOf("La Maison des marées"), titles())
        search(actor = "thomas girard", year = "2018")
        assertEquals(listOf("Les Voisins du dessus"), titles())
    }

    @Test fun refusesIncompleteCriteriaAndALockedKind() {
        open("movie")
        search(title = "phare")
        // Each rejected set must show its message and keep the earlier "phare" result unchanged.
        for ((criteria, message) in listOf(
            Triple("", "", "") to "Renseignez au moins un critère.",
            Triple("x", "", "") to "Saisissez au moins deux caractères pour le titre ou l’acteur.",
            Triple("", "é ", "") to "Saisissez au moins deux caractères pour le titre ou l’acteur.",
            Triple("", "", "1799") to "Saisissez une année sur quatre chiffres.",
        )) {
            search(criteria.first, criteria.second, criteria.third)
            assertTrue(message, message in texts())
            assertEquals(listOf("Le Dernier Phare"), titles())
        }
        // Locks "series" with code "1234" for the signed-in account, so opening that kind finishes
        // the screen with a toast.
        ParentalControl.configure(context, ParentalSession.currentAccount(), "1234", setOf("series"))
        open("series")
        assertTrue(screen.isFinishing)
        assertEquals("Contrôle parental : déverrouillez depuis l'accueil", ShadowToast.getTextOfLatestToast())
    }

    @Test fun detailsPlayAVersionAndHoldMakesAFavourite() {
        open("movie")
        search(title = "nuit")
        val dialog = details("Course contre la nuit")
        val sheet = texts(dialog)
        assertTrue(sheet.toString(), "Avec : Julien Marchand, Inès Delorme" in sheet && "2021 · Action, Thriller" in sheet)
        // Picks the version button by its label before the positive button confirms.
        TestApp.views(dialog).filterIsInstance<Button>().first { it.text.startsWith("Course contre la nuit 4K · MKV") }.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val intent = played()
        assertTrue(intent.getStringExtra("url")!!.endsWith("/movie/lea_tv/Lx72pQ/207.mkv"))
        // The played version is 207, and the url and mediaId agree.
        assertEquals("207", intent.getStringExtra("mediaId"))

        val card = cards().single()
        card.requestFocus()
        // Only a key-down is sent; idling 2.1 s of main-looper time lets the hold act as a long
        // press.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        // The favourite is kept under film 202, not the version 207 that was played.
        assertEquals(setOf("movie:202"), FavoriteLibrary.ids(context))
        // The card's label gains a star prefix.
        assertEquals(listOf("★ Course contre la nuit"), texts().filter { it.endsWith("Course contre la nuit") })
    }

    @Test fun listsASeriesEpisodesAndPlaysOne() {
        open("series")
        search(actor = "Sophie Arnaud")
        assertEquals(listOf("Les Gardiens du port"), titles())
        // On a series sheet the positive button opens the episode list rather than playback.
        details("Les Gardiens du port").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.until(20) { "Saison 2" in texts() }
        button("Les Gardiens du port - S01E03 - Le phare éteint").performClick()
        val intent = played()
        assertTrue(intent.getStringExtra("url")!!.endsWith("/series/lea_tv/Lx72pQ/4013.mp4"))
        assertEquals("301", intent.getStringExtra("parentSeriesId"))
        // The queue starts at the chosen episode 4013 and then continues with 4021 and 4022.
        assertEquals(listOf("4013", "4021", "4022"), org.json.JSONArray(intent.getStringExtra("episodeQueue")).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id") } })
        button("← Résultats").performClick()
        assertEquals(listOf("Les Gardiens du port"), titles())
    }

    @Test fun stopsAndCompletesTheSheets() {
        open("movie")
        TestApp.views(screen).filterIsInstance<EditText>().first { it.hint == "Acteur / actrice" }.setText("Claire Morel")
        button("Rechercher").performClick()
        // Pressed before the looper idles, so the search is stopped with nothing found yet.
        button("Arrêter").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Recherche arrêtée · 0 résultats conservés" in texts())
        assertTrue(button("Rechercher").isEnabled && !button("Arrêter").isEnabled)
        // The stub's films all carry a year, so the button stays hidden; its action is pressed as is.
        // The complementary analysis reads every provider sheet; the correction still decides 203's year.
        search(year = "2017", press = "Compléter les fiches")
        assertEquals(listOf("La Maison des marées"), titles())
        assertTrue("6 fiches du serveur analysées. Les recherches suivantes réutilisent ces informations." in texts())
        search(actor = "Claire Morel")
        // After the completion pass the same actor search returns two films.
        assertEquals(listOf("Le Dernier Phare", "La Maison des marées"), titles())
    }
}
