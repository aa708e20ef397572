/*
 * Builds the gold-on-dark labels, one-line text fields and buttons for the sign-in and search
 * screens, taking sizes, colours and the state background from TvStyle.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Vues dorées sur fond sombre des écrans de connexion et de recherche. */
object GoldUi {
    fun dp(ctx: Context, n: Int): Int = TvStyle.dp(ctx, n)

    /**
     * The size is in sp, so the text follows the user's font scale, while the padding is in dp.
     */
    fun label(ctx: Context, text: String, size: Float): TextView = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(TvStyle.GOLD)
        setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
    }

    fun field(ctx: Context, hint: String, password: Boolean = false): EditText = EditText(ctx).apply {
        this.hint = hint
        isSingleLine = true
        // The text class is combined with one variation, so a password field masks its input and
        // any other field stays plain text.
        inputType = InputType.TYPE_CLASS_TEXT or
            if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_NORMAL
        setTextColor(Color.WHITE)
        setHintTextColor(TvStyle.MUTED)
        setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
        background = TvStyle.states(ctx)
    }

    fun button(ctx: Context, title: String, action: () -> Unit): Button = Button(ctx).apply {
        text = title
        isAllCaps = false
        setTextColor(TvStyle.GOLD)
        setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        background = TvStyle.states(ctx)
        // The click listener runs the given action on each tap.
        setOnClickListener { action() }
    }
}
