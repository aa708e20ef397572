/*
 * Covers live TV and replay in TvWorkspace, in a 960 by 540 landscape configuration. Each test
 * signs in through the form and waits until the guide board has rows. Helpers find the workspace,
 * the board, a row's channel cell and the programme cells tagged with their JSON event. waitFor
 * advances the main looper so that background loads posting there can finish. The last test builds
 * a TvWorkspace on its own, whose request function answers the first live-streams call with an
 * empty array.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.VideoView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Live TV and replay in the TvWorkspace that MainActivity hosts, signed in against the stub (lea).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvWorkspaceTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun signIn() {
        TestApp.reset()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestApp.fill(activity, "lea", "soleil-42")
        // The board's childCount counts rows laid out, not just adapter items, so the guide is
        // actually visible.
        waitFor { board()?.childCount ?: 0 > 0 }
    }

    @Test fun liveFoldersGuidePreviewFullScreenFavouriteAndHiddenGroup() {
        // The favourites and all-channels folders carry tags beginning with a colon, beside the
        // four numbered folders.
        assertTrue(listOf(":favorites", ":all", "1", "2", "3", "4").all { root().findViewWithTag<View>(it) != null })
        // Folder 1: TF1 HD and FHD are one channel with two versions, then France 2 and M6.
        assertEquals(3, board()!!.adapter.count)
        waitFor { programmes(0).isNotEmpty() }
        // A press previews the channel; once it plays it is marked and kept as the last channel.
        cell(0).performClick()
        waitFor { views<VideoView>().isNotEmpty() }
        // Robolectric never prepares a VideoView by itself; firing onPrepared by hand is what
        // makes the preview count as playing.
        shadowOf(views<VideoView>().single()).onPreparedListener.onPrepared(null)
        assertTrue(cell(0).isActivated)
        assertEquals("101", LastChannelStore.read(activity, ParentalSession.account)!!.optString("stream_id"))
        // The second press goes full screen.
        cell(0).performClick()
        // nextStartedActivity removes the intent it returns, so the full-screen start can be
        // checked only once.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("live", player.getStringExtra("streamKind"))
        assertTrue(player.getStringExtra("url")!!.endsWith("/live/lea_tv/Lx72pQ/101.ts"))
        // Back from full screen the last channel is previewed again; paused, the preview stops.
        app.pause().resume()
        waitFor { views<VideoView>().isNotEmpty() }
        app.pause()
        assertEquals(0, views<VideoView>().size)
        // Resumed, the workspace loads its folders and channels again.
        val shown = board()
        app.resume()
        waitFor { board() !== shown && board()?.childCount ?: 0 > 0 }
        // A 2-second hold on a focused channel makes it a favourite; the favourites folder lists it alone.
        cell(1).requestFocus()
        cell(1).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // 2 100 ms of looper time pass while the key is held, just past the two-second hold.
        looper.idleFor(Duration.ofMillis(2_100))
        cell(1).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("Ajoutée aux favoris · FR| France 2 HD", workspace().feedback.text.toString())
        root().findViewWithTag<View>(":favorites").performClick()
        waitFor { board()?.adapter?.count == 1 && board()!!.childCount == 1 }
        assertEquals("Chaîne · FR| France 2 HD", cell(0).contentDescription)
        // Organise: the first group unticked and saved leaves the folders.
        TestApp.button(activity, "Organiser les groupes").performClick()
        val list = TestApp.dialog("Organiser les groupes").listView
        waitFor { list.childCount > 0 }
        // Clicking the first row unticks group 1; the positive button then saves the change.
        list.performItemClick(list.getChildAt(0), 0, 0)
        TestApp.dialog("Organiser les groupes").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { root().findViewWithTag<View>("1") == null && root().findViewWithTag<View>("2") != null }
        // The previewed channel, now hidden, stops; another channel can still be previewed.
        looper.idleFor(Duration.ofSeconds(3))
        root().findViewWithTag<View>("2").performClick()
        waitFor { board()?.adapter?.count == 1 && board()!!.childCount == 1 }
        cell(0).performClick()
        waitFor { views<VideoView>().isNotEmpty() && workspace().preview.current?.optString("stream_id") == "105" }
    }

    @Test fun futureProgrammeDetailsMakeAReminder() {
        waitFor { programmes(0).isNotEmpty() }
        // Picks the first programme of the first row that starts after now, so a reminder can
        // still be set for it.
        val event = programmes(0).map { it.tag as JSONObject }.first { it.optLong("start") > Instant.now().epochSecond }
        // Focus shows the programme, a press opens its details.
        programmes(0).first { it.tag === event }.apply { requestFocus() }.performClick()
        assertEquals(event.optString("title"), workspace().titleLabel.text.toString())
        TestApp.dialog(event.optString("title")).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        // The expected toast formats the start as HH:mm in the system zone, the same way as the
        // text being checked.
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(event.optLong("start")))
        assertTrue(ShadowToast.showedToast("Rappel créé · ${event.optString("title")} à $time"))
        // Announced when the programme starts.
        app.pause()
        // Moves the clock one second past the programme start, with the activity paused, so the
        // reminder fires.
        looper.idleFor(Duration.ofSeconds(event.optLong("start") - Instant.now().epochSecond + 1))
        assertTrue(ShadowToast.showedToast("C'est l'heure · ${event.optString("title")} sur FR| TF1 HD"))
    }

    @Test fun replayChannelsProgrammesAndPlayback() {
        TestApp.button(activity, "Replay").performClick()
        // Folder 1 with archive: TF1 (two versions) and France 2; M6 has none.
        waitFor { board()?.adapter?.count == 2 && board()!!.childCount == 2 }
        assertEquals("Chaîne · FR| France 2 HD", cell(1).contentDescription)
        cell(1).performClick()
        // The channel's programme dialog appears only after a background load, so the wait must
        // come before its list is read.
        waitFor { ShadowDialog.getShownDialogs().any { shadowOf(it as AlertDialog).title == "FR| France 2 HD" } }
        val list = TestApp.dialog("FR| France 2 HD").listView
        waitFor { list.childCount > 0 }
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The details dialog is the latest shown; its neutral button starts replay playback.
        val details = ShadowDialog.getShownDialogs().last() as AlertDialog
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = shadowOf(activity).nextStartedActivity
        assertEquals("replay", player.getStringExtra("streamKind"))
        // The provider serves the timeshift address: the programme lies in the channel's archive.
        val url = player.getStringExtra("url")!!
        assertTrue(url, url.contains("/timeshift/lea_tv/Lx72pQ/") && url.endsWith("/103.ts"))
        // The address must also be served by the stub with status 200, not only have the right
        // shape.
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
    }

    @Test fun emptyFolderAnswerIsRetried() {
        var calls = 0
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The first get_live_streams call gets "[]". Every later call goes to CatalogCache, with
        // "_refresh" taken out of a copy of the body and passed as its own argument.
        val space = TvWorkspace(host, ParentalSession.account, "live", PreviewDriver(host), { path, body, connection ->
            if (body.optString("action") == "get_live_streams" && calls++ == 0) "[]"
            else CatalogCache.request(host, JSONObject(body.toString()).apply { remove("_refresh") }, body.optBoolean("_refresh"), connection)
        }, { _, _ -> }, {}, { emptySet() }, {})
        host.setContentView(space)
        space.setActive(true)
        waitFor { space.feedback.text.contains("nouvelle tentative automatique") }
        // Two seconds of looper time let the automatic retry run.
        looper.idleFor(Duration.ofMillis(2_000))
        waitFor { space.availableChannels().size == 3 }
        // Two calls in all: the empty answer and a single retry.
        assertEquals(2, calls)
        space.close()
    }

    private fun root(): View = activity.window.decorView
    private inline fun <reified T : View> views() = TestApp.views(activity).filterIsInstance<T>()
    private fun workspace() = views<TvWorkspace>().single()
    private fun board() = views<TvGuideBoard>().firstOrNull()
    private fun row(i: Int) = board()!!.getChildAt(i) as ViewGroup
    private fun cell(i: Int) = row(i).getChildAt(0)
    /**
     * Programme cells are the TextViews tagged with a JSONObject, inside the horizontal scroller
     * that is a row's second child.
     */
    private fun programmes(i: Int) = TestApp.views((row(i).getChildAt(1) as HorizontalScrollView).getChildAt(0))
        .filterIsInstance<TextView>().filter { it.tag is JSONObject }
    /**
     * Fifty milliseconds of looper time per round, up to 200 rounds, give at most 10 seconds of
     * simulated time within TestApp's 10-second wall-clock limit.
     */
    private fun waitFor(condition: () -> Boolean) = TestApp.until(stepMillis = 50, rounds = 200, condition = condition)
}
