package com.torlanor.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Channel logos for the guide. All state is touched on the main thread; only the download and
 * decoding run on the two workers.
 */
class ChannelArtwork(activity: Activity) {
    private val handler = Handler(activity.mainLooper)
    // Two workers with a queue of 32. Further loads are rejected and retried at the next bind.
    private val pool = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(32))
    private val images = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // Views waiting for each URL being fetched.
    private val waiting = mutableMapOf<String, MutableSet<ImageView>>()
    private val retryAfter = mutableMapOf<String, Long>()
    private var generation = 0
    private var closed = false

    fun load(view: ImageView, url: String) {
        val address = url.trim()
        images[address]?.let { view.tag = address; view.setImageBitmap(it); return }
        view.setImageResource(R.drawable.ic_channel_placeholder)
        // The tag holds the URL the view wants; a recycled view drops its previous one here.
        view.tag = address
        waiting.values.forEach { it.remove(view) }
        if (closed || !(address.startsWith("https://", true) || address.startsWith("http://", true))) { view.tag = null; return }
        // After a failure, a URL is skipped for 30 s.
        if ((retryAfter[address] ?: 0L) > System.currentTimeMillis()) return
        waiting[address]?.let { it += view; return }
        waiting[address] = mutableSetOf(view)
        val requestGeneration = generation
        try {
            pool.execute {
                val image = fetch(address)
                handler.post {
                    if (closed) return@post
                    if (image == null) retryAfter[address] = System.currentTimeMillis() + 30_000L
                    else { retryAfter.remove(address); images.put(address, image) }
                    // After cancelPending, the waiting views belong to newer loads.
                    if (requestGeneration != generation) return@post
                    val views = waiting.remove(address).orEmpty()
                    // A view may have moved on to another channel while this logo loaded.
                    if (image != null) views.filter { it.tag == address }.forEach { it.setImageBitmap(image) }
                }
            }
        } catch (_: RejectedExecutionException) { waiting.remove(address) }
    }

    companion object {
        /**
         * Reads an image through DeviceNetwork, refusing bodies over maxBytes, and decodes it halved
         * by powers of two until it fits width×height; null when anything fails.
         */
        fun fetch(url: String, maxBytes: Int = 2 * 1024 * 1024, width: Int = 256, height: Int = 256): Bitmap? = try {
            val connection = DeviceNetwork.open(URL(url))
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            connection.setRequestProperty("User-Agent", BackendClient.userAgent)
            try {
                val bytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var count: Int
                    while (input.read(buffer).also { count = it } >= 0) {
                        if (output.size() + count > maxBytes) throw IOException("Image trop volumineuse")
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                while (bounds.outWidth / sample > width || bounds.outHeight / sample > height) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            } finally { connection.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Queued loads are dropped; running ones still fill the cache but no longer reach a view.
     */
    fun cancelPending() {
        generation++
        pool.queue.clear()
        waiting.clear()
    }

    fun close() {
        closed = true
        cancelPending()
        handler.removeCallbacksAndMessages(null)
        pool.shutdownNow()
        images.evictAll()
    }
}
