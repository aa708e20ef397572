package com.torlanor.player

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * Un appui de 2 s (toucher, ou touche centrale/Entrée) lance l'action une fois. Un appui court
 * reste un clic normal ; après l'action, le relâchement ne clique pas.
 */
object TwoSecondHold {
    private val handler = Handler(Looper.getMainLooper())

    fun bind(view: View, action: () -> Unit, enabled: () -> Boolean) {
        var fired = false
        val hold = Runnable { if (enabled()) { fired = true; action() } }
        fun start() { fired = false; handler.removeCallbacks(hold); handler.postDelayed(hold, 2_000L) }
        fun stop(): Boolean { handler.removeCallbacks(hold); val done = fired; fired = false; return done }
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { start(); false }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (stop() && event.actionMasked == MotionEvent.ACTION_UP) {
                    // Cancels the view's own press so the release is not a click.
                    val cancel = MotionEvent.obtain(event).apply { setAction(MotionEvent.ACTION_CANCEL) }
                    v.onTouchEvent(cancel); cancel.recycle(); true
                } else false
                else -> false
            }
        }
        view.setOnKeyListener { v, code, event ->
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) false
            else when (event.action) {
                KeyEvent.ACTION_DOWN -> { if (event.repeatCount == 0) start(); false }
                KeyEvent.ACTION_UP -> if (stop()) { v.isPressed = false; true } else false
                else -> false
            }
        }
    }
}
