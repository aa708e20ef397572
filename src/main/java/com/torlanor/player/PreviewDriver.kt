/*
 * Plays the selected live channel in the frame given by attach. select resolves the stream through
 * /api/play on a thread, then plays it in a VideoView placed under the host's status text. The
 * listener receives the channel, a status message and whether it is playing. The generation
 * counter, closed and active stop late answers from playing. fullScreen hands the resolved stream
 * to PlayerActivity and stops the preview.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import org.json.JSONArray
import org.json.JSONObject

// Miniature de la chaîne TV sélectionnée, lue dans le cadre fourni par TvWorkspace.
class PreviewDriver(private val activity: Activity) {
    /**
     * Stays set after stop, so a listener or fullScreen can still name the channel.
     */
    var current: JSONObject? = null
        private set
    var playing = false
        private set
    /**
     * Receives the channel, a status text (empty when there is none) and the playing flag.
     */
    private var listener: (JSONObject?, String, Boolean) -> Unit = { _, _, _ -> }
    private var host: FrameLayout? = null
    private var video: VideoView? = null
    // The /api/play request and answer of the current channel, for the full screen.
    private var body = JSONObject()
    /**
     * Set when an answer arrives and cleared by stop, so fullScreen works only between those two
     * points.
     */
    private var answer: JSONObject? = null
    /**
     * While false, an answer that arrives no longer starts playback.
     */
    private var active = true
    @Volatile private var closed = false
    /**
     * Each selection, stop and close increments this value, so an answer for an older one is
     * dropped.
     */
    @Volatile private var generation = 0

    fun setListener(l: (JSONObject?, String, Boolean) -> Unit) { listener = l }

    fun attach(host: FrameLayout) { this.host = host }

    // A choice also ends a stop, such as the workspace's for a channel that became hidden or blocked.
    fun select(channel: JSONObject) {
        if (closed) return
        active = true
        // stop raises the generation, and the version taken just after it marks this request as
        // the current one.
        stop()
        val version = generation
        current = channel
        val request = JSONObject().put("kind", "live").put("id", channel.optString("stream_id")).put("extension", "ts")
        body = request
        listener(channel, "Chargement…", false)
        Thread {
            try {
                val result = JSONObject(BackendClient.request("/api/play", request))
                activity.runOnUiThread { if (version == generation && !closed && active) play(channel, result) }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    if (version == generation && !closed && active) listener(channel, error.message ?: "Chaîne indisponible. Réessayez.", false)
                }
            }
        }.start()
    }

    private fun play(channel: JSONObject, result: JSONObject) {
        // With no host attached, the answer is dropped.
        val frame = host ?: return
        answer = result
        val version = generation
        val view = VideoView(activity).apply { isFocusable = false }
        video = view
        // Added under the status text the host already holds.
        frame.addView(view, 0, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        view.setOnPreparedListener {
            if (version != generation || closed) return@setOnPreparedListener
            playing = true
            // Last channel and history are recorded only when the stream is prepared, under the
            // account current at that moment.
            LastChannelStore.record(activity, ParentalSession.currentAccount(), channel)
            TvHistory.record(activity, ParentalSession.currentAccount(), channel.optString("stream_id"), channel.optString("name"), JSONArray(ContentAccess.ids(channel)))
            listener(channel, "", true)
        }
        view.setOnErrorListener { _, _, _ ->
            if (version == generation && !closed) { stop(); listener(channel, "Lecture impossible sur cette chaîne. Réessayez.", false) }
            true
        }
        view.setOnCompletionListener {
            if (version == generation && !closed) { stop(); listener(channel, "Diffusion interrompue. Réessayez.", false) }
        }
        view.setVideoURI(Uri.parse(result.getString("url")),
            mapOf("User-Agent" to NetworkIdentity.effective(result.optString("user_agent", BackendClient.userAgent))))
        view.start()
    }

    // Ends playback and drops pending answers; the selected channel stays.
    private fun stop() {
        generation += 1
        playing = false
        answer = null
        // The view is removed from the host, and the next play creates a new one.
        video?.let { it.stopPlayback(); host?.removeView(it) }
        video = null
    }

    fun fullScreen() {
        val channel = current ?: return
        val result = answer ?: return
        activity.startActivity(Intent(activity, PlayerActivity::class.java)
            .putExtra("url", result.getString("url"))
            .putExtra("userAgent", NetworkIdentity.effective(result.optString("user_agent", BackendClient.userAgent)))
            .putExtra("title", channel.optString("name"))
            .putExtra("resolvePath", "/api/play")
            .putExtra("resolveBody", body.toString())
            .putExtra("streamKind", "live")
            .putExtra("mediaId", channel.optString("stream_id"))
            .putExtra("accountScope", ParentalSession.currentAccount())
            .putExtra("categoryIds", JSONArray(ContentAccess.ids(channel)).toString()))
        // The full screen player takes over the sound.
        stop()
        listener(channel, "", false)
    }

    fun setActive(value: Boolean) {
        if (closed || active == value) return
        active = value
        // Deactivating stops playback and reports it. Reactivating plays nothing by itself until
        // the next select.
        if (!value) { stop(); listener(current, "", false) }
    }

    fun close() {
        closed = true
        stop()
        // Closing is permanent: later select and setActive calls return at once.
        host = null
    }
}
