/*
 * Tests ProgramRules: the sport of a program, a channel's country and canonical name, grouping
 * streams into channels under folder settings, turning guide events into slots, and filtering
 * slots by day. It also covers the per-account ProgramGuideCache. Times are built in
 * ProgramRules.zone, so they line up with the day bounds forDay uses. ParentalSession is reset to
 * account a before each test.
 */
package com.torlanor.player

import java.time.LocalDate
import java.time.LocalDateTime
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
class ProgramRulesTest {
    private val c get() = RuntimeEnvironment.getApplication()
    /**
     * Epoch seconds of a local date-time taken in the guide's zone.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(ProgramRules.zone).toEpochSecond()
    /**
     * Builds a stream whose category_ids are the given folder ids.
     */
    private fun stream(id: Int, name: String, vararg folders: String) =
        JSONObject().put("stream_id", id).put("name", name).put("category_ids", JSONArray(folders.toList()))

    @Before fun reset() { ParentalSession.account = "a"; ParentalSession.clear() }

    @Test fun sportAndCountryRules() {
        // sport takes a title, a category and a channel name. The cases below show a named sport,
        // a competition mapped to its sport, a sport magazine giving nothing, a bare title on a
        // sports channel giving the catch-all, and an end-of-programs filler giving nothing.
        assertEquals("Football", ProgramRules.sport("Football : Ligue des champions - Lyon / Porto", "", "FR| TF1 HD"))
        assertEquals("Rugby", ProgramRules.sport("Champions Cup : Toulouse / Leinster", "", ""))
        assertEquals("", ProgramRules.sport("Magazine : Les Coulisses du sport", "Sport", "FR| Sport Direct HD"))
        assertEquals("Autres sports", ProgramRules.sport("Finale", "", "Eurosport 1"))
        assertEquals("", ProgramRules.sport("Fin des programmes", "Sports", ""))
        // country reads prefixes such as FR| and known channel names. A name that points to two
        // countries gives an empty string, and an unplaced one gives OTHER.
        assertEquals(listOf("FR", "BE", "BE", "FR", "", "OTHER"), listOf("FR| TF1 HD", "BE| La Une HD", "RTBF 1", "France 2",
            "France Belgique", "Rai Italia").map(ProgramRules::country))
        // canonical drops the country prefix and quality tags, lowercases, removes spaces and
        // spells out a + sign.
        assertEquals(listOf("tf1", "canalplus", "laune"), listOf("FR| TF1 FHD", "Canal+ HD", "BE: RTBF 1").map(ProgramRules::canonical))
    }

    @Test fun channelsGroupedByCountryAndName() {
        val groups = listOf(JSONObject().put("category_id", "1").put("category_name", "FR| Généralistes"),
            JSONObject().put("category_id", "4").put("category_name", "BE| Chaînes"))
        // Folder 5 is hidden, so the sport stream in it is left out.
        FolderPreferences.setHidden(c, "a", "live", "5", true)
        val items = listOf(stream(101, "TF1 HD", "1"), stream(102, "FR| TF1 FHD", "1"), stream(107, "La Une HD", "4"),
            stream(108, "TF1", "4"), stream(105, "FR| Sport Direct", "5"), stream(109, "FR| Radio", "1").put("stream_type", "radio_streams"),
            stream(110, "Rai Uno", "1", "4"), stream(111, "Sans groupe FR|"))
        val channels = ProgramRules.channels(c, "a", groups, items)
        // The two folder-1 streams with the same canonical name merge into one FR channel. Folder
        // 4 gives two BE channels, taking the country from the folder name. The radio stream, the
        // stream with no folder and the two-folder stream that the country rules do not place are
        // all dropped.
        assertEquals(listOf("FR:tf1", "BE:laune", "BE:tf1"), channels.map { "${it.country}:${it.name}" })
        // Within the merged channel, stream 102 comes before 101 among the variants.
        assertEquals(listOf("102", "101"), channels[0].variants.map { it.optString("stream_id") })
        // A folder set aside, and the country of a folder imposed.
        ProgramRules.setCountry(c, "a", "4", "EXCLUDE")
        ProgramRules.setCountry(c, "a", "1", "BE")
        // With folder 4 excluded and folder 1 forced to BE, only folder 1's merged channel
        // remains, now under BE.
        assertEquals(listOf("BE:tf1"), ProgramRules.channels(c, "a", groups, items).map { "${it.country}:${it.name}" })
    }

