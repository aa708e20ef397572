/*
 * Tracks the activities that exist and how many are started, reporting foreground state to
 * ClientPresence, and closes screens when the current account is removed.
 */
package com.torlanor.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.LinkedHashSet

class TorlanorApplication : Application(), Application.ActivityLifecycleCallbacks {
    private var started = 0
    /**
     * Activities from creation to destruction, in creation order.
     */
    private val activities = LinkedHashSet<Activity>()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate(); registerActivityLifecycleCallbacks(this); Experience.initialize(this); ClientPresence.initialize(this)
    }

    override fun onActivityStarted(a: Activity) { started++; ClientPresence.foreground(true) }
    override fun onActivityStopped(a: Activity) {
        // Background is reported only if no activity starts within 750 ms, so switching screens
        // does not flip presence.
        started--; main.postDelayed({ if (started == 0) ClientPresence.foreground(false) }, 750L)
    }
    override fun onActivityCreated(a: Activity, b: Bundle?) { activities.add(a) }
    override fun onActivityDestroyed(a: Activity) { activities.remove(a) }
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}

    internal fun accountRemoved(server: String, username: String) {
        main.post {
            val identity = BackendClient.presenceIdentity() ?: return@post
            // Acts only when the removed account matches the current presence identity; a null
            // identity does nothing.
            if (identity.optString("server_id") == server && identity.optString("username").trim() == username) {
                // Close every other screen, then let the main screens handle the removed account.
                activities.toList().filter { it !is MainActivity }.forEach { it.finish() }
                activities.toList().filterIsInstance<MainActivity>().forEach { it.accountRemoved(server, username) }
            }
        }
    }
}
