/*
 * Creates spinners and fills them with labels. The selected item is drawn in white, and the
 * drop-down rows use the platform's dropdown layout.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

/** Liste déroulante aux textes lisibles sur fond sombre. */
object GoldChoices {
    fun spinner(ctx: Context): Spinner = Spinner(ctx)

    fun set(spinner: Spinner, labels: List<String>) {
        // The labels are copied into a new ArrayList, so later changes to the caller's list do not
        // reach the adapter.
        spinner.adapter = object : ArrayAdapter<String>(spinner.context, android.R.layout.simple_spinner_item, ArrayList(labels)) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { (it as? TextView)?.setTextColor(Color.WHITE) }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }
}
