/*
 * Searches a video-on-demand catalog by title, actor and year, and merges matches into one result
 * map keyed by catalog group. run drives the whole search: it reads rows for the initial criteria,
 * may fetch filmography discovery data to build credits, and then reads again with them. When a
 * provider index is given, reviewed facts stream in through a callback while discovery runs on a
 * background thread. Snapshots go to the progress callback through a throttled emit, and
 * cancellation is checked between most steps.
 */
package com.torlanor.player

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * The search inputs are fixed per instance, and all mutable search state lives inside run. The
 * complete flag switches to a full scan, in which missing cast or year can be fetched per row
 * through metadata.
 */
internal class VodAdvancedSearch(
    private val context: Context,
    private val kind: String,
    title: String,
    actor: String,
    private val year: String,
    private val load: (VodSearchCriteria) -> VodCatalog.Rows,
    private val discover: () -> JSONObject,
    private val metadata: (String) -> JSONObject,
    private val active: () -> Boolean,
    private val complete: Boolean = false,
    private val providerIndex: VodProviderIndex? = null,
    private val closeDiscovery: () -> Unit = {}
) {
    // These are trimmed and normalized once, so the contains check against normalized item names
    // compares like with like.
    private val title = VodFilters.normalize(title.trim())
    private val actor = VodFilters.normalize(actor.trim())

    private fun check() {
        // Throws on thread interrupt or when active() turns false. Callers of run see cancellation
        // as this exception rather than as a partial result.
        if (Thread.currentThread().isInterrupted || !active()) throw CancellationException()
    }

    fun run(progress: (String, VodSearchResult) -> Unit): VodSearchResult {
        // Any other kind fails with IllegalArgumentException before any work starts.
        require(kind in setOf("movie", "series"))
        check()
        // Insertion order is kept, and a later item for an existing group replaces the value
        // without moving its position.
        val results = LinkedHashMap<String, JSONObject>()
        var scanned = 0
        var skipped = 0
        var failures = 0
        var truncated = false
        var missing = false
        var discoveryState = "none"
        var lastEmit = 0L
        var latestProviderProgress: ProviderIndexProgress? = null
        // Once provider progress exists, its counts take over: with total 200, reviewed 150 and
        // missing 5, unknown is 5 + 200 - 150 = 55. Without it, partial in complete mode means any
        // skipped or failed row. Otherwise it means data was missing and discovery is not ready.
        fun snapshot() = VodSearchResult(
            items = results.values.toList(),
            scanned = scanned,
            unknown = latestProviderProgress?.let { it.missing + it.total - it.reviewed } ?: skipped,
            failures = failures,
            capped = truncated,
            partial = latestProviderProgress?.let {
                it.reviewed < it.total || it.missing > 0
            } ?: if (complete) skipped > 0 || failures > 0 else missing && discoveryState != "ready",
            discoveryInProgress = latestProviderProgress?.let { it.reviewed < it.total } ?: missing,
            discovery = discoveryState,
            indexed = latestProviderProgress?.reviewed ?: 0,
            indexTotal = latestProviderProgress?.total ?: 0,
            serverMissing = latestProviderProgress?.missing ?: 0,
            indexPaused = latestProviderProgress?.paused ?: ""
        )
        // Sends at most one update per 350 ms unless forced. check only runs when an update is
        // actually sent, so throttled calls do not test for cancellation.
        fun emit(message: String, force: Boolean = false) {
            val now = System.nanoTime()
            if (force || now - lastEmit > 350_000_000) {
                lastEmit = now
                check()
                progress(message, snapshot())
            }
        }
        emit(
            if (complete) "Analyse complémentaire des fiches…" else "Recherche dans l’index local…",
            true
        )
        // These are filled only by applyDiscovery. The maps let read find a credit for a row by
        // TMDB id, or by a "title|year" key.
        val credits = ArrayList<VodSearchCredit>()
        val creditsById = HashMap<String, JSONObject>()
        val creditsByTitleYear = HashMap<String, JSONObject>()
        val facts = VodMetadata.facts(context, kind)
        // Actor and year refs are recomputed from the facts on every call, and their key sets
        // become the id filters of the criteria.
        fun criteriaForCredits(): VodSearchCriteria {
            val actorRefs = if (actor.isNotBlank()) facts.matchingRefs(actor = actor) else emptyMap()
            val yearRefs = if (year.isNotBlank()) facts.matchingRefs(year = year) else emptyMap()
            return VodSearchCriteria(
                title,
                actor,
                year,
                actorRefs.keys,
                yearRefs.keys,
                credits,
                actorRefs = actorRefs,
                yearRefs = yearRefs
            )
        }
        // Built before any discovery, so no discovery credits have been added yet. Its limit and
        // hasMissing test are reused by later reads.
        val initial = criteriaForCredits()

        // An explicit _catalog_group wins, and a blank one falls back to the canonical variant
        // key.
        fun group(item: JSONObject): String =
            item.optString("_catalog_group").ifBlank { CatalogVariants.canonical(kind, item) }

        // The rows are closed by use even when the loop stops early at the result cap.
        fun read(requested: VodSearchCriteria) {
            load(requested).use { rows ->
                check()
                // Sticky: once any read reports missing data, it stays true for the rest of the
                // search.
                missing = missing || rows.hasMissing(initial)
                if (complete) {
                    emit("Lecture des fiches demandée…", true)
                } else {
                    emit("Résultats du catalogue…", true)
                }
                rows.forEach { item ->
                    check()
                    scanned++
                    val id = VodPresentation.id(kind, item)
                    val fact = facts[id, VodSearchKeys.stamp(kind, item)]
                    // Cast and year come from the cached fact first, and fall back to what the
                    // item itself carries.
                    var cast = fact?.cast?.takeIf { it.isNotBlank() } ?: ActorNames.display(item)
                    var factYear = fact?.year?.takeIf { it.isNotBlank() }
                        ?: VodSearchKeys.year(item)
                    // The lookup tries tmdb, then tmdb_id, in creditsById. If there is no id or no
                    // hit, it falls back to a "normalized name|year" key, for example
                    // "matrix|1999".
                    val directCredit = item.optString("tmdb")
                        .ifBlank { item.optString("tmdb_id") }
                        .takeIf { it.isNotBlank() }?.let { creditsById[it] }
                        ?: factYear.takeIf { it.isNotBlank() }?.let { year ->
                            creditsByTitleYear[
                                "${VodSearchKeys.title(kind, item.optString("name"))}|$year"
                            ]
                        }
                    // A year from a matching credit overrides the fact or item year.
                    directCredit?.optString("year")?.takeIf { it.isNotBlank() }?.let {
                        factYear = it
                    }
                    // Only in complete mode without an index is a missing required field fetched
                    // per row from metadata.
                    if (complete && providerIndex == null &&
                        (
                            actor.isNotBlank() && cast.isBlank() && directCredit == null ||
                                (year.isNotBlank() && factYear.isBlank())
                            )
                    ) {
                        emit("Lecture des fiches · $scanned titres examinés")
                        try {
                            val completeFact = VodMetadata.fact(metadata(id))
                            check()
                            if (completeFact.cast.isNotBlank()) cast = completeFact.cast
                            if (completeFact.year.isNotBlank()) factYear = completeFact.year
                        } catch (error: Exception) {
                            // Cancellation and 401, 403 or 499 responses abort the whole search.
                            // Any other error counts as a failure and skips only this row.
                            if (error is CancellationException ||
                                (error is BackendError &&
                                    error.status in setOf(401, 403, 499))
                            ) throw error
                            failures++
                            return@forEach
                        }
                    }
                    // A row that still lacks data the filters need is counted as skipped, not
                    // treated as a non-match.
                    if ((actor.isNotBlank() && cast.isBlank() && directCredit == null) ||
                        (year.isNotBlank() && factYear.isBlank())
                    ) {
                        skipped++
                        return@forEach
                    }
                    // A blank cast still passes the actor filter when a discovery credit matched
                    // the row.
                    if (actor.isNotBlank() &&
                        if (cast.isBlank()) directCredit == null
                        else !ActorNames.matches(cast, actor)
                    ) return@forEach
                    // Years are compared as exact strings.
                    if (year.isNotBlank() && factYear != year) return@forEach
                    if (title.isNotBlank() &&
                        !VodFilters.normalize(item.optString("name")).contains(title)
                    ) return@forEach
                    results[group(item)] = item
                    emit("${results.size} résultats")
                    // At 1000 results, return@use leaves the whole read and marks the result
                    // capped.
                    if (results.size >= 1000) {
                        truncated = true
                        return@use
                    }
                }
                // Outside complete mode, reaching the criteria limit means the loader may have
                // held back further rows.
                if (!complete && rows.size >= initial.limit) truncated = true
            }
        }

        // Returns an empty object when no actor is given. Failures other than cancellation or auth
        // become an "unavailable" marker.
        fun discoveryData(): JSONObject =
            if (actor.isBlank()) JSONObject()
            else try {
                check()
                discover().also { check() }
            } catch (error: Exception) {
                if (error is CancellationException ||
                    (error is BackendError && error.status in setOf(401, 403, 499))
                ) throw error
                // Any other discovery failure is reported as unavailable.
                JSONObject().put("unavailable", true)
            }

        fun applyDiscovery(data: JSONObject) {
            if (actor.isNotBlank()) {
                // The state is decided in order: unavailable, then not configured, then ambiguous,
                // then ready. With a blank actor it stays "none".
                discoveryState = when {
                    data.optBoolean("unavailable") -> "unavailable"
                    !data.optBoolean("configured") -> "disabled"
                    data.optBoolean("ambiguous") -> "ambiguous"
                    else -> "ready"
                }
            }
            if (discoveryState == "ready") {
                val apiMatches = data.optJSONArray("matches")
                // At most 1000 matches are considered.
                val apiCount = minOf(apiMatches?.length() ?: 0, 1_000)
                for (matchIndex in 0 until apiCount) {
                    check()
                    val match = apiMatches?.optJSONObject(matchIndex) ?: continue
                    val apiYear = match.optString("year")
                    if (year.isNotBlank() && apiYear != year) continue
                    val tmdbId = match.optString("tmdb_id")
                    // Empty or non-numeric ids are dropped, so creditsById only holds digit keys.
                    if (!tmdbId.matches(Regex("[0-9]+"))) continue
                    creditsById[tmdbId] = match
                    // Both the title and the original title become credits, so one match can add
                    // two entries.
                    listOf("title", "original_title").forEach { titleKey ->
                        val creditTitle = VodSearchKeys.title(kind, match.optString(titleKey))
                        if (creditTitle.isNotBlank()) {
                            credits += VodSearchCredit(tmdbId, creditTitle, apiYear)
                            if (apiYear.isNotBlank()) {
                                creditsByTitleYear["$creditTitle|$apiYear"] = match
                            }
                        }
                    }
                }
            }
        }

        // Complete mode without an index runs discovery first, then reads every title match with
        // an effectively unlimited limit.
        if (complete && providerIndex == null) {
            emit("Filmographie complémentaire · résultats locaux disponibles", true)
            applyDiscovery(discoveryData())
            read(VodSearchCriteria(title = title, limit = 1_000_000))
        } else {
            read(initial)
            // Discovery only runs when an actor was asked for and some rows lacked data.
            val discoveryWorth = actor.isNotBlank() && missing
            if (discoveryWorth && providerIndex == null) {
                emit("Filmographie complémentaire · résultats locaux disponibles", true)
                applyDiscovery(discoveryData())
                if (credits.isNotEmpty()) read(criteriaForCredits())
            }
        }

        if (providerIndex != null && (actor.isNotBlank() || complete)) {
            emit("Préparation des fiches du serveur · résultats déjà disponibles", true)
            val providerRows = load(VodSearchCriteria(title = title, limit = 1_000_000))
            // A daemon thread so a stuck lookup cannot keep the process alive.
            val discovery = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "actor-filmography").apply { isDaemon = true }
            }
            // Stays null until a lookup is submitted, which the callbacks can do later.
            var discoveryFuture: Future<JSONObject>? = null
            // Ensures the discovery result is applied only once.
            var discoveryApplied = false
            // Applies a finished discovery result exactly once, then rereads with the new credits.
            // ExecutionException is unwrapped so cancellation and auth errors propagate as
            // themselves.
            fun drain() {
                val pending = discoveryFuture ?: return
                if (!discoveryApplied && pending.isDone) {
                    check()
                    val data = try {
                        pending.get()
                    } catch (execution: ExecutionException) {
                        throw execution.cause ?: execution
                    }
                    applyDiscovery(data)
                    discoveryApplied = true
                    if (credits.isNotEmpty()) read(criteriaForCredits())
                }
            }
            // The lookup is submitted only on the first callback, while latestProviderProgress is
            // still null. The callback returns false once the results are capped.
            val onReviewed = { candidate: VodCatalog.Rows.ReviewCandidate?,
                               fact: VodMetadata.Fact?,
                               progress: ProviderIndexProgress ->
                check()
                if (
                    latestProviderProgress == null &&
                    !truncated &&
                    actor.isNotBlank() &&
                    missing &&
                    (progress.reviewed < progress.total || progress.missing > 0)
                ) {
                    // Start the filmography lookup in the background while
                    // the provider scan continues.
                    discoveryFuture = discovery.submit(Callable { discoveryData() })
                }
                latestProviderProgress = progress
                if (candidate != null && fact != null) {
                    val item = candidate.item
                    // Items the current parental account may not see are left untouched in the
                    // results.
                    if (VodPresentation.allowed(
                            context, ParentalSession.currentAccount(), kind, item
                        )
                    ) {
                        // A rejected fact removes any entry for that group added by an earlier
                        // local read.
                        val accepted =
                            (actor.isBlank() || ActorNames.matches(fact.cast, actor)) &&
                                (year.isBlank() || fact.year == year)
                        if (!accepted) {
                            results.remove(group(item))
                        } else {
                            item.put("cast", fact.cast)
                            if (fact.year.isNotBlank()) item.put("year", fact.year)
                            results[group(item)] = item
                        }
                    }
                }
                if (results.size >= 1_000) truncated = true
                emit(
                    message = "Fiches du serveur · ${progress.reviewed}/${progress.total}",
                    force = candidate != null && results.size <= 1
                )
                !truncated
            }
            try {
                // drain is passed in so that discovery results can be applied while the scan is
                // still running.
                val providerResult = providerIndex.scan(
                    providerRows,
                    initial,
                    { drain() },
                    onReviewed
                )
                // The final scan result replaces the last progress, and its failures add to the
                // local count.
                latestProviderProgress = providerResult
                failures += providerResult.failures
                if (providerResult.missing > 0 && discoveryFuture != null && !discoveryApplied) {
                    // Wait briefly for the filmography lookup to finish.
                    val deadline = System.nanoTime() + 9_000_000_000L
                    while (
                        discoveryFuture?.isDone == false &&
                        System.nanoTime() < deadline
                    ) {
                        check()
                        emit("Filmographie complémentaire · fiches serveur conservées")
                        Thread.sleep(50L)
                    }
                }
                // If the lookup is still unfinished after the wait, drain applies nothing.
                drain()
            } finally {
                // Cleanup runs even on cancellation: the lookup is cancelled, the thread is
                // stopped and the provider rows are closed.
                closeDiscovery()
                discoveryFuture?.cancel(true)
                discovery.shutdownNow()
                providerRows.close()
            }
            // A last read uses whatever credits discovery produced, which may be none.
            read(criteriaForCredits())
            check()
            return snapshot().also { progress("Recherche terminée", it) }
        }

        // This is the path taken when there is no provider index, or the index is present but
        // neither an actor nor complete mode was requested.
        check()
        return snapshot().also { progress("Recherche terminée", it) }
    }
}
