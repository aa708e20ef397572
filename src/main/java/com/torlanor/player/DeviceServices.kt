/*
 * Small helpers over Android system services; get() throws IllegalStateException naming the
 * service when it is unavailable.
 */
package com.torlanor.player

import android.content.Context
import android.net.ConnectivityManager

object DeviceServices {
    fun <T : Any> get(c: Context, type: Class<T>): T =
        checkNotNull(c.getSystemService(type)) { "Service ${type.simpleName} indisponible." }

    /** Identifiant du réseau actif, 0 sans réseau. */
    fun networkHandle(m: ConnectivityManager): Long = m.activeNetwork?.networkHandle ?: 0L
}
