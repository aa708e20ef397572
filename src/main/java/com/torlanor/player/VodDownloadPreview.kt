/*
 * Builds a live, throttled preview of search matches while a catalogue download is written to a
 * spool file. Each received row re-reads the observer's criteria. When the criteria changed, the
 * whole spool is flushed and matched again; otherwise only the new row is tested. Matches keep
 * first-seen order, one per canonical group and at most MAX_ITEMS, and are sent at most every 500
 * ms. finish() sends the last state whatever the timing.
 */
package com.torlanor.player

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Provisional matches while VodCatalog spools a catalogue download. Without an observer nothing
 * is counted or sent.
 */
class VodDownloadPreview(
    private val context: Context,
    private val account: String,
    private val kind: String,
    private val observer: VodDownloadObserver?,
) {
    /**
     * Counts every row received while an observer exists, matching or not.
     */
    private var count = 0
    /**
     * Starts as null, so the first row always counts as a change and triggers a full scan of the
     * spool.
     */
    private var criteria: VodSearchCriteria? = null
    private var title = ""
    // Keyed by catalogue group, so variants of one title show once.
    private val matches = LinkedHashMap<String, JSONObject>()
    /**
     * System.nanoTime value of the last send; it is compared by difference only.
     */
    private var lastSent = 0L

    fun received(item: JSONObject, spool: File, flush: () -> Unit) {
        val observer = observer ?: return
        count++
        val current = observer.criteria()
        if (current != criteria) {
            // New criteria: the rows already spooled (this one included) are matched again.
            criteria = current
            title = VodFilters.normalize(current.title)
            matches.clear()
            // Without flushing first, rows still buffered, this one included, would be missing
            // from the file being read.
            flush()
            spool.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    if (matches.size >= MAX_ITEMS) break
                    // A line that fails to parse is skipped rather than ending the rescan.
                    runCatching { JSONObject(line) }.getOrNull()?.let { consider(it, current) }
                }
            }
        } else if (matches.size < MAX_ITEMS) {
            // Once the cap is reached new rows are ignored until a criteria change restarts the
            // matching from empty.
            consider(item, current)
        }
        val now = System.nanoTime()
        // At most one preview every 500 ms.
        if (now - lastSent >= 500_000_000L) {
            lastSent = now
            send(observer)
        }
    }

    fun finish() {
        send(observer ?: return)
    }

    private fun consider(item: JSONObject, current: VodSearchCriteria) {
        // The title test is a substring check on normalised names: the title "parrain" matches
        // "FR| Le Parrain (1972)", which normalises to "fr le parrain 1972".
        if (title.isNotBlank() && !VodFilters.normalize(item.optString("name")).contains(title)) return
        if (current.actor.isNotBlank() && !ActorNames.matches(ActorNames.display(item), current.actor)) return
        if (current.year.isNotBlank() && VodSearchKeys.year(item) != current.year) return
        if (!VodPresentation.allowed(context, account, kind, item)) return
        // putIfAbsent keeps the first variant seen of each group.
        matches.putIfAbsent(CatalogVariants.canonical(kind, item), item)
    }

    private fun send(observer: VodDownloadObserver) {
        // French grouping, so 1234 becomes "1 234", and the label reads "1 234 films reçus"; a
        // count of 0 or 1 takes the singular form.
        val number = String.format(Locale.FRANCE, "%,d", count)
        val label = when {
            kind == "series" && count > 1 -> "$number séries reçues"
            kind == "series" -> "$number série reçue"
            count > 1 -> "$number films reçus"
            else -> "$number film reçu"
        }
        // toList hands over a copy, so later matches do not change a preview already sent.
        observer.preview(VodDownloadProgress(label, matches.values.toList()))
    }

    private companion object {
        // Ten pages of the result list.
        const val MAX_ITEMS = 300
    }
}
