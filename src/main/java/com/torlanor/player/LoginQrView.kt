/*
 * Shows a login QR code and waits for a phone to approve it. refresh creates a pairing on the
 * worker thread from the hash of a new secret, then draws a QR of a URL holding the pairing id and
 * that secret. poll then checks every two seconds and hands the decrypted approval to connected.
 * Main-thread callbacks act only while their generation is current, and detaching closes the flow
 * for good.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/** Shows a temporary pairing QR code and polls until a phone approves the login. */
internal class LoginQrView(
    private val activity: Activity,
    private val request: (String, JSONObject) -> String,
    private val connected: (JSONObject) -> Unit,
    private val size: Int = 170,
) : LinearLayout(activity) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so create and poll requests run one at a time, in order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val image = ImageView(activity).apply {
        setBackgroundColor(Color.WHITE)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "QR code temporaire de connexion"
    }
    private val code = GoldUi.label(activity, "", 17f)
    private val status = GoldUi.label(activity, "Création du QR code…", 11f)

    /**
     * Bumped by each refresh and by close; a callback carrying an older value does nothing.
     */
    private var generation = 0
    /**
     * Response of the last successful create, read by poll for id, poll_token and expires_at.
     */
    private var pair = JSONObject()
    /**
     * Secret matching pair, used to decrypt the approved envelope; empty before the first QR is
     * shown and after close.
     */
    private var key = ""
    private var begun = false
    /**
     * False while the window is not visible: ticks keep rescheduling without a request, and an
     * approval is held in pending.
     */
    @Volatile private var active = true
    private var pending: JSONObject? = null
    @Volatile private var closed = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(image, LayoutParams(GoldUi.dp(activity, size), GoldUi.dp(activity, size)))
        addView(code)
        addView(status)
        image.setOnClickListener { refresh() }
        if (size >= 250) {
            addView(GoldUi.button(activity, "Actualiser le QR code") { refresh() }, LayoutParams(-1, GoldUi.dp(activity, 44)))
        }
    }

    /**
     * Checked on the main thread before touching the view, so results of a replaced pairing or of
     * a finishing or destroyed activity are dropped.
     */
    private fun valid(g: Int) = !closed && generation == g && !activity.isFinishing && !activity.isDestroyed

    fun refresh() {
        if (closed) return
        begun = true
        val g = ++generation
        // Clearing the main queue also stops the previous poll loop before its next tick.
        main.removeCallbacksAndMessages(null)
        status.text = "Création du QR code…"
        image.setImageDrawable(null)
        code.text = ""
        // Two UUIDs without dashes give a 64-character hex secret; only its hash is sent to the
        // backend.
        val secret = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "")
        worker.execute {
            try {
                val body = JSONObject()
                    .put("approve_hash", CatalogCache.hash(secret))
                    .put("label", "TORLANOR · ${Build.MODEL}")
                val response = JSONObject(request("/api/pair/create", body))
                val id = response.getString("id")
                // Any id other than 32 lowercase hex characters fails here and lands in the catch
                // below.
                require(Regex("[a-f0-9]{32}").matches(id))
                // The key travels in the URL fragment.
                val url = BuildConfig.API_BASE_URL.substringBefore('?') + "?r=/pair#id=$id&key=$secret"
                val bitmap = PairingQr.bitmap(url)
                main.post {
                    if (!valid(g)) return@post
                    pair = response
                    key = secret
                    image.setImageBitmap(bitmap)
                    // Short code for the user: the last six id characters, uppercased, so an id
                    // ending in 9f3a0c shows 9F3A0C.
                    code.text = id.takeLast(6).uppercase(Locale.ROOT)
                    status.text = "Scannez avec votre téléphone · 5 minutes"
                    poll(g)
                }
            } catch (_: Exception) {
                main.post {
                    if (valid(g)) {
                        status.text = "QR indisponible · actualisez ou connectez-vous avec vos identifiants."
                    }
                }
            }
        }
    }

    private fun poll(g: Int) {
        main.postDelayed({
            if (!valid(g)) return@postDelayed
            if (!active) { poll(g); return@postDelayed }
            // expires_at is compared in epoch seconds; if it is missing, optLong gives 0 and the
            // code counts as expired at once.
            if ((System.currentTimeMillis() / 1000L) >= pair.optLong("expires_at")) {
                status.text = "QR code expiré · actualisez-le."
                return@postDelayed
            }
            worker.execute {
                try {
                    val body = JSONObject()
                        .put("id", pair.getString("id"))
                        .put("poll_token", pair.getString("poll_token"))
                    val response = JSONObject(request("/api/pair/poll", body))
                    // Only a pending reply schedules the next tick; an approval or an error ends
                    // the loop.
                    if (response.optBoolean("pending")) main.post { if (valid(g)) poll(g) }
                    else {
                        val cleartext = PairingCipher.decrypt(response.getJSONObject("envelope"), key)
                        main.post { if (valid(g)) if (active) connected(cleartext) else pending = cleartext }
                    }
                } catch (_: Exception) {
                    main.post { if (valid(g)) status.text = "QR indisponible ou expiré · actualisez-le." }
                }
            }
        }, 2_000L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!begun) refresh()
    }

    // A result that arrived while hidden is delivered once the window is visible again.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        active = visibility == VISIBLE
        pending?.takeIf { active }?.let { pending = null; connected(it) }
    }

    override fun onDetachedFromWindow() { close(); super.onDetachedFromWindow() }

    fun close() {
        closed = true
        // Makes callbacks still queued or running fail valid, so none of them touches the view
        // after close.
        generation++
        key = ""
        pending = null
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }
}
