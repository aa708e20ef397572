/*
 * Plays one stream full screen from the Intent extras, after the parental check that ContentAccess
 * gives. Playback starts at the saved progress, and a 10 s tick together with pause and stop keep
 * saving the position. One playback error resolves the stream again through resolvePath and
 * resumes there. Completion marks the title finished and moves along the episode queue. A
 * generation counter discards answers that arrive after a newer resolution or after destroy.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import org.json.JSONArray
import org.json.JSONObject

// Lecture plein écran : reprise, sauvegarde de la position, épisode suivant et nouvelle résolution en cas d'échec.
class PlayerActivity : Activity() {
    private lateinit var video: VideoView
    private lateinit var titleView: TextView
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * An empty path turns off both the retry and the move to the next episode.
     */
    private var resolvePath = ""
    private var resolveBody = JSONObject()
    private var kind = ""
    private var mediaId = ""
    private var account = ""
    private var queue = JSONArray()
    private var index = 0
    /**
     * Last saved position in ms, which the retry and the return from pause both resume at.
     */
    private var position = 0L
    /**
     * Allows one retry per title; next() resets it.
     */
    private var retried = false
    /**
     * Set on completion so later saves cannot overwrite the finished state.
     */
    private var ended = false
    /**
     * True only after onPause with a video, so the first onResume after onCreate does nothing.
     */
    private var paused = false
    /**
     * Each resolution and destroy increments this value, so a late answer for an older one is
     * dropped.
     */
    @Volatile private var generation = 0

    /**
     * Saves only while playing, but reposts itself every 10 s until onDestroy removes all
     * callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (video.isPlaying) save()
            handler.postDelayed(this, 10_000L)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        resolvePath = intent.getStringExtra("resolvePath").orEmpty()
        resolveBody = runCatching { JSONObject(intent.getStringExtra("resolveBody").orEmpty()) }.getOrDefault(JSONObject())
        kind = intent.getStringExtra("streamKind").orEmpty()
        mediaId = intent.getStringExtra("mediaId").orEmpty()
        account = intent.getStringExtra("accountScope").orEmpty()
        queue = runCatching { JSONArray(intent.getStringExtra("episodeQueue").orEmpty()) }.getOrDefault(JSONArray())
        index = intent.getIntExtra("episodeIndex", 0)
        val parent = intent.getStringExtra("parentSeriesId").orEmpty()
        // A series episode is keyed by "id" and every other kind by "stream_id". The category ids
        // and the parent series complete the item for the block check.
        val item = JSONObject().put(if (kind == "series") "id" else "stream_id", mediaId)
            .put("category_ids", runCatching { JSONArray(intent.getStringExtra("categoryIds").orEmpty()) }.getOrDefault(JSONArray()))
        if (parent.isNotBlank()) item.put("series_id", parent)
        // A blocked stream finishes before the layout is built, so video stays uninitialised; the
        // lifecycle methods check that.
        if (ContentAccess.blocked(this, kind, item)) {
            Toast.makeText(this, "Contrôle parental : déverrouillez depuis l'accueil", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        video = VideoView(this)
        root.addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        titleView = GoldUi.label(this, "", 18f).apply { setPadding(24, 16, 24, 16); setBackgroundColor(0x99000000.toInt()) }
        root.addView(titleView, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        status = GoldUi.label(this, "", 16f).apply { gravity = Gravity.CENTER }
        root.addView(status, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)
        video.setMediaController(MediaController(this))
        video.setOnPreparedListener {
            status.visibility = View.GONE
            handler.postDelayed({ titleView.visibility = View.GONE }, 5_000L)
        }
        video.setOnCompletionListener { next() }
        video.setOnErrorListener { _, _, _ ->
            // One new resolution from the last known position before the error is told.
            if (!retried && resolvePath.isNotBlank()) {
                retried = true
                // The retry resumes at the last saved position, which can be up to one tick behind
                // the error.
                resolve(resolveBody) { play(it, position) }
            } else fail("Lecture impossible. Réessayez plus tard.")
            true
        }
        titleView.text = intent.getStringExtra("title").orEmpty()
        // A missing userAgent extra falls back to the client's agent. The start comes from the
        // stored progress of this account, kind and id.
        play(intent.getStringExtra("url").orEmpty(), intent.getStringExtra("userAgent") ?: BackendClient.userAgent,
            PlaybackProgressStore.read(this, account, kind, mediaId))
        handler.postDelayed(tick, 10_000L)
    }

    private fun play(url: String, userAgent: String, start: Long) {
        ended = false
        position = start
        status.text = "Chargement…"
        status.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        video.setVideoURI(Uri.parse(url), mapOf("User-Agent" to userAgent))
        // A start of 0 skips the seek. Positions are truncated to Int for VideoView.
        if (start > 0) video.seekTo(start.toInt())
        video.start()
    }

    private fun play(answer: JSONObject, start: Long) = play(answer.getString("url"),
        NetworkIdentity.effective(answer.optString("user_agent", BackendClient.userAgent)), start)

    private fun resolve(body: JSONObject, then: (JSONObject) -> Unit) {
        // Example: a retry sets the generation to 3, and onDestroy raises it to 4, so the answer
        // for 3 is ignored.
        val version = ++generation
        status.text = "Chargement…"
        status.visibility = View.VISIBLE
        Thread {
            try {
                val answer = JSONObject(BackendClient.request(resolvePath, body))
                runOnUiThread { if (version == generation && !isFinishing) then(answer) }
            } catch (error: Exception) {
                runOnUiThread { if (version == generation && !isFinishing) fail(error.message ?: "Lecture impossible.") }
            }
        }.start()
    }

    private fun fail(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
    }

    // The finished title leaves the resume list; an episode queue goes on with the following one.
    private fun next() {
        ended = true
        PlaybackProgressStore.finish(this, account, kind, mediaId)
        val following = queue.optJSONObject(index + 1)
        if (following == null || resolvePath.isBlank()) { finish(); return }
        index += 1
        mediaId = following.optString("id")
        retried = false
        // The body is copied through its text form, then id and extension are replaced. An episode
        // without container_extension gets "mp4".
        resolveBody = JSONObject(resolveBody.toString()).put("id", mediaId)
            .put("extension", following.optString("container_extension", "mp4"))
        titleView.text = following.optString("title")
        // Each episode resumes at its own saved position.
        resolve(resolveBody) { play(it, PlaybackProgressStore.read(this, account, kind, mediaId)) }
    }

    private fun save() {
        val duration = video.duration
        // Nothing is saved after completion or while the duration is still unknown (0 or less).
        if (ended || duration <= 0) return
        position = video.currentPosition.toLong()
        PlaybackProgressStore.save(this, account, kind, mediaId, position, duration.toLong())
    }

    override fun onResume() {
        super.onResume()
        if (!paused || !::video.isInitialized) return
        paused = false
        // The surface may have been released while away: start again from the saved position.
        if (!ended) { if (position > 0) video.seekTo(position.toInt()); video.start() }
    }

    override fun onPause() {
        if (::video.isInitialized) { save(); video.pause(); paused = true }
        super.onPause()
    }

    override fun onStop() {
        if (::video.isInitialized) save()
        super.onStop()
    }

    override fun onDestroy() {
        // Raised first so that a resolution still running cannot start playback after destroy.
        generation += 1
        handler.removeCallbacksAndMessages(null)
        if (::video.isInitialized) video.stopPlayback()
        super.onDestroy()
    }
}
