/*
 * Tests DeviceVodLibrary, which downloads the VOD catalogue through CatalogCache into an SQLite
 * database and answers searches, sorting and filtering from it. Before each test, VodCatalog and
 * VodMetadata are reset, the user is signed in through TestApp.signIn, and Experience's
 * configuration is loaded. The batches helper reads the download times recorded in the batches
 * table, so a test can count how many downloads have run.
 */
package com.torlanor.player

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VodLibraryTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Every call in these tests passes a validity callback that answers true.
     */
    private val valid = { true }
    /**
     * Read on each use, so it follows the account scope that TestApp.signIn set.
     */
    private val account get() = ParentalSession.currentAccount()

    @Before fun signIn() { VodCatalog.resetForTests(); VodMetadata.resetForTests(); TestApp.signIn(context); Experience.configuration() }

    // As VodSearchActivity.searchCatalogue asks for the catalogue.
    private fun search(criteria: VodSearchCriteria, kind: String = "movie", observer: VodDownloadObserver? = null) =
        DeviceVodLibrary.search(context, kind, criteria, null, valid, observer) { _, body, cancel -> CatalogCache.request(context, body, connection = cancel) }
    private fun names(rows: List<JSONObject>) = rows.map { it.getString("name") }
    /**
     * Flag 0 opens the database read-write, straight from its file, outside DeviceVodLibrary.
     */
    private fun batches(): List<Long> = SQLiteDatabase.openDatabase(context.getDatabasePath("vod-library-v1.db").path, null, 0).use { db ->
        db.rawQuery("SELECT at FROM batches ORDER BY at", null).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
    }

    @Test fun downloadsStoresSortsAndFilters() {
        val previews = mutableListOf<VodDownloadProgress>()
        // The observer is given the criteria and collects each progress preview; the last one
        // reports the received count and the matching titles.
        val rows = search(VodSearchCriteria(title = "nuit"), observer = VodDownloadObserver({ VodSearchCriteria(title = "nuit") }) { previews += it })
        assertEquals("7 films reçus", previews.last().receivedLabel)
        assertEquals(listOf("Course contre la nuit"), names(previews.last().items))
        // The one matching row groups streams 202 and 207 as its versions; seven films received
        // yield six rows.
        assertEquals(listOf("202", "207"), rows.single().getJSONArray("_versions").let { v -> (0 until v.length()).map { v.getJSONObject(it).getString("stream_id") }.sorted() })
        // With an empty query, mode 0 gives the default order and mode 2 lists years from 2022
        // down to 2017.
        val all = rows.filtered("", 0, valid)
        assertEquals(listOf("Le Dernier Phare", "Course contre la nuit", "Les Voisins du dessus", "Opération Cobalt", "Un été à Collioure", "La Maison des marées"), names(all))
        assertEquals(listOf("2022", "2021", "2020", "2019", "2018", "2017"), all.filtered("", 2, valid).map { it.getString("year") })
        assertEquals("Course contre la nuit", all.filtered("", 4, valid).first().getString("name"))
        // "ETE" in capitals, without accents, finds a title written with a lowercase accented e.
        assertEquals(listOf("Un été à Collioure"), names(all.filtered("ETE", 0, valid)))
        // After the search and this one-folder load of category 10, a single batch is recorded.
        val folder = DeviceVodLibrary.load(context, "movie", JSONObject().put("action", "get_vod_streams").put("category_id", "10"), null, valid) { p, b, c -> BackendClient.request(p, b, c) }!!
        assertEquals(listOf("Course contre la nuit", "Opération Cobalt"), names(folder))
        assertEquals(1, batches().size)
    }

    @Test fun searchCriteriaMeetCastYearCreditsAndStamps() {
        // Films carry no cast in the provider's list: only 203's correction gives one.
        assertEquals(listOf("Les Voisins du dessus"), names(search(VodSearchCriteria(actor = "Girard Thomas"))))
        assertEquals(listOf("Brigade Nord"), names(search(VodSearchCriteria(actor = "girard"), "series")))
        val year = search(VodSearchCriteria(year = "2017"))
        assertEquals(listOf("La Maison des marées"), names(year))
        // Sorted again, the rows keep their criteria.
        assertEquals(listOf("La Maison des marées"), names(year.filtered("", 2, valid)))
        assertEquals(listOf("Opération Cobalt"), names(search(VodSearchCriteria(actor = "ines delorme", credits = listOf(VodSearchCredit("1", "operation cobalt", "2022"))))))
        // A stored fact counts only under the stamp of the row it was read from.
        val stamped = search(VodSearchCriteria(title = "phare")).single().getString("_catalog_stamp")
        // Id 201 counts for the actor only when its reference equals the row's _catalog_stamp; a
        // different stamp gives no row.
        assertEquals(listOf("Le Dernier Phare"), names(search(VodSearchCriteria(actor = "x", actorIds = setOf("201"), actorRefs = mapOf("201" to stamped)))))
        assertEquals(emptyList<String>(), names(search(VodSearchCriteria(actor = "x", actorIds = setOf("201"), actorRefs = mapOf("201" to "0000")))))
        // limit caps the number of rows returned.
        assertEquals(2, search(VodSearchCriteria(limit = 2)).size)
    }

    @Test fun appliesFolderAndParentalPolicy() {
        val rows = search(VodSearchCriteria())
        // Hiding folder 12 removes three titles; unhiding it brings them back for the next check.
        FolderPreferences.setHidden(context, account, "movie", "12", true)
        assertEquals(listOf("Course contre la nuit", "Les Voisins du dessus", "Opération Cobalt"), names(rows.filtered("", 0, valid)))
        FolderPreferences.setHidden(context, account, "movie", "12", false)
        ParentalControl.configure(context, account, "1234", setOf("movie"))
        // "movie" protected with the session closed withholds every row; opening the session for
        // the account shows all six.
        assertEquals(0, rows.filtered("", 0, valid).size)
        ParentalSession.open(account)
        assertEquals(6, rows.filtered("", 0, valid).size)
        ParentalSession.clear()
        // Writes the parental preferences directly: nothing in the protected set and only folder
        // 11 under folders_movie, leaving four titles.
        context.getSharedPreferences("parental_$account", Context.MODE_PRIVATE).edit()
            .putStringSet("protected", emptySet()).putStringSet("folders_movie", setOf("11")).commit()
        assertEquals(listOf("Le Dernier Phare", "Course contre la nuit", "Opération Cobalt", "La Maison des marées"), names(rows.filtered("", 0, valid)))
    }

    @Test fun revalidatesInBackgroundAndRefreshesNow() {
        search(VodSearchCriteria()).close()
        // refreshNow records a second batch.
        DeviceVodLibrary.refreshNow(context, "movie", null, valid)
        assertEquals(2, batches().size)
        // Twenty minutes later the stored rows still answer at once and a download runs behind them.
        SQLiteDatabase.openDatabase(context.getDatabasePath("vod-library-v1.db").path, null, 0).use { it.execSQL("UPDATE batches SET at=at-1200000") }
        val aged = batches()
        assertEquals(6, search(VodSearchCriteria()).size)
        // The background download gets twenty seconds instead of the default ten.
        TestApp.until(20) { batches().size == 3 }
        // The new batch must be stamped over 1 000 000 ms after the aged one; only a fresh time
        // can be, since the earlier batches were moved back 1 200 000 ms.
        assert(batches().last() > aged.last() + 1_000_000)
    }
}
