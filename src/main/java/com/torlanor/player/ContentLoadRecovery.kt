package com.torlanor.player

import android.os.Handler
import java.util.concurrent.CancellationException

/**
 * Bounded automatic retries: a few attempts with a growing delay. The retry runs only if
 * canRetry() still holds when its delay ends.
 */
class ContentLoadRecovery(
    private val handler: Handler,
    private val canRetry: () -> Boolean,
    private val retry: () -> Unit
) {
    private var attempts = 0
    private val task = Runnable { if (canRetry()) retry() }

    // A load starts: the scheduled retry is no longer needed, the attempt count stays.
    fun begin() { handler.removeCallbacks(task) }

    // Content arrived or the user moved on, so the next failure starts a fresh series.
    fun ready() { begin(); attempts = 0 }

    fun schedule(): Boolean {
        handler.removeCallbacks(task)
        if (attempts >= ATTEMPTS) return false
        // 2 s, 4 s, then 8 s.
        handler.postDelayed(task, 2_000L shl attempts)
        attempts++
        return true
    }

    // Refusals from the server and cancelled requests are final; other errors are retried.
    fun schedule(error: Throwable): Boolean {
        if (error is CancellationException) return false
        if (error is BackendError && error.status in setOf(400, 401, 403, 404, 499)) return false
        return schedule()
    }

    private companion object { const val ATTEMPTS = 3 }
}
