/*
 * Fetches movie or series catalogs from the backend and passes them to VodCatalog, either on
 * demand through refreshNow, search and load, or as a throttled background revalidation. Each
 * entry point builds a JSON request and runs VodCatalog inside VodTransferBudget.run, which
 * supplies a tracked connection callback and an active check. VodCatalog then calls back into
 * fetch to read the response. revalidate shares the refreshes map under a lock and queues its work
 * on a two-thread daemon pool.
 */
package com.torlanor.player

import android.content.Context
import java.io.Reader
import java.io.StringReader
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal object DeviceVodLibrary {
    /**
     * Maps "scope|kind|category_id" to the millisecond time of the last queued background refresh;
     * it is read and written only inside synchronized(refreshes).
     */
    private val refreshes = ConcurrentHashMap<String, Long>()
    /**
     * Daemon threads, so a queued refresh never keeps the process alive.
     */
    private val worker: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "vod-library-refresh").apply { isDaemon = true }
    }

    internal fun refreshNow(
        context: Context,
        kind: String,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String =
            { path, body, connect -> BackendClient.request(path, body, connect) }
    ) {
        // Only kind "movie" selects get_vod_streams; every other value, including an unknown one,
        // selects get_series.
        val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
        // The returned rows are closed at once, so this runs only for the forced load's effects.
        // The request copy carries _refresh while VodCatalog sees body without it.
        VodTransferBudget.run(connection, valid) { track, active ->
            VodCatalog.load(context, kind, body, true, active) { consume ->
                fetch(JSONObject(body.toString()).put("_refresh", true), track, request, consume)
            }.close()
        }
    }

    fun search(
        context: Context,
        kind: String,
        criteria: VodSearchCriteria,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String
    ): VodCatalog.Rows = search(context, kind, criteria, connection, valid, null, request)

    fun search(
        context: Context,
        kind: String,
        criteria: VodSearchCriteria,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        observer: VodDownloadObserver?,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String
    ): VodCatalog.Rows {
        val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
        // Search never forces a load, but it hands VodCatalog a callback that can queue a
        // background revalidation for the same kind and body.
        return VodTransferBudget.run(connection, valid) { track, active ->
            VodCatalog.search(
                context,
                kind,
                body,
                false,
                active,
                criteria,
                observer,
                { revalidate(context.applicationContext, kind, body, request) }
            ) { consume ->
                fetch(body, track, request, consume)
            }
        }
    }

    fun load(
        context: Context,
        kind: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String
    ): VodCatalog.Rows? = load(context, kind, body, connection, valid, null, request)

    fun load(
        context: Context,
        kind: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        observer: VodDownloadObserver?,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String
    ): VodCatalog.Rows? {
        // Works on copies so the caller's body is left untouched. For example,
        // {"action":"get_series","category_id":"7","_refresh":true,"_local_search":"war"} yields
        // backendQuery {"action":"get_series","category_id":"7"}, force true and localSearch
        // "war".
        val query = JSONObject(body.toString())
        val localSearch = query.optString("_local_search")
        query.remove("_local_search")
        val backendQuery = JSONObject(query.toString())
        val force = backendQuery.optBoolean("_refresh")
        backendQuery.remove("_refresh")
        return VodTransferBudget.run(connection, valid) { track, active ->
            VodCatalog.load(
                context,
                kind,
                backendQuery,
                force,
                active,
                localSearch,
                observer,
                { revalidate(context.applicationContext, kind, backendQuery, request) }
            ) { consume ->
                // A forced load keeps the refresh flag in the request sent to the backend.
                fetch(if (force) query else backendQuery, track, request, consume)
            }
        }
    }

    private fun fetch(
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String,
        consume: (Reader) -> Unit
    ) {
        // With a direct session the response is streamed into consume; otherwise the whole reply
        // from /api/catalog is read as a string first.
        if (BackendClient.hasDirectSession()) {
            BackendClient.streamVod(body, connection, consume)
        } else {
            StringReader(request("/api/catalog", body, connection)).use(consume)
        }
    }

    private fun revalidate(
        context: Context,
        kind: String,
        body: JSONObject,
        request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String
    ) {
        val scope = CatalogCache.scope()
        val token = BackendClient.token
        // A missing category_id gives an empty segment, so all uncategorized requests of a kind
        // share one key.
        val categoryScope = "$scope|$kind|${body.optString("category_id")}"
        val now = System.currentTimeMillis()
        synchronized(refreshes) {
            val last = refreshes[categoryScope] ?: 0L
            // 15 * 60 * 1000 = 900000 ms. The time is stored before the work runs, so a failed
            // refresh still blocks retries for this window.
            if (now - last < 15 * 60 * 1_000) return
            // Pruning starts only above 128 keys and drops entries older than seven days
            // (604800000 ms, which still fits in an Int).
            if (refreshes.size > 128) {
                refreshes.entries.removeAll { now - it.value > 7 * 24 * 60 * 60 * 1_000 }
            }
            refreshes[categoryScope] = now
        }
        // scope and token are captured before queueing, so a refresh started under an old session
        // or scope stops counting as valid.
        worker.execute {
            // The refresh stays valid only while the catalog scope and session token are unchanged.
            fun valid(): Boolean = scope == CatalogCache.scope() && token == BackendClient.token

            try {
                // No caller waits here, so no connection callback is passed.
                VodTransferBudget.run(null, ::valid) { track, active ->
                    VodCatalog.load(context, kind, body, true, active) { consume ->
                        fetch(JSONObject(body.toString()).put("_refresh", true), track, request, consume)
                    }.close()
                }
            } catch (_: Exception) {
                // Background refresh failures are ignored.
            }
        }
    }
}
