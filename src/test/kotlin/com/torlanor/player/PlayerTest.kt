/*
 * Drives PlayerActivity with intents built the way the film search builds them, then reads the
 * VideoView's private uri and headers to see what was played. Playback progress goes through
 * PlaybackProgressStore per account, kind and id: it is read at start, saved during playback and
 * on pause, and set to 0 at the end. A series plays through an episode queue, and each next url is
 * resolved through /api/play. An error resolves the stream once more before a message shows.
 * Parental control is checked before playing, and Experience.external hands the same resolved data
 * to another app.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.VideoView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by signIn before each test. Every progress entry and parental setting here is scoped
     * by it.
     */
    private var account = ""

    @Before fun signIn() { TestApp.signIn(context); account = ParentalSession.currentAccount() }

    // The intent VodSearchActivity.play builds for a row.
    private fun intent(kind: String, id: String, queue: String = ""): Intent {
        // The request body is also passed as resolveBody, so the player can resolve the same
        // stream again.
        val request = JSONObject().put("kind", kind).put("id", id).put("extension", "mp4")
        // The stub backend's answer gives the url and an optional user_agent. The agent falls back
        // to BackendClient.userAgent and then goes through NetworkIdentity.effective.
        val answer = JSONObject(BackendClient.request("/api/play", request))
        // episodeIndex 0 with an empty queue means a single item, and parentSeriesId is filled
        // only for series.
        return Intent(context, PlayerActivity::class.java).putExtra("url", answer.getString("url"))
            .putExtra("userAgent", NetworkIdentity.effective(answer.optString("user_agent", BackendClient.userAgent)))
            .putExtra("title", "Titre").putExtra("resolvePath", "/api/play").putExtra("resolveBody", request.toString())
            .putExtra("streamKind", kind).putExtra("mediaId", id).putExtra("episodeQueue", queue).putExtra("episodeIndex", 0)
            .putExtra("accountScope", account).putExtra("categoryIds", "[]").putExtra("parentSeriesId", if (kind == "series") "301" else "")
    }

    /**
     * single() fails the test when the player shows no VideoView or more than one.
     */
    private fun video(a: Activity) = TestApp.views(a).filterIsInstance<VideoView>().single()
    /**
     * VideoView keeps its source in the private mUri field. The result is an empty string when
     * none is set.
     */
    private fun uri(v: VideoView) = ReflectionHelpers.getField<Uri?>(v, "mUri")?.toString().orEmpty()
    /**
     * The headers passed with the uri are kept in mHeaders, and the User-Agent entry shows which
     * agent was sent to the stream.
     */
    private fun agent(v: VideoView) = ReflectionHelpers.getField<Map<String, String>?>(v, "mHeaders")?.get("User-Agent")

    // A film plays with its user agent from the saved position, saves a new one, and is finished at the end.
    @Test fun filmResumesSavesAndFinishes() {
        // Saves a position of 120 s out of 600 s, in milliseconds.
        PlaybackProgressStore.save(context, account, "movie", "201", 120_000, 600_000)
        val start = intent("movie", "201")
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, start).setup()
        val v = video(controller.get())
        assertEquals(start.getStringExtra("url"), uri(v))
        assertTrue(uri(v).endsWith("/movie/lea_tv/Lx72pQ/201.mp4"))
        assertEquals("AuroreTV/2.4 (Linux; Android)", agent(v))
        // The player seeks to the saved position when it starts.
        assertEquals(120_000, v.currentPosition)
        shadowOf(v).setDuration(600_000); v.seekTo(200_000)
        // Advancing the main looper by 10 s lets the periodic save store the 200 s position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(200_000L, PlaybackProgressStore.read(context, account, "movie", "201"))
        v.seekTo(300_000)
        // Pausing saves 300 s at once, without waiting for the periodic save.
        controller.pause()
        assertEquals(300_000L, PlaybackProgressStore.read(context, account, "movie", "201"))
        controller.resume()
        // On completion the position is reset to 0 and the activity finishes.
        shadowOf(v).onCompletionListener.onCompletion(null)
        assertEquals(0L, PlaybackProgressStore.read(context, account, "movie", "201"))
        assertTrue(controller.get().isFinishing)
    }

    // The end of an episode resolves and plays the next one of the queue; a failed stream is resolved
    // once more, then the failure is told.
    @Test fun episodeGoesOnToTheNext() {
        // The episodes object of the series info is flattened and made into a queue starting at
        // index 0. The queue is passed as a string extra.
        val episodes = JSONObject(BackendClient.request("/api/catalog", JSONObject().put("action", "get_series_info").put("series_id", "301")))
        val queue = EpisodeSequence.from(EpisodeSequence.flatten(episodes.getJSONObject("episodes")), 0)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent("series", "4011", queue)).setup()
        val v = video(controller.get())
        // Ending episode 4011 makes the player resolve the next entry of the queue, 4012, through
        // /api/play.
        shadowOf(v).onCompletionListener.onCompletion(null)
        TestApp.until { uri(v).endsWith("/series/lea_tv/Lx72pQ/4012.mp4") }
        assertEquals("AuroreTV/2.4 (Linux; Android)", agent(v))
        // The title shown on screen ends with the next episode's name.
        assertTrue(TestApp.texts(controller.get()).any { it.endsWith("Marée basse") })
        // The Uri instance is kept so it can be compared by identity, because the retry may set an
        // equal url.
        val first = ReflectionHelpers.getField<Uri>(v, "mUri")
        shadowOf(v).onErrorListener.onError(null, 1, 0)
        // The first error leads to one new resolution of the same episode.
        TestApp.until { ReflectionHelpers.getField<Uri>(v, "mUri") !== first }
        assertTrue(uri(v).endsWith("4012.mp4"))
        // A second error is not retried, and the failure text appears on screen.
        shadowOf(v).onErrorListener.onError(null, 1, 0)
        assertTrue("Lecture impossible. Réessayez plus tard." in TestApp.texts(controller.get()))
    }

    // A film of a rubrique under parental control is refused until the lock is open.
    @Test fun refusesProtectedContent() {
        // Protects the movie kind for the signed-in account with PIN 1234.
        ParentalControl.configure(context, account, "1234", setOf("movie"))
        val start = intent("movie", "201")
        // With the session locked, the player finishes during setup and shows a toast.
        assertTrue(Robolectric.buildActivity(PlayerActivity::class.java, start).setup().get().isFinishing)
        assertEquals("Contrôle parental : déverrouillez depuis l'accueil", ShadowToast.getTextOfLatestToast())
        ParentalSession.open(account)
        // Once the session is open, the same intent plays.
        assertTrue(!Robolectric.buildActivity(PlayerActivity::class.java, start).setup().get().isFinishing)
    }

    // Experience.external hands the resolved url to another player, and says so when none is installed.
    @Test fun externalPlayer() {
        // The saved position lets the external intent carry a start point, 120000 ms here.
        PlaybackProgressStore.save(context, account, "movie", "201", 120_000, 600_000)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val film = JSONObject().put("stream_id", "201").put("name", "Le Dernier Phare").put("container_extension", "mp4")
        // With checkActivities(true), Robolectric only starts activities it can resolve, so no
        // player is found and the toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        Experience.external(activity, "movie", film)
        TestApp.until { ShadowToast.getTextOfLatestToast() == "Aucun lecteur externe installé." }
        // With the check off, the start succeeds and the intent is recorded on the activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        Experience.external(activity, "movie", film)
        var started: Intent? = null
        // until is used because the intent may arrive after external returns; the loop also
        // captures the intent.
        TestApp.until { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertTrue(started!!.dataString!!.endsWith("/movie/lea_tv/Lx72pQ/201.mp4"))
        assertEquals(120_000, started!!.getIntExtra("position", 0))
        assertEquals("Le Dernier Phare", started!!.getStringExtra("title"))
        // The headers travel as a flat array of name and value pairs.
        assertEquals(listOf("User-Agent", "AuroreTV/2.4 (Linux; Android)"), started!!.getStringArrayExtra("headers")!!.toList())
    }
}
