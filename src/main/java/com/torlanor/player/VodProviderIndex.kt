/*
 * Walks a paged review list from a Rows source and fetches provider details for each candidate the
 * parental filter allows. It keeps at most two fetches running on a two-thread pool and starts
 * them at least spacingMs apart. Each accepted result merges an optional correction with the
 * provider metadata, is stored through VodMetadata and the source, and is passed to emit with
 * running counts. Every step checks that the active flag, catalog scope and index revision
 * captured at the start still hold, and throws CancellationException if they don't. The finally
 * block cancels pending futures, disconnects connections and stops the pool.
 */
package com.torlanor.player

import android.content.Context
import com.torlanor.player.VodCatalog.Rows
import com.torlanor.player.VodCatalog.Rows.ReviewCandidate
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * read gets a candidate id and a callback that receives each connection it opens, so this class
 * can track and disconnect that connection.
 */
internal class VodProviderIndex(
    private val context: Context,
    private val kind: String,
    private val read: (String, (HttpURLConnection?) -> Unit) -> JSONObject,
    private val active: () -> Boolean,
    private val spacingMs: Long = 150L,
    private val correction: (String) -> JSONObject? = { Experience.correction(kind, it) },
) {
    // emit returning false stops the scan early. The return value is the last progress snapshot.
    fun scan(
        source: Rows,
        criteria: VodSearchCriteria,
        tick: () -> Unit = {},
        emit: (ReviewCandidate?, VodMetadata.Fact?, ProviderIndexProgress) -> Boolean,
    ): ProviderIndexProgress {
        val scope = CatalogCache.scope()
        val revision = VodMetadata.indexRevision(context)
        scopeCheck(scope, revision)
        // reviewed and missing start from the stored stats, so progress includes earlier runs,
        // while failed counts only this run.
        val stats = source.reviewStats(scope, revision, criteria)
        var reviewed = stats.reviewed
        var missing = stats.missing
        var failed = 0
        var lastWarning = ""
        fun snapshot() = ProviderIndexProgress(
            stats.total,
            reviewed,
            missing,
            failed,
            lastWarning,
        )
        fun finish(): ProviderIndexProgress {
            scopeCheck(scope, revision)
            // For example, with total 40, reviewed 35, no failures and no warning, the retry note
            // is added.
            if (reviewed < stats.total && lastWarning.isBlank() && failed == 0) {
                lastWarning = "Certaines fiches seront réessayées plus tard."
            }
            return snapshot()
        }
        // If the first report is refused, the scan returns before the pool is created.
        if (!emit(null, null, snapshot())) return snapshot()

        val executor = Executors.newFixedThreadPool(2) { r ->
            Thread(r, "provider-actor-index").apply { isDaemon = true }
        }
        val completion = ExecutorCompletionService<Pair<ReviewCandidate, VodMetadata.Fact>>(executor)
        // Maps each future to its candidate, so a failed fetch can still be recorded. Its size
        // also caps in-flight fetches at two.
        val pending = LinkedHashMap<Future<Pair<ReviewCandidate, VodMetadata.Fact>>, ReviewCandidate>()
        // Open connections, so the finally block can disconnect them.
        val openConnections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
        val visible = ArrayDeque<ReviewCandidate>()
        // after holds the position of the last loaded row, -1 before the first page. An empty page
        // sets exhausted so paging stops.
        var after = -1
        var exhausted = false
        var lastStartedAt = 0L
        // Failed fetches since the last result that was handed to emit.
        var consecutiveFailures = 0

        fun nextCandidate(): ReviewCandidate? {
            while (true) {
                scopeCheck(scope, revision)
                if (visible.isEmpty() && !exhausted) {
                    val page = source.reviewPage(scope, revision, after)
                    if (page.isEmpty()) exhausted = true else {
                        visible.addAll(page)
                        after = page.last().position
                    }
                }
                val candidate = visible.pollFirst() ?: return null
                // Candidates the current account may not see are skipped, and the loop takes the
                // next one.
                if (VodPresentation.allowed(context, ParentalSession.currentAccount(), kind, candidate.item)) {
                    return candidate
                }
            }
        }

        fun start(candidate: ReviewCandidate) {
            // With spacingMs 150 and the last start 60 ms ago, this sleeps 90 ms.
            val delay = spacingMs - (System.nanoTime() - lastStartedAt) / 1_000_000
            if (delay > 0) Thread.sleep(delay)
            scopeCheck(scope, revision)
            lastStartedAt = System.nanoTime()
            val future = completion.submit(Callable {
                val connection = AtomicReference<HttpURLConnection?>()
                // Keeps the task's current connection in openConnections and drops the one it
                // replaces. A connection opened after the scope has changed is disconnected at
                // once and cancels the task.
                val bind: (HttpURLConnection?) -> Unit = { value ->
                    connection.getAndSet(value)?.let(openConnections::remove)
                    if (value != null) {
                        openConnections.add(value)
                        if (!scopeValid(scope, revision)) {
                            value.disconnect()
                            throw CancellationException()
                        }
                    }
                }
                try {
                    val detail = VodTransferBudget.run(bind, { scopeValid(scope, revision) }, 8_000) { bound, activeTransfer ->
                        read(candidate.id, bound).also {
                            // A response that arrives after the transfer is no longer active is
                            // discarded by throwing.
                            if (!activeTransfer()) throw CancellationException()
                        }
                    }
                    scopeCheck(scope, revision)
                    val metadata = VodMetadata.fact(detail)
                    val correctionData = correction(candidate.id)
                    // Cast and year come from the correction first, then the provider fact, then
                    // the item itself; each later source is used only when the earlier one is
                    // blank.
                    val cast = correctionData?.let(ActorNames::display).orEmpty()
                        .ifBlank { metadata.cast }
                        .ifBlank { ActorNames.display(candidate.item) }
                    val year = correctionData?.let(VodSearchKeys::year).orEmpty()
                        .ifBlank { metadata.year }
                        .ifBlank { VodSearchKeys.year(candidate.item) }
                    candidate to VodMetadata.Fact(
                        cast,
                        year,
                        candidate.stamp,
                    )
                } finally {
                    // Whatever connection is still bound is released and disconnected, whether the
                    // fetch succeeded or threw.
                    connection.getAndSet(null)?.let { openConnections.remove(it); it.disconnect() }
                }
            })
            pending[future] = candidate
        }

        try {
            while (true) {
                scopeCheck(scope, revision)
                tick()
                // Refills to two running fetches and stops refilling when no candidate is left.
                while (pending.size < 2) start(nextCandidate() ?: break)
                if (pending.isEmpty()) return finish()
                // The 100 ms timeout lets the loop re-check the scope and call tick while it
                // waits.
                val future = completion.poll(100, TimeUnit.MILLISECONDS) ?: continue
                val candidate = pending.remove(future) ?: continue
                try {
                    val (completed, metadata) = future.get()
                    scopeCheck(scope, revision)
                    // The account may have changed during the fetch. A result that is no longer
                    // allowed is dropped without being counted.
                    if (!VodPresentation.allowed(context, ParentalSession.currentAccount(), kind, completed.item)) continue
                    VodMetadata.rememberProvider(context, scope, kind, completed.id, metadata) {
                        scopeValid(scope, revision)
                    }
                    source.rememberReview(scope, revision, completed, metadata) {
                        scopeValid(scope, revision)
                    }
                    // missing counts results that lack the actor or year the criteria ask for.
                    reviewed++
                    if (criteria.actor.isNotBlank() && metadata.cast.isBlank() ||
                        criteria.year.isNotBlank() && metadata.year.isBlank()
                    ) missing++
                    if (!emit(completed, metadata, snapshot())) return finish()
                    // The failure streak resets only after emit accepts a result.
                    consecutiveFailures = 0
                } catch (exception: ExecutionException) {
                    val cause = exception.cause ?: exception
                    // Cancellation, interruption and BackendError 401 or 499 are not counted as
                    // failures; rethrowing them ends the scan through finally.
                    if (cause is CancellationException ||
                        cause is InterruptedException ||
                        cause is BackendError && cause.status in setOf(401, 499)
                    ) throw cause
                    scopeCheck(scope, revision)
                    // A failed candidate is still recorded, with null metadata.
                    source.rememberReview(scope, revision, candidate, null) {
                        scopeValid(scope, revision)
                    }
                    failed++
                    consecutiveFailures++
                    if (cause is BackendError && cause.status == 429 || consecutiveFailures >= 3) {
                        // A 429 pauses the scan at once; other errors pause it on the third
                        // failure in a row. Two failures, then a success, then a failure leaves
                        // the streak at 1.
                        lastWarning = when {
                            cause is BackendError && cause.status == 429 ->
                                "Le serveur limite les demandes de fiches. Réessayez plus tard."
                            else -> "Le serveur ne répond pas aux fiches demandées. L’analyse est mise en pause."
                        }
                        // The return value is ignored because the scan ends here either way.
                        emit(null, null, snapshot())
                        return finish()
                    }
                    if (!emit(null, null, snapshot())) return finish()
                }
            }
        } finally {
            // Runs on every exit, including exceptions, so no fetch or connection outlives the
            // scan.
            pending.keys.forEach { it.cancel(true) }
            openConnections.forEach(HttpURLConnection::disconnect)
            executor.shutdownNow()
        }
    }
    private fun scopeValid(scope: String, revision: String) =
        active() && scope == CatalogCache.scope() && revision == VodMetadata.indexRevision(context)

    private fun scopeCheck(scope: String, revision: String) {
        // An interrupted thread is treated the same as a changed scope.
        if (Thread.currentThread().isInterrupted || !scopeValid(scope, revision)) {
            throw CancellationException()
        }
    }
}
