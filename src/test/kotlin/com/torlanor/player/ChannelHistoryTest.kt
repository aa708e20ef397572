package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelHistoryTest {
    private val c get() = RuntimeEnvironment.getApplication()
    private fun id(item: JSONObject?) = item?.optString("stream_id")

    @Before fun reset() { ParentalSession.account = "a"; ParentalSession.clear() }

    @Test fun lastChannelPerAccountWithHistoryFallback() {
        val tf1 = JSONObject().put("stream_id", 101).put("name", "FR| TF1 HD").put("category_ids", JSONArray(listOf("1")))
            .put("stream_icon", "javascript:x").put("_versions", JSONArray())
        LastChannelStore.record(c, "a", tf1)
        LastChannelStore.record(c, "", tf1)
        LastChannelStore.record(c, "a", JSONObject().put("stream_id", "abc"))
        assertEquals("""{"stream_id":"101","name":"FR| TF1 HD","category_ids":["1"],"stream_icon":""}""",
            LastChannelStore.read(c, "a").toString())
        assertNull(LastChannelStore.read(c, "b"))
        assertNull(LastChannelStore.read(c, ""))
        // History: newest first, one entry a channel; the last channel falls back to it once its folder is hidden.
        TvHistory.record(c, "a", "103", "FR| France 2 HD", JSONArray(listOf("2")))
        TvHistory.record(c, "a", "104", "FR| M6 HD", JSONArray(listOf("2")))
        TvHistory.record(c, "a", "103", "FR| France 2 HD", JSONArray(listOf("2")))
        TvHistory.record(c, "a", "x1", "Faux", JSONArray())
        assertEquals(listOf("103", "104"), TvHistory.rows(c, "a").map(::id))
        FolderPreferences.setHidden(c, "a", "live", "1", true)
        assertEquals("103", id(LastChannelStore.read(c, "a")))
        // Parental control on live TV: nothing is offered or kept any more.
        ParentalControl.configure(c, "a", "1234", setOf("live"))
        assertNull(LastChannelStore.read(c, "a"))
        assertEquals(emptyList<String>(), TvHistory.rows(c, "a").map(::id))
        TvHistory.clear(c, "a")
        ParentalControl.configure(c, "a", "", emptySet())
        assertNull(LastChannelStore.read(c, "a"))
    }
}
