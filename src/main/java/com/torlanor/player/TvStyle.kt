/*
 * Builds the TV screen's widgets in code with shared colours and backgrounds. Every pixel size
 * goes through dp(). field() and action() both use the states() background, so a focused control
 * gets a gold outline and a pressed one gets a darker gold fill. The colour constants are ARGB
 * ints with full alpha, read by VodDetails and other screens.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Couleurs et vues de l'écran TV. */
object TvStyle {
    val BG: Int = 0xFF120C1A.toInt()
    val PANEL: Int = 0xFF1E1529.toInt()
    val GOLD: Int = 0xFFE2B64C.toInt()
    val MUTED: Int = 0xFF9C90AB.toInt()

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 6 dp at density 1.5
     * gives 9.5, which becomes 9, and 2 dp at density 1.75 gives 4.0, which becomes 4.
     */
    fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun label(ctx: Context, text: String, size: Float): TextView = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(Color.WHITE)
    }

    fun field(ctx: Context, hint: String): EditText = EditText(ctx).apply {
        this.hint = hint
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(Color.WHITE)
        setHintTextColor(MUTED)
        setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
        background = states(ctx)
    }

    fun action(ctx: Context, title: String, fn: () -> Unit): Button = Button(ctx).apply {
        text = title
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
        // minHeight (TextView) and minimumHeight (View) are both cleared so the button's height
        // follows its text and padding instead of a themed minimum.
        minHeight = 0; minimumHeight = 0
        background = states(ctx)
        setOnClickListener { fn() }
    }

    /**
     * Corner radius and stroke width are converted per call, so every state layer matches the
     * context's density.
     */
    private fun shape(ctx: Context, fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(ctx, 6).toFloat()
        setStroke(dp(ctx, 2), stroke)
    }

    /** Fond qui distingue focus (contour doré), appui et sélection (activated). */
    fun states(ctx: Context, activated: Boolean = false): Drawable = StateListDrawable().apply {
        // StateListDrawable uses the first layer whose states match, in insertion order. A view
        // that is both pressed and focused shows the pressed fill, and the empty state set must
        // stay last as the catch-all. Activated sits after focused, so a focused activated button
        // still shows the focus colours.
        addState(intArrayOf(android.R.attr.state_pressed), shape(ctx, 0xFF5A4520.toInt(), GOLD))
        addState(intArrayOf(android.R.attr.state_focused), shape(ctx, 0xFF33264A.toInt(), GOLD))
        if (activated) addState(intArrayOf(android.R.attr.state_activated), shape(ctx, 0xFF2C2140.toInt(), 0xFF6E5A2E.toInt()))
        addState(intArrayOf(), shape(ctx, PANEL, Color.TRANSPARENT))
    }
}