    @Test fun dayFilterAndSlots() {
        val events = JSONArray()
            .put(JSONObject().put("id", "a").put("title", "Nuit blanche").put("start", at("2026-03-09T23:30")).put("end", at("2026-03-10T00:30")))
            .put(JSONObject().put("id", "b").put("title", "Football : Lens / Lille").put("start", at("2026-03-10T21:00")).put("end", at("2026-03-10T23:00")))
            .put(JSONObject().put("id", "b2").put("title", "Football : LENS / Lille ").put("start", at("2026-03-10T21:00")).put("end", at("2026-03-10T23:00")))
            .put(JSONObject().put("id", "c").put("title", "Le matin").put("start", at("2026-03-11T00:10")).put("end", at("2026-03-11T01:00")))
            .put(JSONObject().put("id", "d").put("title", " ").put("start", at("2026-03-10T12:00")).put("end", at("2026-03-10T13:00")))
            .put(JSONObject().put("id", "e").put("title", "À l'envers").put("start", at("2026-03-10T13:00")).put("end", at("2026-03-10T12:00")))
        val slots = ProgramRules.slots(events, "Chaîne")
        // a crosses midnight and is kept. b and b2 share times and a title that differs only in
        // case and spacing, so a single slot remains, b2, with sport Football. d has a blank title
        // and e ends before it starts, so both are dropped.
        assertEquals(listOf("a:", "b2:Football", "c:"), slots.map { "${it.id}:${it.sport}" })
        val programs = slots.map { DailyProgram(stream(101, if (it.id == "c") "La Une" else "TF1", "1"), if (it.id == "c") "BE" else "FR", it) }
        val day = LocalDate.of(2026, 3, 10)
        fun ids(list: List<DailyProgram>) = list.map { it.slot.id }
        // forDay keeps slots that overlap the day, so a, from the night before, counts. With now
        // two days later, both a and b2 are listed.
        assertEquals(listOf("a", "b2"), ids(ProgramRules.forDay(programs, day, now = at("2026-03-12T08:00"))))
        // With now at 01:00 on that day, a has already ended and is dropped unless wholeDay is
        // set.
        assertEquals(listOf("b2"), ids(ProgramRules.forDay(programs, day, now = at("2026-03-10T01:00"))))
        assertEquals(listOf("a", "b2"), ids(ProgramRules.forDay(programs, day, wholeDay = true, now = at("2026-03-10T01:00"))))
        // sportsOnly keeps only slots with a sport, and now 0 leaves every slot still to come.
        assertEquals(listOf("b2"), ids(ProgramRules.forDay(programs, day, sportsOnly = true, now = 0)))
        // The query matches the title regardless of case.
        assertEquals(listOf("a"), ids(ProgramRules.forDay(programs, day, query = "NUIT", now = 0)))
        // The country filter uses DailyProgram's country, and c belongs to the following day.
        assertEquals(listOf("c"), ids(ProgramRules.forDay(programs, day.plusDays(1), country = "BE", now = 0)))
        // The day the clocks go forward lasts 23 hours.
        ProgramRules.bounds(LocalDate.of(2026, 3, 29)).let { assertEquals(23 * 3600L, it.second - it.first) }
    }

    @Test fun guideCacheKeepsTheNewestFreshGuide() {
        // Each cache instance is tied to one account name.
        val cache = ProgramGuideCache(c.cacheDir, "a")
        val now = System.currentTimeMillis()
        val slot = ProgramSlot("1", "Journal", 1_000, 2_000, "")
        // The second slot runs from 1000 to 1000, so it has zero length.
        cache.put("tf1", ProgramGuide("101", listOf(slot, slot.copy(id = "2", end = 1_000)), now))
        // An older guide, stamped now - 1, does not replace the newer one under the same key.
        cache.put("tf1", ProgramGuide("102", emptyList(), now - 1))
        // get returns the newest guide without the zero-length slot.
        assertEquals(ProgramGuide("101", listOf(slot), now), cache.get("tf1"))
        // Account b sees nothing that account a stored.
        assertNull(ProgramGuideCache(c.cacheDir, "b").get("tf1"))
        // A guide stamped 86400001 ms ago, just over one day, is stale, so get returns null.
        cache.put("m6", ProgramGuide("104", listOf(slot), now - 86_400_001L))
        assertNull(cache.get("m6"))
    }
}
