/*
 * Reports this app instance's presence to a backend and polls it for account-removal commands. All
 * network work runs on one scheduled worker thread. initialize starts a 30-second tick that, while
 * the app is visible, sends "active" for the current binding and polls for commands. bind,
 * disconnect and foreground queue extra sends when the identity or visibility changes, and the
 * worker compares the volatile binding and visible against captured values to drop sends for an
 * identity that has been replaced. send and commands do nothing until initialize has stored the
 * Application.
 */
package com.torlanor.player

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ClientPresence {
    /**
     * The single thread runs every send and poll in order, so the cache fields below are only read
     * and written on it.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val http = OkHttpClient.Builder()
        .proxy(DeviceNetwork.proxy)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()
    private var app: Application? = null
    @Volatile private var binding: JSONObject? = null
    @Volatile private var visible = false
    private var cachedNetwork = 0L
    private var cachedAt = 0L
    private var ipv4 = ""
    private var ipv6 = ""

    fun initialize(application: Application) {
        app = application
        // The first tick runs 30 seconds after initialize, and a tick is skipped entirely while
        // the app is not visible.
        worker.scheduleAtFixedRate(
            { if (visible) { binding?.let { send(it, "active") }; commands() } },
            30, 30, TimeUnit.SECONDS
        )
    }

    fun bind() {
        val identity = BackendClient.presenceIdentity() ?: return
        binding = identity
        // The identity captured here is compared on the worker, so a bind or disconnect that lands
        // before the task runs cancels this send.
        if (visible) worker.execute {
            if (binding == identity) {
                send(identity, "active")
                commands()
            }
        }
    }

    fun disconnect() {
        val identity = binding ?: return
        // binding is cleared before the task is queued so pending active sends see a mismatch,
        // while the offline send still uses the captured identity.
        binding = null
        worker.execute { send(identity, "offline") }
    }

    fun foreground(value: Boolean) {
        // Repeating the same visibility is a no-op, so no duplicate status sends are queued.
        if (visible == value) return
        visible = value
        val identity = binding
        worker.execute {
            if (identity != null && binding == identity) {
                // The status follows visible at run time, so if visibility flips again before this
                // task runs, the newer state is reported.
                send(identity, if (visible) "active" else "background")
            }
            if (value) commands()
        }
    }

    private fun send(identity: JSONObject, status: String) {
        val application = app ?: return
        try {
            if (status == "active") {
                val network = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val handle = DeviceServices.networkHandle(network)
                val now = System.currentTimeMillis()
                // The address is looked up again when the network handle changes, when no lookup
                // has happened (cachedAt 0), or when the last one is older than 15 minutes. For
                // example, on the same network, a lookup from 16 minutes ago is refreshed.
                if (handle != cachedNetwork || !(cachedAt != 0L && now - cachedAt <= 15 * 60 * 1000L)) {
                    cachedNetwork = handle
                    cachedAt = now
                    ipv4 = ip(4)
                    ipv6 = ""
                }
                // The lookup can take seconds, so an active send is dropped if the identity
                // changed or the app left the foreground meanwhile.
                if (binding != identity || !visible) return
            }

            val preferences = application.getSharedPreferences("client_presence", Application.MODE_PRIVATE)
            // The installation id and key are created on the first send and kept afterwards. The
            // key is two UUIDs with hyphens removed, 64 hex characters.
            val installation = preferences.getString("id", null) ?: UUID.randomUUID().toString().replace("-", "")
            val key = preferences.getString("key", null) ?: "${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", "")
            val sequence = preferences.getLong("sequence", 0) + 1
            // commit writes synchronously, and the send is skipped if it fails, so a sequence
            // number is never sent unless it was stored.
            if (!preferences.edit()
                    .putString("id", installation)
                    .putString("key", key)
                    .putLong("sequence", sequence)
                    .commit()
            ) return

            val body = JSONObject()
                .put("installation_id", installation)
                .put("installation_key", key)
                .put("sequence", sequence)
                .put("username", identity.getString("username"))
                .put("platform", "android")
                .put("version", BuildConfig.VERSION_NAME)
                .put("version_code", BuildConfig.VERSION_CODE)
                .put("account_controls", 1)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(160))
                .put("os", "Android ${Build.VERSION.RELEASE}")
                .put("status", status)
                .put("ipv4", ipv4)
                .put("ipv6", ipv6)
            // A fresh client token is preferred only while the binding is unchanged and the
            // current identity has the same username and server_id. Otherwise the captured
            // identity's token is used, as for the offline send after disconnect.
            val token = if (binding == identity) {
                BackendClient.presenceIdentity()
                    ?.takeIf {
                        it.optString("username") == identity.optString("username") &&
                            it.optString("server_id") == identity.optString("server_id")
                    }
                    ?.optString("client_token")
            } else null
            BackendClient.sendPresence(body, token ?: identity.getString("client_token"))
        } catch (e: Exception) {
        }
    }

    /**
     * Polling needs the id and key that a successful send stores, so it returns early before the
     * first send.
     */
    private fun commands() {
        val application = app ?: return
        try {
            val preferences = application.getSharedPreferences("client_presence", Application.MODE_PRIVATE)
            val installation = preferences.getString("id", null) ?: return
            val key = preferences.getString("key", null) ?: return
            val request = JSONObject()
                .put("installation_id", installation)
                .put("installation_key", key)
            val commands = BackendClient.deviceCommand("/api/device/commands/poll", request)
                .optJSONArray("commands") ?: return
            // At most 20 commands are handled per poll. Only remove_account is processed and
            // acknowledged; other types are skipped without an ack.
            for (index in 0 until minOf(20, commands.length())) {
                val command = commands.getJSONObject(index)
                if (command.optString("type") != "remove_account") continue
                val revocation = SessionStore.applyRemoval(application, command)
                if (revocation.applied) {
                    (application as? TorlanorApplication)?.accountRemoved(
                        command.getString("server_id"),
                        command.getString("username")
                    )
                }
                // Each handled removal is acknowledged whether or not it applied. The request is
                // copied through toString so the shared base object does not gain an id.
                BackendClient.deviceCommand(
                    "/api/device/commands/ack",
                    JSONObject(request.toString()).put("id", command.getString("id"))
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only family 4 performs a lookup; any other family returns an empty string.
     */
    private fun ip(family: Int): String {
        if (family != 4) return ""
        return runCatching {
            val host = if (family == 4) "api.ipify.org" else "api6.ipify.org"
            // Resolve the lookup host only to addresses of the requested family.
            val client = http.newBuilder().dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    Dns.SYSTEM.lookup(hostname).filter { (family == 4) == (it is Inet4Address) }
            }).build()
            client.newCall(Request.Builder().url("https://$host?format=json").build()).execute().use { response ->
                if (!response.isSuccessful) return@runCatching ""
                // peekBody reads at most 1024 bytes of the response.
                val value = JSONObject(response.peekBody(1024).string()).optString("ip")
                val literal = if (family == 4) Regex("[0-9.]{7,15}") else Regex("[0-9a-fA-F:]{3,39}")
                if (!literal.matches(value)) return@runCatching ""
                val address = InetAddress.getByName(value)
                // Wildcard, loopback, private, link-local and multicast addresses, or an address
                // of the wrong family, yield an empty string.
                if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isSiteLocalAddress ||
                    address.isLinkLocalAddress || address.isMulticastAddress ||
                    (family == 4) != (address is Inet4Address)
                ) ""
                else address.hostAddress.orEmpty()
            }
        }.getOrDefault("")
    }
}
