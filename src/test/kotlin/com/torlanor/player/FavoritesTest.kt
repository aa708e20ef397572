/*
 * Checks the per-account favorites store in FavoriteLibrary. A set stored under the shared
 * "favorites" preference appears as account a's ids but not as b's. Rows come back only once their
 * records are remembered. Toggling adds or removes both the id and the row, and rows respect
 * hidden folders and the parental lock. Favorites also export as sync records keyed kind:id, which
 * are replayed into another account. Each test starts with ParentalSession on account a and
 * cleared, so every test begins with the lock shut.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private lateinit var c: Context
    private val film = JSONObject("""{"stream_id":201,"name":"Le Dernier Phare","category_ids":[12],"container_extension":"mkv"}""")
    private val sport = JSONObject("""{"stream_id":105,"name":"FR| Sport Direct HD","category_ids":[2],"tv_archive":1,"tv_archive_duration":2}""")
    private val m6 = JSONObject("""{"stream_id":104,"name":"FR| M6 HD","category_ids":[1],"tv_archive":0,"tv_archive_duration":0}""")

    @Before fun setUp() {
        c = RuntimeEnvironment.getApplication()
        // Both steps matter: the session account decides whose lock is checked, and clear makes
        // later row lookups see the lock as shut until open is called.
        ParentalSession.account = "a"; ParentalSession.clear()
    }

    /**
     * Names of the rows FavoriteLibrary returns for one kind and account, in the order it returns
     * them.
     */
    private fun names(kind: String, account: String = "a") = FavoriteLibrary.rows(c, account, kind).map { it.getString("name") }

    @Test fun perAccountWithLegacyMigrationAndToggle() {
        c.getSharedPreferences("torlanor", Context.MODE_PRIVATE).edit().putStringSet("favorites", setOf("movie:201")).commit()
        assertEquals(setOf("movie:201"), FavoriteLibrary.ids(c, "a"))
        assertTrue(FavoriteLibrary.ids(c, "b").isEmpty())
        // missing gives the bare ids, without the kind prefix, of favorites that have no stored
        // record yet: the id is known, but no row exists until remember supplies the item JSON.
        assertEquals(setOf("201"), FavoriteLibrary.missing(c, "a", "movie"))
        FavoriteLibrary.remember(c, "a", "movie", listOf(film))
        assertTrue(FavoriteLibrary.missing(c, "a", "movie").isEmpty())
        assertEquals(listOf("Le Dernier Phare"), names("movie"))
        // toggle returns the new state: false here, because the film was already a favorite, and
        // the removal drops both the row and the id.
        assertFalse(FavoriteLibrary.toggle(c, "a", "movie", film))
        assertTrue(names("movie").isEmpty() && FavoriteLibrary.ids(c, "a").isEmpty())
        // Account b has its own set: the same film toggles on there while a stays empty.
        assertTrue(FavoriteLibrary.toggle(c, "b", "movie", film))
        assertEquals(listOf("Le Dernier Phare"), names("movie", "b"))
    }

    @Test fun rowsUnderFolderAndParentalRules() {
        FavoriteLibrary.toggle(c, "a", "live", sport); FavoriteLibrary.toggle(c, "a", "replay", m6)
        // The live rows hold both channels. Replay keeps only the one with tv_archive 1, even
        // though the channel with tv_archive 0 is the one that was toggled as replay.
        assertEquals(setOf("FR| Sport Direct HD", "FR| M6 HD"), names("live").toSet())
        assertEquals(listOf("FR| Sport Direct HD"), names("replay"))
        // Hiding folder 2, the sport channel's category, removes it from the live rows. The folder
        // is shown again before the lock is set, so that only the lock is tested next.
        FolderPreferences.setHidden(c, "a", "live", "2", true)
        assertEquals(listOf("FR| M6 HD"), names("live"))
        FolderPreferences.setHidden(c, "a", "live", "2", false)
        // Protecting the live kind with a PIN empties the live rows until the session for account
        // a is opened.
        ParentalControl.configure(c, "a", "2468", setOf("live"))
        assertTrue(names("live").isEmpty())
        ParentalSession.open("a")
        assertEquals(2, names("live").size)
    }

    @Test fun syncRecordsAndApplySync() {
        FavoriteLibrary.toggle(c, "a", "live", sport); FavoriteLibrary.toggle(c, "a", "movie", film)
        // syncRecords returns one JSONObject keyed kind:id. The film's container_extension comes
        // out under the name extension.
        val records = FavoriteLibrary.syncRecords(c, "a")
        assertEquals(setOf("live:105", "movie:201"), records.keys().asSequence().toSet())
        assertEquals("mkv", records.getJSONObject("movie:201").getString("extension"))
        ParentalSession.account = "b"
        // Each record is applied to account b under its own key.
        records.keys().forEach { FavoriteLibrary.applySync(c, "b", it, records.getJSONObject(it)) }
        // The replay row in b shows that tv_archive survived the record, and the category id 12
        // comes back as a string.
        assertEquals(listOf("FR| Sport Direct HD"), names("replay", "b"))
        assertEquals("12", FavoriteLibrary.rows(c, "b", "movie").single().getJSONArray("category_ids").getString(0))
        // A null record removes that favorite from b and leaves the other one.
        FavoriteLibrary.applySync(c, "b", "live:105", null)
        assertEquals(setOf("movie:201"), FavoriteLibrary.ids(c, "b"))
        assertTrue(names("live", "b").isEmpty())
    }
}
