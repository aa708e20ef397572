/*
 * Drives MainActivity in Robolectric to check the live TV channel history and LastChannelStore.
 * One test plays three channels through the interface and checks the history order. It then hides
 * a folder and puts live TV under parental control to see what the next start falls back to. The
 * other test records entries directly in LastChannelStore and checks what each account reads back.
 */
package com.torlanor.player

import android.view.View
import android.widget.VideoView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ChannelHistoryTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val c get() = RuntimeEnvironment.getApplication()
    private lateinit var app: ActivityController<MainActivity>
    private fun id(item: JSONObject?) = item?.optString("stream_id")
    /**
     * Null until a TvWorkspace is in the view tree.
     */
    private fun workspace() = TestApp.views(app.get()).filterIsInstance<TvWorkspace>().firstOrNull()
    private fun waitFor(condition: () -> Boolean) = TestApp.until(stepMillis = 50, rounds = 200, condition = condition)

    // A folder, then a channel of it pressed in the live tab; the preview starts playing.
    private fun play(folder: String, name: String) {
        // Folder views are found by their tag, the folder's id.
        app.get().window.decorView.findViewWithTag<View>(folder).performClick()
        fun cell() = TestApp.views(app.get()).firstOrNull { it.contentDescription == "Chaîne · $name" }
        waitFor { cell() != null }
        cell()!!.performClick()
        fun video() = TestApp.views(app.get()).filterIsInstance<VideoView>().firstOrNull()
        // Waits until the preview holds the pressed channel and a VideoView exists.
        waitFor { workspace()?.preview?.current?.optString("name") == name && video() != null }
        // The prepared listener is fired by hand because Robolectric plays no media.
        shadowOf(video()).onPreparedListener.onPrepared(null)
    }

    @Test fun playedChannelsMakeTheHistoryThatTheLastChannelFallsBackTo() {
        TestApp.reset()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Signs in through the form with these credentials.
        TestApp.fill(app.get(), "lea", "soleil-42")
        waitFor { workspace()?.availableChannels()?.isNotEmpty() == true }
        play("1", "FR| TF1 HD")
        play("4", "BE| La Une HD")
        play("1", "FR| France 2 HD")
        val account = ParentalSession.account
        // Newest first: the last channel played leads, and each channel appears once.
        assertEquals(listOf("103", "107", "101"), TvHistory.rows(c, account).map(::id))
        // The last channel's folder hidden, the next start previews the newest allowed channel of the history.
        FolderPreferences.setHidden(c, account, "live", "1", true)
        // The full lifecycle ends before a fresh activity starts, as on a new app start.
        app.pause().stop().destroy()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { id(workspace()?.preview?.current) == "107" }
        // With folder 1 hidden, only the channel from folder 4 stays in the rows read.
        assertEquals(listOf("107"), TvHistory.rows(c, account).map(::id))
        // Parental control on live TV: nothing is offered any more.
        ParentalControl.configure(c, account, "1234", setOf("live"))
        // Once live TV is configured with a PIN, read gives null.
        assertNull(LastChannelStore.read(c, account))
    }

    @Test fun lastChannelKeepsSafeEntriesPerAccount() {
        // Clears the parental session for account "a" before recording.
        ParentalSession.account = "a"; ParentalSession.clear()
        val tf1 = JSONObject().put("stream_id", 101).put("name", "FR| TF1 HD").put("category_ids", JSONArray(listOf("1")))
            .put("stream_icon", "javascript:x").put("_versions", JSONArray())
        LastChannelStore.record(c, "a", tf1)
        // The empty account stores nothing, as the null read below shows.
        LastChannelStore.record(c, "", tf1)
        // The entry with the non-numeric id "abc" leaves the earlier entry in place.
        LastChannelStore.record(c, "a", JSONObject().put("stream_id", "abc"))
        // The read-back keeps the id as a string, name, category_ids and an emptied stream_icon;
        // _versions is not kept.
        assertEquals("""{"stream_id":"101","name":"FR| TF1 HD","category_ids":["1"],"stream_icon":""}""",
            LastChannelStore.read(c, "a").toString())
        // Entries are kept per account, so "b" sees nothing.
        assertNull(LastChannelStore.read(c, "b"))
        assertNull(LastChannelStore.read(c, ""))
    }
}
