package com.torlanor.player

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object VodTransferBudget {
    /**
     * A full catalogue download from a large provider takes minutes: 10 minutes = 600,000 ms.
     */
    const val DEFAULT_BUDGET_MS = 10 * 60_000L

    // One daemon thread watches every running transfer.
    private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "vod-transfer-budget").apply { isDaemon = true }
    }

    /**
     * Runs block with `track`, which records the transfer's current connection and hands it on to
     * `connection`, and `active`, true while valid() holds and the budget is not spent. The
     * watchdog disconnects the tracked connection once either fails; the cut transfer then ends
     * with CancellationException when valid() failed, or BackendError 504 when the budget ran out.
     */
    fun <T> run(
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        budgetMs: Long = DEFAULT_BUDGET_MS,
        block: (track: (HttpURLConnection?) -> Unit, active: () -> Boolean) -> T,
    ): T {
        val deadline = System.nanoTime() + budgetMs * 1_000_000L
        val current = AtomicReference<HttpURLConnection?>()
        val cut = AtomicBoolean(false)
        fun active(): Boolean = !cut.get() && System.nanoTime() < deadline && valid()
        fun expired() = System.nanoTime() >= deadline && runCatching(valid).getOrDefault(false)
        fun stopped(): Exception = if (expired()) BackendError(504, "Délai de transfert dépassé. Réessayez.") else CancellationException()
        fun cutNow() {
            if (cut.compareAndSet(false, true)) current.get()?.let { runCatching { it.disconnect() } }
        }
        val track: (HttpURLConnection?) -> Unit = { value ->
            current.set(value)
            connection?.invoke(value)
            if (value != null && !active()) {
                cutNow()
                value.disconnect()
                throw stopped()
            }
        }
        val watch = watchdog.scheduleWithFixedDelay({
            if (!cut.get() && (System.nanoTime() >= deadline || !runCatching(valid).getOrDefault(false))) cutNow()
        }, 100L, 100L, TimeUnit.MILLISECONDS)
        try {
            return block(track, ::active)
        } catch (error: Exception) {
            // A read broken by the cut surfaces as an I/O error; it is reported as the cut's cause.
            if (cut.get() && error !is CancellationException && error !is BackendError) {
                throw stopped().apply { initCause(error) }
            }
            throw error
        } finally {
            watch.cancel(false)
            current.set(null)
        }
    }
}
