/*
 * Tests three things: VodMetadata's sheet cache and its stored facts, the kept answers of actor
 * discovery, and VodProviderIndex's scan over provider sheets. connections counts the non-null
 * connections passed to track, which tells a fetched sheet from a cached one. Before each test,
 * the catalogue and metadata caches are reset, the user is signed in, and the configuration is
 * loaded.
 */
package com.torlanor.player

import android.content.Context
import java.net.HttpURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VodMetadataTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var connections = 0
    private val track = { c: HttpURLConnection? -> if (c != null) connections++ }

    @Before fun signIn() { VodCatalog.resetForTests(); VodMetadata.resetForTests(); TestApp.signIn(context); Experience.configuration() }

    /**
     * A limit of one million takes every movie row.
     */
    private fun catalogue() = DeviceVodLibrary.search(context, "movie", VodSearchCriteria(limit = 1_000_000), null, { true }) { _, body, cancel -> CatalogCache.request(context, body, connection = cancel) }

    @Test fun getsSheetsKeepsFactsAndPurgesOnRevision() {
        // Runs the whole catalogue search before any sheet is asked for.
        catalogue().forEach { }
        // 203's sheet is enriched by the panel's library: 2018, with Thomas Girard.
        assertEquals("Deux familles que tout oppose partagent un escalier et un chat.", VodMetadata.get(context, "movie", "203", track).getJSONObject("info").getString("plot"))
        VodMetadata.get(context, "movie", "203", track)
        // The second get for 203 opens no connection: one connection after two calls.
        assertEquals(1, connections)
        val facts = VodMetadata.facts(context, "movie")
        assertEquals(VodMetadata.Fact("Sophie Arnaud, Marc Lenoir, Thomas Girard", "2018"), facts["203"])
        // The actor is matched in lowercase, together with the year.
        assertEquals(setOf("203"), facts.matchingIds(actor = "thomas girard", year = "2018"))
        // A new revision drops the stored facts, so the next get for 203 opens a second
        // connection.
        VodMetadata.revision(context, "meta-8")
        assertNull(VodMetadata.facts(context, "movie")["203"])
        VodMetadata.get(context, "movie", "203", track)
        assertEquals(2, connections)
    }

    @Test fun discoveryKeepsOnlyDefiniteAnswers() {
        var asked = 0
        // discover calls the given function only when it has no kept answer; asked counts those
        // calls.
        fun discover(actor: String) = VodMetadata.discover(context, "movie", actor, "") {
            asked++; JSONObject(BackendClient.request("/api/client/experience/discover", JSONObject().put("kind", "movie").put("actor", actor).put("year", "")))
        }
        assertEquals(listOf(900102, 900104), discover("Inès Delorme").getJSONArray("matches").let { m -> (0 until m.length()).map { m.getJSONObject(it).getInt("tmdb_id") } })
        // A double space, no accent and capitals still reach the kept answer, so asked stays at 1.
        discover("ines  DELORME")
        assertEquals(1, asked)
        assert(discover("Thomas Girard").getBoolean("ambiguous"))
        // An ambiguous answer is not kept, so each ask calls the function again and asked reaches
        // 3.
        discover("Thomas Girard")
        assertEquals(3, asked)
    }

    @Test fun providerScanGoesOnPastAFailingTitle() {
        val rows = catalogue()
        val read = mutableListOf<String>()
        // Records each id asked and throws a BackendError for 203; spacingMs 0 removes any pause
        // between sheets.
        val index = VodProviderIndex(context, "movie", { id, tracked ->
            synchronized(read) { read += id }
            if (id == "203") throw BackendError(500, "Fiche indisponible.")
            BackendClient.providerInfo("movie", id, tracked)
        }, { true }, spacingMs = 0)
        val criteria = VodSearchCriteria(actor = "claire morel")
        val progress = index.scan(rows, criteria) { _, _, _ -> true }
        assertEquals(ProviderIndexProgress(6, 5, 1, 1, ""), progress)
        // Rows 201 and 206 match the actor, each stored under its own row's catalogue stamp.
        assertEquals(mapOf("201" to rows[0].getString("_catalog_stamp"), "206" to rows[5].getString("_catalog_stamp")), VodMetadata.facts(context, "movie").matchingRefs(actor = "claire morel"))
        // The failed title waits before it is asked again; the others are not asked twice.
        read.clear()
        assertEquals(ProviderIndexProgress(6, 5, 1, 0, "Certaines fiches seront réessayées plus tard."), index.scan(rows, criteria) { _, _, _ -> true })
        // The second scan reads no sheet at all: the five read are not asked again, and 203 is
        // still waiting.
        assertEquals(emptyList<String>(), read)
    }
}
