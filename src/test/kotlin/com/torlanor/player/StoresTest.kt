/*
 * Exercises per-account stores on Robolectric's application context. These are resume points in
 * PlaybackProgressStore, recents in VodRecents under folder and parental rules, and the support
 * key and unread state in SupportInbox. setUp scopes ParentalSession to account "a" and clears it,
 * so every test starts with the parental lock closed.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private lateinit var c: Context

    @Before fun setUp() {
        c = RuntimeEnvironment.getApplication()
        ParentalSession.account = "a"; ParentalSession.clear()
    }

    /**
     * Saves and then reads movie 201 for account "a", so each call shows what the store keeps for
     * one position and duration.
     */
    private fun resume(position: Long, duration: Long): Long {
        PlaybackProgressStore.save(c, "a", "movie", "201", position, duration)
        return PlaybackProgressStore.read(c, "a", "movie", "201")
    }

    @Test fun resumePointsPerAccountWithinBounds() {
        assertEquals(15_000L, resume(15_000, 60_000))
        assertEquals(0L, PlaybackProgressStore.read(c, "b", "movie", "201"))
        // A stop within the first seconds keeps the point and its record.
        assertEquals(15_000L, resume(5_000, 60_000))
        assertEquals(15_000L, PlaybackProgressStore.syncRecords(c, "a").getJSONObject("movie:201").getLong("position"))
        // 56 999 of 60 000 is just under 95 %, so the point is kept; 57 000 is exactly 95 % and
        // clears it.
        assertEquals(56_999L, resume(56_999, 60_000))
        // 95 % of the title counts as finished: the point and its record go.
        assertEquals(0L, resume(57_000, 60_000))
        assertFalse(PlaybackProgressStore.syncRecords(c, "a").has("movie:201"))
        // With a duration one millisecond under 60 000, no resume point is kept even a third of
        // the way in.
        assertEquals(0L, resume(20_000, 59_999))
        // applySync takes a record under the same "kind:id" key that syncRecords uses and makes it
        // readable as a resume point.
        PlaybackProgressStore.applySync(c, "a", "series:9001", JSONObject().put("position", 300_000).put("length", 1_200_000))
        assertEquals(300_000L, PlaybackProgressStore.read(c, "a", "series", "9001"))
        PlaybackProgressStore.finish(c, "a", "series", "9001")
        assertEquals(0L, PlaybackProgressStore.read(c, "a", "series", "9001"))
    }

    @Test fun recentsNewestFirstUnderFolderRules() {
        // Stream 201 is recorded twice, yet it is listed once and first. Its category is the id
        // mod 2, so 201 sits in folder "1" and 202 in folder "0".
        listOf(201, 202, 201).forEach {
            VodRecents.record(c, "a", "movie", JSONObject().put("stream_id", it).put("name", "F$it").put("category_ids", org.json.JSONArray().put(it % 2)))
        }
        VodRecents.record(c, "a", "series", JSONObject().put("series_id", 301).put("name", "S"))
        assertEquals(listOf("F201", "F202"), VodRecents.rows(c, "a", "movie").map { it.getString("name") })
        assertTrue(VodRecents.rows(c, "b", "movie").isEmpty())
        // Hiding folder "0" drops F202, whose only category is 0.
        FolderPreferences.setHidden(c, "a", "movie", "0", true)
        assertEquals(listOf("F201"), VodRecents.rows(c, "a", "movie").map { it.getString("name") })
        // With "series" protected and the session not opened, no series recents are returned.
        ParentalControl.configure(c, "a", "2468", setOf("series"))
        assertTrue(VodRecents.rows(c, "a", "series").isEmpty())
    }

    @Test fun supportKeyPerAccountAndUnread() {
        val key = SupportInbox.key(c, "a")
        // The key is 64 lowercase hex characters, stable for one account and different for
        // another.
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        assertEquals(key, SupportInbox.key(c, "a"))
        assertNotEquals(key, SupportInbox.key(c, "b"))
        val ticket = JSONObject().put("id", 3).put("last_sender", "admin").put("last_message_id", 10)
        assertTrue(SupportInbox.unread(c, "a", ticket))
        SupportInbox.markRead(c, "a", ticket)
        assertFalse(SupportInbox.unread(c, "a", ticket))
        assertTrue(SupportInbox.unread(c, "b", ticket))
        // A newer message id from the admin makes the ticket unread again; the same newer id with
        // the client as last sender does not.
        assertTrue(SupportInbox.unread(c, "a", JSONObject(ticket.toString()).put("last_message_id", 11)))
        assertFalse(SupportInbox.unread(c, "a", JSONObject(ticket.toString()).put("last_message_id", 11).put("last_sender", "client")))
    }
}
