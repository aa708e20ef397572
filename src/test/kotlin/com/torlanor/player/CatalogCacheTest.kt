/*
 * Checks CatalogCache.request against the panel that TestApp.signIn sets up. It covers repeated
 * and category requests answered from the stored copy, the account answer stripped of the line's
 * credentials, cached favourites read from stored lists, and the fallback to the copy when the
 * server is unreachable but not when it refuses the line. Each test starts signed in with an empty
 * cache. calls counts the connections handed to the counting callback.
 */
package com.torlanor.player

import android.content.Context
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogCacheTest {
    private lateinit var c: Context
    /**
     * No category_id, so this asks for the full live list.
     */
    private val full = JSONObject().put("action", "get_live_streams")
    private var calls = 0
    /**
     * Only non-null connections count, so a cleared tracking callback adds nothing.
     */
    private val counting: (java.net.HttpURLConnection?) -> Unit = { if (it != null) calls++ }

    @Before fun signIn() {
        c = RuntimeEnvironment.getApplication()
        TestApp.signIn(c)
        CatalogCache.clear(c)
    }

    /**
     * Reads a JSON array answer as its stream_id integers.
     */
    private fun ids(raw: String) = JSONArray(raw).let { a -> List(a.length()) { a.getJSONObject(it).getInt("stream_id") } }

    // Restores the signed-in session with its provider changed, as SessionStore's snapshot is restored.
    private fun provider(change: (JSONObject) -> Unit) {
        val snapshot = BackendClient.exportDirect()!!
        // The provider object inside the exported snapshot is edited in place before the snapshot
        // is restored.
        change(snapshot.getJSONObject("config").getJSONObject("provider"))
        BackendClient.restoreDirect(snapshot)
    }

    @Test fun cachedAnswersCategoryCutAndNoCredentials() {
        val fetched = CatalogCache.request(c, full, connection = counting)
        assertEquals(1, calls)
        assertTrue(105 in ids(fetched) && !fetched.contains("direct_source"))
        // The repeat returns the same text without a second connection.
        assertEquals(fetched, CatalogCache.request(c, full, connection = counting))
        // Category 2 is cut from the stored full list and gives only 105, still with a single
        // connection.
        assertEquals(listOf(105), ids(CatalogCache.request(c, JSONObject(full.toString()).put("category_id", "2"), connection = counting)))
        assertEquals(1, calls)
        // The provider's account answer carries the line's credentials: neither returned nor stored.
        val account = CatalogCache.request(c, JSONObject(), connection = counting)
        assertEquals(account, CatalogCache.request(c, JSONObject(), connection = counting))
        // The account answer takes one connection; its repeat is served from the store, so calls
        // ends at 2.
        assertEquals(2, calls)
        assertEquals("Active", JSONObject(account).getJSONObject("user_info").getString("status"))
        assertFalse(account.contains("Lx72pQ") || account.contains("lea_tv"))
        // Channel 105 is found from the stored list without any request.
        assertEquals("FR| Sport Direct HD", CatalogCache.cachedFavorites(c, "live", setOf("105")).single().getString("name"))
        CatalogCache.clear(c)
        assertTrue(CatalogCache.cachedFavorites(c, "live", setOf("105")).isEmpty())
    }

    @Test fun cachedFavoritesReadCategoryLists() {
        // The category list is fetched before the category 12 film list.
        CatalogCache.request(c, JSONObject().put("action", "get_vod_categories"))
        val films = JSONArray(CatalogCache.request(c, JSONObject().put("action", "get_vod_streams").put("category_id", "12")))
        val film = films.getJSONObject(0).getString("stream_id")
        // The unknown id 999999 matches nothing, so single() shows only the film is returned.
        val found = CatalogCache.cachedFavorites(c, "movie", setOf(film, "999999")).single()
        assertEquals(film, found.getString("stream_id"))
        assertTrue("12" in ContentAccess.ids(found))
    }

    @Test fun serverFailureFallsBackToCopy() {
        // Leaves a stored copy for the failures below.
        val fetched = CatalogCache.request(c, full)
        // A refused line is told even with a copy at hand.
        provider { it.put("password", "faux") }
        // force skips the copy; the 401 refusal still comes out as a BackendError.
        try { CatalogCache.request(c, full, force = true); fail() } catch (e: BackendError) { assertEquals(401, e.status) }
        // The socket is closed straight away, so nothing listens on that port and connecting there
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        // The password is set back and the URL points at the closed port.
        provider { it.put("password", "Lx72pQ").put("url", it.getString("url").replace(Regex(":[0-9]+$"), ":$closed")) }
        // The unreachable server gives way to the stored copy.
        assertEquals(fetched, CatalogCache.request(c, full, force = true))
        // Series categories were never stored, so the I/O error reaches the caller.
        try { CatalogCache.request(c, JSONObject().put("action", "get_series_categories")); fail() } catch (e: java.io.IOException) {}
    }
}
