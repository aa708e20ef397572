/*
 * Builds the live-TV program guide for French and Belgian channels from JSON stream and category
 * lists, using Paris-time day boundaries throughout. Raw names pass through fold() to become
 * accent-free lowercase text. country() and canonical() then give each stream a country code and a
 * channel key. channels() drops filtered streams and groups the rest under "country:key", ordering
 * each group's variants with favorites and higher quality first. slots() and sport() turn EPG
 * events into deduplicated ProgramSlot values tagged with a sport label, and forDay() filters and
 * orders DailyProgram entries for one day.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object ProgramRules {
    /**
     * today(), bounds() and the "now" check in forDay() all resolve dates in this zone, so a day
     * always means a Paris calendar day.
     */
    val zone: ZoneId = ZoneId.of("Europe/Paris")
    /**
     * Shared across callers, so a concurrent map lets threads compile and reuse patterns without
     * extra locking.
     */
    private val patterns = ConcurrentHashMap<String, Regex>()
    /**
     * Checked in order by sport() and the first matching entry wins. Patterns are matched against
     * folded text, so they are written without accents, as in "athletisme".
     */
    private val disciplines = listOf<Pair<String, String>>(
        "Football" to "football|soccer|voetbal|ligue [12]|ligue des champions|champions league|europa league|premier league|bundesliga|serie a|liga|jupiler|pro league|coupe du monde|euro [0-9]{4}",
        "Rugby" to "rugby|top 14|pro d2|six nations|6 nations|champions cup|challenge cup",
        "Tennis" to "tennis|roland garros|wimbledon|atp|wta|davis cup",
        "Cyclisme" to "cyclisme|cycling|wielrennen|velo|tour de france|giro|vuelta|cyclo cross|paris roubaix",
        "Basket" to "basket|basketball|nba|wnba|euroleague|eurobasket",
        "Handball" to "handball|handbal",
        "Sports mécaniques" to "formule [12]|formula [12]|f1|f2|f3|motogp|moto gp|moto2|moto3|superbike|nascar|rallye|rally|endurance|le mans|automobilisme",
        "Combat" to "boxe|boxing|boksen|mma|ufc|judo|karate|kickboxing|wrestling|lutte",
        "Volley" to "volley|volleyball",
        "Autres sports" to "athletisme|athletics|natation|swimming|hockey|golf|snooker|biathlon|ski|escrime|gymnastique|gymnastics|equitation|sailing|voile|badminton|padel|baseball|softball|lacrosse|cricket|jeux olympiques|olympic|paralympic|triathlon|marathon|e sports|esport",
    )

    fun today(): LocalDate = LocalDate.now(zone)

    /**
     * Gives the range [local midnight, next midnight) in epoch seconds, so a daylight-saving day
     * spans 23 or 25 hours.
     */
    fun bounds(day: LocalDate): Pair<Long, Long> =
        day.atStartOfDay(zone).toEpochSecond() to day.plusDays(1).atStartOfDay(zone).toEpochSecond()

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * stripped, so "Télé" becomes "tele".
     */
    fun fold(raw: String): String = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace('’', '\'')

    // Whole-word match of an alternation pattern; compiled regexes are cached per pattern.
    private fun word(text: String, pattern: String): Boolean {
        val regex = patterns.getOrPut(pattern) {
            // A match must sit between string edges or non-alphanumeric characters, so "f1"
            // matches in "canal f1" but not in "tf1".
            Regex("(?:^|[^a-z0-9])(?:$pattern)(?=$|[^a-z0-9])")
        }
        return regex.containsMatchIn(text)
    }

    /**
     * Returns "FR", "BE", "OTHER", or "" when the country is unknown or ambiguous. Naming both
     * France and Belgium gives "", and Belgium wins over any other country.
     */
    fun country(raw: String): String {
        val text = fold(raw)
        val france = word(text, "france|francais|francaise")
        val belgium = word(text, "belgique|belgium|belgie|belgien|belge|vlaanderen|wallonie")
        if (france && belgium) return ""
        if (belgium) return "BE"
        val other = word(
            text,
            "suisse|switzerland|canada|maroc|morocco|algerie|tunisie|italia|italie|espagne|spain|portugal|germany|allemagne|deutschland|netherlands|nederland|pays bas|united kingdom|royaume uni|usa|united states|turquie|turkey",
        )
        // France together with any other country, such as "france suisse", is treated as ambiguous
        // and gives "".
        if (france) return if (other) "" else "FR"
        if (other) return "OTHER"
        // Looks for a leading tag such as "FR| TF1" or "BE2 - La Une". The trailing boundary keeps
        // "france..." from matching here.
        val prefix = Regex("^[^a-z0-9]*(fr|be|bel)(?:[0-9])?(?=[^a-z0-9]|$)").find(text)?.groupValues?.get(1)
        if (prefix != null) return if (prefix == "fr") "FR" else "BE"
        // The last resort compares the canonical channel name against known French and Belgian
        // channels.
        val channel = canonical(raw)
        if (channel in setOf("tf1", "france2", "france3", "france4", "france5", "franceo", "franceinfo", "france24", "tfx", "tf1seriesfilms", "m6", "w9", "6ter", "rmcdecouverte", "rmcstory", "lachainelequipe")) return "FR"
        if (channel in setOf("laune", "ladeux", "latrois", "tipik", "rtbflaune", "rtbftipik", "rtbflatrois", "rtltvi", "rtlclub", "plugrtl", "vrt1", "een", "vrtcanvas", "canvas", "vtm", "vtm2", "vtm3", "vtm4", "ketnet", "be1", "beseries", "becine")) return "BE"
        return ""
    }

    /**
     * Strips a leading country tag with its separator, quality markers and every non-alphanumeric
     * character, and spells "+" as "plus". For example, "FR | TF1 HD" becomes "tf1" and "Canal+
     * Sport" becomes "canalplussport".
     */
    fun canonical(raw: String): String = fold(raw)
        .replace(Regex("^[^a-z0-9]*(?:fr|be|bel)(?:[0-9])?\\s*[|:/_-]\\s*"), "")
        .replace(Regex("(?:fhd|uhd|hd|sd|hevc|h[ ._-]?26[45]|4k|8k|1080p|720p)(?=$|[^a-z0-9])"), " ")
        .replace("+", "plus")
        .replace(Regex("[^a-z0-9]"), "")
        .let {
            // Maps alternate spellings onto one key so their streams fall into the same group in
            // channels().
            when (it) {
                "rtbf1" -> "laune"
                "rtbf2" -> "tipik"
                "clubrtl" -> "rtlclub"
                else -> it
            }
        }

    /**
     * A favorite adds 1000, which is more than the largest quality score (50). A favorite HD
     * stream therefore scores 1030 and ranks above a non-favorite 4K stream at 50.
     */
    private fun quality(item: JSONObject, favorites: Set<String>): Int {
        val name = fold(item.optString("name"))
        val favorite = if ("live:${item.optString("stream_id")}" in favorites) 1_000 else 0
        return favorite + when {
            word(name, "4k|uhd|8k") -> 50
            name.contains("fhd") || name.contains("1080p") -> 40
            name.contains("hd") -> 30
            else -> 10
        }
    }

    /**
     * Reads the per-account JSON that maps category id to "FR", "BE" or "EXCLUDE". Missing or
     * unparseable data gives an empty object.
     */
    fun overrides(c: Context, account: String): JSONObject = runCatching {
        JSONObject(
            c.getSharedPreferences("program_groups_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
                .getString("countries", "{}") ?: "{}"
        )
    }.getOrDefault(JSONObject())

    /**
     * A blank value removes the entry, and values other than FR, BE or EXCLUDE leave the map
     * unchanged. The map is still written back in either case.
     */
    fun setCountry(c: Context, account: String, id: String, value: String) {
        val data = overrides(c, account)
        if (value.isBlank()) data.remove(id) else if (value in setOf("FR", "BE", "EXCLUDE")) data.put(id, value)
        c.getSharedPreferences("program_groups_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
            .edit().putString("countries", data.toString()).apply()
    }

    fun channels(
        c: Context,
        account: String,
        groups: List<JSONObject>,
        items: List<JSONObject>,
    ): List<ProgramChannel> {
        // Derives a country for each category id from its category name.
        val categoryCountries = groups.associate { it.optString("category_id") to country(it.optString("category_name")) }
        val overrides = overrides(c, account)
        val favorites = FavoriteLibrary.ids(c)
        val grouped = mutableMapOf<String, MutableList<JSONObject>>()
        items.forEach { stream ->
            val id = stream.optString("stream_id")
            val categories = ContentAccess.ids(stream)
            // Keeps only numeric ids and drops radio, blocked streams and streams in hidden or
            // EXCLUDE categories. A stream with no category is dropped if any live folder is
            // hidden.
            if (!id.matches(Regex("[0-9]+"))) return@forEach
            if (stream.optString("stream_type").contains("radio", true)) return@forEach
            if (ContentAccess.blocked(c, "live", stream)) return@forEach
            if (categories.any { FolderPreferences.isHidden(c, account, "live", it) || overrides.optString(it) == "EXCLUDE" }) return@forEach
            if (categories.isEmpty() && FolderPreferences.anyHidden(c, account, "live")) return@forEach
            // A user override on any of the stream's categories takes precedence over detection.
            val explicit = categories.map { overrides.optString(it) }.firstOrNull { it == "FR" || it == "BE" }
            // The category country is used only when exactly one distinct non-empty value exists.
            // Otherwise the stream name decides, and "OTHER" or "" then gets the stream dropped.
            val categoryCountry = categories.mapNotNull { categoryCountries[it] }.filter(String::isNotEmpty).distinct()
            val nameCountry = explicit ?: categoryCountry.singleOrNull() ?: country(stream.optString("name"))
            if (nameCountry !in listOf("FR", "BE")) return@forEach
            val title = canonical(stream.optString("name"))
            if (title.isBlank()) return@forEach
            val safe = LastChannelStore.safeItem(stream) ?: return@forEach
            // Canonical titles contain only a-z and 0-9, so splitting the key at the first ':'
            // recovers the country and title exactly.
            val key = "$nameCountry:$title"
            val bucket = grouped.getOrPut(key) { mutableListOf() }
            // Skips a stream whose stream_id matches one already stored in that bucket.
            if (bucket.any { it.optString("stream_id") == id }) return@forEach
            bucket += safe
        }
        // French channels come first, then channels are ordered by lowercase name, with the exact
        // name breaking ties.
        return grouped.map { (key, variants) ->
            ProgramChannel(key.substringBefore(':'), key.substringAfter(':'), variants.sortedByDescending { quality(it, favorites) })
        }.sortedWith(compareByDescending<ProgramChannel> { it.country == "FR" }.thenBy { it.name.lowercase(Locale.ROOT) }.thenBy { it.name })
    }

    /**
     * Uses a substring match, not word(), so any name containing "sport" counts.
     */
    fun sportChannel(name: String): Boolean = Regex("bein|eurosport|canal.*(?:sport|foot|f1|moto)|rmc.*sport|dazn|eleven|play.*sport|equidia|golf|automoto|sport|equipe")
        .containsMatchIn(fold(name))

    fun sport(title: String, category: String, channel: String): String {
        val text = fold("$title $category")
        // Magazine, recap and talk-show titles never get a sport label, even on sports channels.
        if (word(fold(title), "magazine|documentaire|documentary|journal|debrief|resume|highlights|best of|talk show|stade 2|telefoot|canal football club")) return ""
        disciplines.firstOrNull { (_, pattern) -> word(text, pattern) }?.let { return it.first }
        // When no discipline matches, a sports category or sports channel gives "Autres sports",
        // unless the title is blank or filler such as an advertisement.
        return if (word(fold(category), "sport|sports") || sportChannel(channel))
            title.takeIf { it.isNotBlank() && !word(fold(it), "programme|programmes|fin des programmes|interruption|teleshopping|publicite|coming soon") }?.let { "Autres sports" } ?: ""
        else ""
    }

    /**
     * Drops invalid events and keeps one slot per start time and folded title, with later
     * duplicates overwriting earlier ones. It returns at most the 1000 latest slots, sorted by
     * start.
     */
    fun slots(events: JSONArray, channel: String): List<ProgramSlot> {
        val unique = mutableMapOf<String, ProgramSlot>()
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            val start = event.optLong("start")
            val end = event.optLong("end")
            val title = event.optString("title").trim().take(600)
            if (start <= 0 || end <= start || end > 4_102_444_800L || title.isBlank()) continue
            // Without an id, the dedup key serves as one, for example "1700000000:news".
            val id = event.optString("id").take(150).ifBlank { "$start:${fold(title)}" }
            val category = listOf("category", "categories", "genre", "sport").joinToString(" ") { event.optString(it) }
            unique["$start:${fold(title)}"] = ProgramSlot(id, title, start, end, sport(title, category, channel))
        }
        return unique.values.sortedBy { it.start }.takeLast(1_000)
    }

    fun forDay(
        programs: List<DailyProgram>,
        day: LocalDate,
        country: String = "",
        sportsOnly: Boolean = false,
        query: String = "",
        wholeDay: Boolean = false,
        now: Long = Instant.now().epochSecond,
    ): List<DailyProgram> {
        val (start, end) = bounds(day)
        val needle = fold(query.trim())
        return programs.filter {
            // Overlap test: an event from 23:30 to 00:30 appears on both days. On today's date,
            // finished programs are hidden unless wholeDay is set.
            it.slot.start < end && it.slot.end > start &&
                (country.isEmpty() || it.country == country) &&
                (!sportsOnly || it.slot.sport.isNotEmpty()) &&
                (wholeDay || day != Instant.ofEpochSecond(now).atZone(zone).toLocalDate() || it.slot.end > now) &&
                (needle.isBlank() || fold("${it.slot.title} ${it.channel.optString("name")} ${it.slot.sport}").contains(needle))
        }.distinctBy { it.key }
            .sortedWith(compareBy<DailyProgram> { !wholeDay && it.slot.end <= now }.thenBy { it.slot.start }.thenBy { it.channel.optString("name").lowercase(Locale.ROOT) })
    }
}
