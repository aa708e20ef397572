/*
 * Screen helpers: widths under 600 dp count as compact, and televisions or devices whose smallest
 * width reaches 600 dp get sensor landscape.
 */
package com.torlanor.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

object DeviceUi {
    fun widthDp(a: Activity): Int = a.resources.configuration.screenWidthDp

    fun compact(a: Activity): Boolean = widthDp(a) < 600

    /** Paysage sur tablette et téléviseur ; l'orientation des téléphones reste libre. */
    fun preferLandscape(a: Activity) {
        val configuration = a.resources.configuration
        val tv = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        if (tv || configuration.smallestScreenWidthDp >= 600) a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
