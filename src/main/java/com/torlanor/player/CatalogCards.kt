/*
 * Builds the catalog cards for live channels, replays, movies and series, and fills them in lazily
 * with guide data or metadata fetched through the supplied api function. A tick on the main thread
 * runs every 600 ms and walks the retained card records. For each card on screen it loads channel
 * logos, then either renders a fresh cached entry or queues a request on a small bounded pool.
 * Each request posts its result back to the main thread, where it is cached with a timestamp and
 * rendered into every card with the same key. A generation counter, bumped by reset, makes results
 * that arrive after a reset drop silently. Images use their own pool, a byte-weighed bitmap cache
 * and a 30-second retry backoff.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * api takes a path and a JSON argument object and returns the response body as a string; it runs
 * on pool threads. replay receives the channel and the chosen past event.
 */
internal class CatalogCards(
    private val activity: Activity,
    private val api: (String, JSONObject) -> String,
    private val replay: (JSONObject, JSONObject) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads and eight queued tasks; a ninth pending task makes execute throw
     * RejectedExecutionException, which every caller catches.
     */
    private val pool = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8))
    /**
     * Holds at most 300 entries by count, keyed "kind:id" as built in refreshVisible and request.
     */
    private val cache = LruCache<String, CacheEntry>(300)
    /**
     * Same shape as pool but with a queue of 24, so poster bursts while scrolling are not rejected
     * as quickly as metadata requests.
     */
    private val imagePool = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(24))
    /**
     * Maps a failed image URL to the wall-clock millisecond before which loadPoster will not fetch
     * it again.
     */
    private val imageRetryAfter = mutableMapOf<String, Long>()
    // Bitmaps are weighed by their size in bytes.
    private val images = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // With a budget of 24 MiB, a 400x600 ARGB_8888 poster weighs 960,000 bytes, so about 26
        // such posters fit before the least recently used ones are evicted.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Keys whose request is queued or running. It stops repeated ticks from queueing the same
     * fetch, and it is cleared on reset because dropped tasks never remove their keys.
     */
    private val inFlight = mutableSetOf<String>()
    /**
     * Cards that the tick refreshes: create adds them, release removes them, and retain adds them
     * back.
     */
    private val records = mutableListOf<Card>()
    private var active = true
    private var closed = false
    private var generation = 0

    /**
     * at is the store time in epoch milliseconds. The entry object itself is also kept in
     * detail.tag, so the tick can tell by identity whether it was already rendered.
     */
    private data class CacheEntry(val at: Long, val data: JSONObject)

    /**
     * view is the card root and its tag points back to this record; detail is the column that each
     * render empties and refills; open and favorite are already wrapped in ContentAccess.run.
     */
    private data class Card(
        val view: LinearLayout,
        val source: JSONObject,
        val kind: String,
        val detail: LinearLayout,
        val poster: ImageView?,
        val open: (() -> Unit)?,
        val favorite: (() -> Unit)?
    )

    /**
     * Reposts itself only while active and not closed, so once it returns early the chain stops
     * until setActive(true) posts it again.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (closed || !active) return
            refreshVisible()
            handler.postDelayed(this, 600)
        }
    }

    init { handler.post(tick) }

    /**
     * Truncates toward zero; at density 2.0, dp(12) gives 24 px.
     */
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float = 14f) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(3), 0, dp(3))
    }

    private fun button(title: String, fn: () -> Unit) = TvStyle.action(activity, title, fn)

    /**
     * Running tasks finish, but their results fail the generation check; queued tasks that have
     * not started are discarded. The metadata and image caches survive.
     */
    fun reset() {
        generation++
        records.clear()
        pool.queue.clear()
        imagePool.queue.clear()
        inFlight.clear()
    }

    /**
     * Drops the record whose root is the given view or a direct child of it.
     */
    fun release(view: View) { records.removeAll { it.view === view || it.view.parent === view } }

    fun retain(view: View): Boolean {
        // The Card is looked up in the view's own tag or in the tag of its first child, for a
        // wrapper around a card; anything else returns false.
        val card = (view.tag as? Card) ?: ((view as? ViewGroup)?.getChildAt(0)?.tag as? Card) ?: return false
        if (!records.contains(card)) records += card
        return true
    }
    internal fun retainedCards() = records.size

    /**
     * Sets the same click action on the view and all its descendants, so tapping any part of a
     * card opens it. Only the root is focusable, so D-pad focus stops once per card. Buttons keep
     * their own handlers, and their children are not visited. The favorite hold is bound on every
     * view and only fires while active and not closed.
     */
    private fun clickable(
        view: View,
        action: () -> Unit,
        favorite: (() -> Unit)? = null,
        root: Boolean = true
    ) {
        if (view is Button) return
        view.isClickable = true
        view.isFocusable = root
        view.setOnClickListener { action() }
        favorite?.let { TwoSecondHold.bind(view, it, { active && !closed }) }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                clickable(view.getChildAt(index), action, favorite, root = false)
            }
        }
    }

    /**
     * Beyond reset, it wipes the metadata, bitmaps and backoff, so the next visible tick fetches
     * everything again.
     */
    fun clearSession() {
        reset(); cache.evictAll(); images.evictAll(); imageRetryAfter.clear()
    }

    /**
     * Removing the pending tick before posting keeps two tick chains from running at once.
     */
    fun setActive(value: Boolean) { active = value; handler.removeCallbacks(tick); if (value && !closed) handler.post(tick) }
    /**
     * Final: after this, setActive(true) no longer restarts the tick, and results still being
     * posted fail the closed check.
     */
    fun close() { closed = true; handler.removeCallbacksAndMessages(null); pool.shutdownNow(); imagePool.shutdownNow(); records.clear(); images.evictAll(); cache.evictAll() }

    /**
     * Layout is card (vertical), then body (horizontal), holding an optional poster and a column
     * with the title and the detail area.
     */
    fun create(
        source: JSONObject,
        kind: String,
        open: () -> Unit,
        favorite: (() -> Unit)? = null,
        starred: Boolean = false
    ): View {
        if (kind in setOf("movie", "series")) CatalogVariants.remember(kind, source)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = GradientDrawable().apply { setColor(0xFF251A36.toInt()); cornerRadius = dp(12).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(5), 0, dp(5)) }
        }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Live and replay cards get a square 76 dp placeholder logo; movies and series get an
        // 80x120 dp cropped poster; any other kind has no image, so poster is null.
        val poster = when (kind) {
            "replay", "live" -> ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(7), dp(7), dp(7), dp(7))
                background = GradientDrawable().apply { setColor(0xFF4D3D5D.toInt()); cornerRadius = dp(9).toFloat() }
                setImageResource(R.drawable.ic_channel_placeholder)
                contentDescription = "Logo de ${source.optString("name", "la chaîne")}"
                body.addView(this, LinearLayout.LayoutParams(dp(76), dp(76)).apply { marginEnd = dp(12) })
            }
            "series", "movie" -> ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(TvStyle.PANEL)
                contentDescription = "Affiche de ${source.optString("name")}"
                body.addView(this, LinearLayout.LayoutParams(dp(80), dp(120)).apply { marginEnd = dp(12) })
            }
            else -> null
        }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(label((if (starred) "★ " else "") + source.optString("name", "Sans titre"), 18f).apply { setTypeface(null, Typeface.BOLD) })
        val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(detail)
        body.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(body)
        // Favorite goes through the same ContentAccess gate as open.
        val checkedFavorite = favorite?.let { action -> { ContentAccess.run(activity, kind, source, action) } }
        val record = Card(card, source, kind, detail, poster, { ContentAccess.run(activity, kind, source, open) }, checkedFavorite)
        card.tag = record
        records += record
        // The card stays recorded even when hidden, and the tick rechecks blocking on every pass.
        if (ContentAccess.blocked(activity, kind, source)) card.visibility = View.GONE
        card.background = TvStyle.states(activity)
        card.contentDescription = (when (kind) {
            "live" -> "Ouvrir la chaîne · "
            "movie" -> "Lire le film · "
            "series" -> "Ouvrir les épisodes · "
            "replay" -> "Ouvrir le Replay · "
            else -> "Ouvrir la chaîne · "
        }) + source.optString("name")
        // Runs after the children exist; renderMetadata calls it again after rebuilding detail, so
        // new labels also respond to clicks.
        record.open?.let { clickable(card, it, record.favorite) }
        // Movies and series first show metadata from the source item alone, with imageAllowed
        // false, so no poster is fetched until a tick finds the card visible.
        if (kind == "live") detail.addView(label("Chargement des programmes…"))
        else if (kind == "replay") detail.addView(label("Émissions passées disponibles selon le serveur."))
        else renderMetadata(record, JSONObject(), imageAllowed = false)
        return card
    }

    /**
     * optString yields "" when the field is missing, so every such card of one kind shares the key
     * "kind:".
     */
    private fun id(card: Card) =
        card.source.optString(if (card.kind == "series") "series_id" else "stream_id")

    private fun refreshVisible() {
        val rect = Rect()
        records.toList().forEach { card ->
            if (ContentAccess.blocked(activity, card.kind, card.source)) {
                card.view.visibility = View.GONE
                return@forEach
            }
            // A card counts as visible only if at least 20 dp of it is on screen; at density 2
            // that is 40 px.
            val visible = card.view.isShown && card.view.getGlobalVisibleRect(rect) && rect.height() >= dp(20)
            if (!visible) return@forEach
            // Logos are requested on every visible tick; the tag check in loadPoster keeps them
            // from being queued twice.
            if (card.kind == "live" || card.kind == "replay") channelLogo(card.source).takeIf { it.isNotEmpty() }?.let {
                card.poster?.let { poster -> loadPoster(poster, it, channel = true) }
            }
            if (card.kind == "replay") return@forEach
            val key = "${card.kind}:${id(card)}"
            val cached = cache[key]
            // Unavailable results are retried after 30 s, guides after 45 s and metadata after 20
            // min. An entry for a movie stored at minute 0 is reused at minute 19 and requested
            // again at minute 21, while the old entry stays on screen.
            val ttl = when {
                cached?.data?.optBoolean("unavailable") == true -> 30_000L
                card.kind == "live" -> 45_000L
                else -> 20 * 60_000L
            }
            if (cached != null && System.currentTimeMillis() - cached.at < ttl) {
                // detail.tag being the same entry means it was already rendered, so the views are
                // not rebuilt on every tick.
                if (card.detail.tag !== cached) { render(card, cached.data); card.detail.tag = cached }
            } else request(card, key)
        }
    }

    private fun request(card: Card, key: String) {
        // add returns false when the key is already pending.
        if (!inFlight.add(key)) return
        val requestGeneration = generation
        // If the pool is full, the key is freed so a later tick can retry.
        try { pool.execute {
            val data = try {
                val arguments = if (card.kind == "live") JSONObject().put("stream_id", id(card))
                    else JSONObject().put("kind", card.kind).put("id", id(card))
                // Any failure, including a body that is not JSON, becomes {"unavailable": true},
                // which is cached with the 30-second TTL.
                JSONObject(api(if (card.kind == "live") "/api/guide" else "/api/metadata", arguments))
            } catch (_: Exception) { JSONObject().put("unavailable", true) }
            handler.post {
                // inFlight is not touched for a stale generation; reset already cleared it.
                if (closed || requestGeneration != generation) return@post
                inFlight.remove(key)
                val value = CacheEntry(System.currentTimeMillis(), data)
                cache.put(key, value)
                // Renders every record with this key, since several cards can show the same item.
                records.filter { "${it.kind}:${id(it)}" == key }.forEach { record -> render(record, data); record.detail.tag = value }
            }
        } } catch (_: RejectedExecutionException) { inFlight.remove(key) }
    }

    private fun render(card: Card, data: JSONObject) {
        if (card.kind == "live") renderGuide(card, data) else renderMetadata(card, data)
    }

    /**
     * Returns the first argument that is not blank, "null" or "0"; value("0", "2019") gives
     * "2019", and if none qualifies it gives "".
     */
    private fun value(vararg values: String) = values.firstOrNull { it.isNotBlank() && it != "null" && it != "0" } ?: ""

    private fun renderMetadata(card: Card, data: JSONObject, imageAllowed: Boolean = true) {
        val info = data.optJSONObject("info") ?: JSONObject()
        val movie = data.optJSONObject("movie_data") ?: JSONObject()
        val item = card.source
        card.detail.removeAllViews()
        // Keys are tried in order, and each is looked up in info, then in the source item, then in
        // movie_data. For year: a blank info year and an item releasedate of "2019-05-01" yield
        // that date, which take(4) then cuts to "2019".
        fun metadata(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
            value(info.optString(key), item.optString(key), movie.optString(key)).takeIf(String::isNotEmpty)
        }.orEmpty()

        val meta = listOf(metadata("year", "releasedate", "releaseDate", "release_date").take(4),
            metadata("genre"),
            metadata("rating", "rating_5based").takeIf { it.isNotBlank() }?.let { "Note : $it" } ?: "",
            metadata("duration", "duration_secs").takeIf { it.isNotBlank() }?.let { "Durée : $it" } ?: ""
        ).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotEmpty()) card.detail.addView(label(meta, 13f).apply { setTextColor(TvStyle.GOLD) })
        card.detail.addView(label(metadata("plot", "description", "overview").ifBlank {
            if (data.optBoolean("unavailable")) "Informations indisponibles sur ce serveur."
            else "Synopsis non fourni pour ce titre."
        }, 14f))
        metadata("director").takeIf { it.isNotBlank() }
            ?.let { card.detail.addView(label("Réalisation : $it", 12f)) }
        metadata("cast", "actors").takeIf { it.isNotBlank() }
            ?.let { card.detail.addView(label("Avec : $it", 12f)) }
        metadata("tmdb_id", "tmdb").takeIf { it.isNotBlank() }
            ?.let { card.detail.addView(label("Référence TMDB : $it", 11f).apply { setTextColor(TvStyle.MUTED) }) }
        // The first image key with a value wins; it loads only when images are allowed and a
        // poster view exists.
        metadata("cover_big", "movie_image", "cover", "stream_icon").takeIf { it.isNotBlank() }?.let {
            if (imageAllowed && card.poster != null) loadPoster(card.poster, it)
        }
        card.open?.let { clickable(card.view, it, card.favorite) }
    }

    private fun channelLogo(source: JSONObject) = listOf("stream_icon", "icon", "logo")
        .firstNotNullOfOrNull { source.optString(it).trim().takeIf { value ->
            value.startsWith("https://", true) || value.startsWith("http://", true)
        } }.orEmpty()

    private fun loadPoster(view: ImageView, url: String, channel: Boolean = false) {
        if (!url.startsWith("https://", true) && !url.startsWith("http://", true)) return
        if ((imageRetryAfter[url] ?: 0L) > System.currentTimeMillis()) return
        // view.tag holds the URL being loaded or shown, with the generation that asked for it. It
        // is set before the fetch so that repeated ticks do not queue it again; after a reset the
        // same URL is asked again, as the load that reset dropped never lands.
        if (view.tag == url to generation) return
        view.tag = url to generation
        // A cache hit is shown at once, with no background work.
        images[url]?.let { view.setImageBitmap(it); return }
        val requestGeneration = generation
        // If the pool rejects the task, the tag is cleared so a later tick asks again.
        try { imagePool.execute {
            val image = try {
                val connection = DeviceNetwork.open(URL(url))
                connection.connectTimeout = 6_000
                connection.readTimeout = 6_000
                connection.setRequestProperty("User-Agent", BackendClient.userAgent)
                try {
                    // Bodies larger than 6 MiB throw, which ends in null and the retry backoff.
                    val bytes = connection.inputStream.use { it.readBytesLimited(6 * 1024 * 1024) }
                    // This first pass reads only the dimensions; the pixels are decoded in the
                    // second pass.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    var sample = 1
                    // Doubles the sample size until the image fits 256x256 for logos or 400x600
                    // for posters. A 1000x1500 poster goes 1 → 2 → 4 and decodes near 250x375. If
                    // the bounds pass fails, outWidth is -1, sample stays 1 and the real decode
                    // returns null.
                    while (bounds.outWidth / sample > (if (channel) 256 else 400) ||
                        bounds.outHeight / sample > (if (channel) 256 else 600)
                    ) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                        inSampleSize = sample
                    })
                } finally { connection.disconnect() }
            } catch (_: Exception) { null }
            handler.post {
                if (closed || requestGeneration != generation) return@post
                if (image != null) {
                    // The bitmap is cached even when the view has moved on; it is only shown if
                    // the view still carries this URL and generation.
                    images.put(url, image)
                    imageRetryAfter.remove(url)
                    if (view.tag == url to requestGeneration) view.setImageBitmap(image)
                } else {
                    // On failure the URL waits 30 s, and the tag is cleared so the next tick after
                    // that can retry.
                    imageRetryAfter[url] = System.currentTimeMillis() + 30_000L
                    if (view.tag == url to requestGeneration) view.tag = null
                }
            }
        } } catch (_: RejectedExecutionException) { view.tag = null }
    }

    /**
     * The size check comes before each write, so the buffer never grows past max.
     */
    private fun InputStream.readBytesLimited(max: Int): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var count: Int
        while (read(buffer).also { count = it } >= 0) {
            if (output.size() + count > max) throw IOException("Image trop volumineuse")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * epoch is in seconds, and it is formatted in the device's default time zone.
     */
    private fun time(epoch: Long) =
        SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(epoch * 1000))

    /**
     * current is the last event in array order with start ≤ now < end, and next is the first one
     * starting after now; the list is not sorted. With now 1000 and events [900–1100, 1100–1200],
     * current is the first and next the second.
     */
    private fun renderGuide(card: Card, data: JSONObject) {
        card.detail.removeAllViews()
        val events = data.optJSONArray("events") ?: return card.detail.addView(label("EPG temporairement indisponible."))
        val now = System.currentTimeMillis() / 1000
        val rows = (0 until events.length()).map { events.getJSONObject(it) }
        val current = rows.lastOrNull { it.optLong("start") <= now && it.optLong("end") > now }
        val next = rows.firstOrNull { it.optLong("start") > now }
        if (current == null) card.detail.addView(label("Programme en cours non fourni."))
        else program(card.detail, current, "EN COURS")
        next?.let { program(card.detail, it, "À SUIVRE") }
    }

    private fun program(container: LinearLayout, event: JSONObject, caption: String) {
        container.addView(label("$caption · ${time(event.optLong("start"))} – ${time(event.optLong("end"))}", 12f).apply { setTextColor(TvStyle.GOLD) })
        container.addView(label(event.optString("title", "Titre non fourni"), 16f).apply { setTypeface(null, Typeface.BOLD) })
        container.addView(label(event.optString("synopsis").ifBlank { "Synopsis non fourni." }, 13f))
    }

    /**
     * Separate from the card records, but it still honours the generation, so a reset drops a
     * pending result. A missing stream_id throws inside the try, so it ends in the unavailable
     * message.
     */
    fun replayScreen(channel: JSONObject, container: LinearLayout, status: TextView) {
        val requestGeneration = generation
        status.text = "Chargement des programmes précédents…"
        // A full pool shows a busy message instead.
        try { pool.execute {
            val data = try { JSONObject(api("/api/guide", JSONObject().put("stream_id", channel.get("stream_id")))) }
                catch (_: Exception) { JSONObject() }
            handler.post {
                if (closed || requestGeneration != generation) return@post
                container.removeAllViews()
                val events = data.optJSONArray("events") ?: return@post status.run { text = "Guide replay indisponible. Réessayez." }
                val now = System.currentTimeMillis() / 1000
                val rows = (0 until events.length()).map { events.getJSONObject(it) }
                    .filter { it.optLong("end") <= now }.sortedByDescending { it.optLong("start") }
                // The count covers every past event, while at most 150 are listed below.
                status.text = "${rows.size} programmes précédents · ${channel.optString("name")}"
                if (rows.isEmpty()) container.addView(label("Aucun programme passé fourni par le serveur."))
                rows.take(150).forEach { event ->
                    val item = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(10), dp(8), dp(10)) }
                    val day = SimpleDateFormat("EEEE dd MMMM", Locale.FRANCE).format(Date(event.optLong("start") * 1000))
                    program(item, event, day)
                    item.addView(if (event.optBoolean("replay_available")) button("Lire en replay") { replay(channel, event) }
                        else label("Replay indisponible ou expiré.", 12f))
                    container.addView(item)
                }
            }
        } } catch (_: RejectedExecutionException) { status.text = "Chargement occupé. Réessayez." }
    }
}
