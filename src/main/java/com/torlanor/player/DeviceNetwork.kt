/*
 * Opens HTTP connections through the device's HTTP proxy when one is set, and directly otherwise;
 * the proxy is read again on each call.
 */
package com.torlanor.player

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object DeviceNetwork {
    /** Proxy de l'appareil (Android le publie dans http.proxyHost/http.proxyPort), sinon aucun. */
    val proxy: Proxy
        get() {
            val host = System.getProperty("http.proxyHost").orEmpty().trim()
            if (host.isEmpty()) return Proxy.NO_PROXY
            // A missing, non-numeric or out-of-range port falls back to 80, and the host is left
            // unresolved.
            val port = System.getProperty("http.proxyPort")?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 80
            return Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))
        }

    fun open(url: URL): HttpURLConnection = url.openConnection(proxy) as HttpURLConnection
}
