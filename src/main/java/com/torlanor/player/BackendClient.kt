/*
 * Holds the client's shared network state in one singleton and sends calls either through the
 * current DirectSession or as JSON POSTs to the panel. A login, or restoreDirect, builds the
 * DirectSession and copies its login reply into the volatile fields. Later requests go through
 * that session's handle and fall back to a plain panel POST when it returns null. Before any
 * network work, each call saves the session, token and generation counter, and it writes results
 * back only if none of them changed. clear() bumps the generation under stateLock, so any reply
 * still in flight is discarded.
 */
package com.torlanor.player

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

// Accès réseau du client : requêtes au panel et session directe en cours.
object BackendClient {
    @Volatile
    var serverId: String = ""
    @Volatile
    var maintenance: JSONObject = JSONObject()
    @Volatile
    var token: String = ""
    @Volatile
    var revision: String = ""
    @Volatile
    var subscription: JSONObject = JSONObject()
    @Volatile
    var userAgent: String = NetworkIdentity.DEFAULT
    /**
     * Stays null until a login or restoreDirect. While it is null, request sends everything
     * straight to the panel, and providerInfo, streamVod and scoped fail with 401.
     */
    @Volatile
    private var direct: DirectSession? = null

    // Incrémenté par clear() pour invalider les réponses des requêtes encore en cours.
    private val generation = AtomicLong(0)
    private val stateLock = Any()

    /**
     * Both adapters call panelRequest. This one passes the caller's connection callback through,
     * so the caller can reach the live connection; panel always passes null.
     */
    private val trackedPanel: (String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String =
        { path, body, bearer, connection -> panelRequest(path, body, connection, bearer) }
    private val panel: (String, JSONObject, String) -> String =
        { path, body, bearer -> panelRequest(path, body, null, bearer) }

    internal fun presenceIdentity(): JSONObject? = direct?.presenceIdentity()

    internal fun deviceCommand(path: String, body: JSONObject): JSONObject {
        // Only the poll and ack routes are accepted; any other path makes require throw
        // IllegalArgumentException. The empty bearer means panelRequest sends no Authorization
        // header.
        require(path in setOf("/api/device/commands/poll", "/api/device/commands/ack"))
        return JSONObject(panelRequest(path, body, null, bearer = ""))
    }

    internal fun sendPresence(body: JSONObject, bearer: String) {
        val connection = DeviceNetwork.open(URL(endpoint("/api/client/presence")))
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 4000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("X-TORLANOR-Session", bearer)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode makes the request go out and waits for the status. The status
            // and body are then dropped, so an HTTP error here is not reported to the caller.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    fun exportDirect(): JSONObject? = direct?.snapshot()

    fun restoreDirect(data: JSONObject?) = restoreDirect(data, panel, null, trackedPanel)

    internal fun restoreDirect(
        data: JSONObject?,
        panelTransport: (String, JSONObject, String) -> String,
        providerTransport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)?,
        tracked: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String)? = null,
    ) {
        // Null data only drops the session; server id, token and the other fields keep their
        // values.
        direct = data?.let { DirectSession.restore(it, panelTransport, providerTransport, tracked) }
        direct?.let { applySession(JSONObject(it.loginReply())) }
    }

    /**
     * Each missing key is handled differently. server_id and maintenance keep their old values,
     * subscription resets to an empty object, and revision changes only when route_revision is
     * non-empty.
     */
    private fun applySession(data: JSONObject) {
        serverId = data.optString("server_id", serverId)
        maintenance = data.optJSONObject("maintenance") ?: maintenance
        subscription = data.optJSONObject("subscription") ?: JSONObject()
        userAgent = NetworkIdentity.effective(data.optString("user_agent", NetworkIdentity.DEFAULT))
        data.optString("route_revision").takeIf { it.isNotEmpty() }?.let { revision = it }
    }

    /**
     * With a PHP entry point, the path's route moves into an encoded r= parameter and its query
     * string is appended. For example, "/api/login" becomes origin + "?r=%2Fapi%2Flogin". Other
     * origins just have the path appended.
     */
    fun endpoint(path: String): String {
        val origin = BuildConfig.API_BASE_URL.trimEnd('/')
        // Un point d'entrée PHP reçoit la route dans le paramètre r=.
        if (origin.substringBefore('?').endsWith(".php", ignoreCase = true)) {
            val route = path.substringBefore('?')
            val params = path.substringAfter('?', "") +
                if (path.startsWith("/updates/")) "&app_variant=${AppEdition.id}" else ""
            return origin + "?r=" + URLEncoder.encode(route, "UTF-8") +
                if (params.isEmpty()) "" else "&$params"
        }
        return origin + path
    }

    fun request(path: String, body: JSONObject = JSONObject(), connectionHandle: ((HttpURLConnection?) -> Unit)? = null): String {
        AppEdition.check(path, body)
        if (path == "/api/login") {
            // The generation is saved before the slow login. If clear() runs in the meantime, the
            // new session is thrown away with a 499 instead of being installed.
            val previousGeneration = generation.get()
            val session = DirectSession.login(body, panel, connectionHandle = connectionHandle) { endpoint, payload, bearer, connection -> panelRequest(endpoint, payload, connection, bearer) }
            val reply = session.loginReply()
            synchronized(stateLock) {
                if (previousGeneration != generation.get()) throw BackendError(499, "Connexion annulée.")
                direct = session
                applySession(JSONObject(reply))
            }
            return reply
        }

        val session = direct
        val bearer = token
        val previousGeneration = generation.get()
        val answer = try {
            // If there is no session, or handle returns null, the call goes to the panel with the
            // saved token. The early return skips the state write-back and metadata enrichment
            // below.
            session?.handle(path, body, connectionHandle) ?: return panelRequest(path, body, connectionHandle, bearer = bearer)
        } catch (error: BackendError) {
            // Failures from both the session and the panel fallback are logged with their status
            // before being rethrown.
            DiagnosticInfo.failure(path, error.status)
            throw error
        }
        synchronized(stateLock) {
            // Reply data is applied only if the session, token and generation are all unchanged
            // since the request started. Otherwise a reply meant for a cleared or different
            // account would overwrite the current state.
            if (session === direct && bearer == token && previousGeneration == generation.get()) {
                session?.currentUserAgent()?.let { userAgent = it }
                if (path == "/api/session") applySession(JSONObject(answer))
                if (path == "/api/maintenance") maintenance = JSONObject(answer)
            }
        }
        // Metadata is enriched only while the same session and generation are current; the token
        // is not compared here.
        return if (path == "/api/metadata" && session === direct && previousGeneration == generation.get()) {
            Experience.enrich(body.optString("kind"), body.optString("id"), JSONObject(answer)).toString()
        } else answer
    }

    internal fun hasDirectSession(): Boolean = direct != null

    internal fun providerInfo(kind: String, id: String, connection: ((HttpURLConnection?) -> Unit)?): JSONObject {
        AppEdition.require(kind)
        val session = direct
            ?: throw BackendError(401, "Connectez-vous.")
        val bearer = token
        val generationAtStart = generation.get()
        var result = JSONObject()
        // The account is checked inside the callback before the reader is parsed, and checked
        // again afterwards. If the callback never runs, the result stays an empty object.
        session.vodInfo(kind, id, connection) { reader ->
            if (session !== direct || bearer != token || generationAtStart != generation.get()) {
                throw BackendError(499, "Compte modifié.")
            }
            result = ProviderInfoSummary.read(reader, kind == "series")
        }
        if (session !== direct || bearer != token || generationAtStart != generation.get()) {
            throw BackendError(499, "Compte modifié.")
        }
        synchronized(stateLock) {
            if (session === direct && bearer == token && generationAtStart == generation.get()) {
                userAgent = session.currentUserAgent()
            }
        }
        return result
    }

    internal fun streamVod(body: JSONObject, connectionHandle: ((HttpURLConnection?) -> Unit)?, consume: (Reader) -> Unit) {
        AppEdition.check("/api/catalog", body)
        val session = direct
            ?: throw BackendError(401, "Connectez-vous.")
        val bearer = token
        val generationAtStart = generation.get()
        // The checks come before and after consume. If the account changes during consumption, the
        // call still fails with 499 even though the caller has already read the data.
        session.vodCatalog(body, connectionHandle) { reader ->
            if (session !== direct || bearer != token || generationAtStart != generation.get()) throw BackendError(499, "Compte modifié.")
            consume(reader)
            if (session !== direct || bearer != token || generationAtStart != generation.get()) throw BackendError(499, "Compte modifié.")
        }
        synchronized(stateLock) {
            if (session === direct && bearer == token && generationAtStart == generation.get()) userAgent = session.currentUserAgent()
        }
    }

    private fun panelRequest(path: String, body: JSONObject, connectionHandle: ((HttpURLConnection?) -> Unit)?, bearer: String): String {
        // This adds fields to the caller's body object itself, not to a copy.
        if (path == "/api/options") body.put("app_variant", AppEdition.id).put("package_name", BuildConfig.APPLICATION_ID)
        val connection = DeviceNetwork.open(URL(endpoint(path)))
        // The handle gets the connection before any I/O and gets null in the finally block. That
        // lets a caller disconnect an in-flight request and then forget it.
        connectionHandle?.invoke(connection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            // The three short status routes time out after 15 seconds; every other route is
            // allowed 180 seconds.
            connection.readTimeout = if (path in setOf("/api/client/connection", "/api/session", "/api/maintenance")) 15000 else 180000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", userAgent)
            if (bearer.isNotEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer $bearer")
                connection.setRequestProperty("X-TORLANOR-Session", bearer)
            }

            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // A missing stream is read as "{}". An HTTP status of 400 or more reads the error
            // stream instead.
            val answer = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            // The message comes from the JSON "error" field. If that field is unparsable or blank,
            // a generic message with the status is used.
            if (status >= 400) throw BackendError(status, runCatching { JSONObject(answer).optString("error") }.getOrDefault("").ifBlank { "Le panel répond HTTP $status. Réessayez." })

            if (answer.isBlank()) throw BackendError(502, "Le panel renvoie une réponse vide.")
            connection.getHeaderField("X-TORLANOR-Route")?.takeIf { it.isNotBlank() }?.let {
                // The route header updates revision only when this request used the current token,
                // so replies for an older account are ignored.
                if (bearer == token) revision = it
            }
            if (path == "/api/session" && bearer == token) {
                val data = JSONObject(answer)
                serverId = data.optString("server_id", serverId)
                maintenance = data.optJSONObject("maintenance") ?: maintenance
                subscription = data.optJSONObject("subscription") ?: JSONObject()
                userAgent = NetworkIdentity.effective(data.optString("user_agent", NetworkIdentity.DEFAULT))
            }
            // A maintenance query for an explicit server_id does not replace the shared
            // maintenance state.
            if (path == "/api/maintenance" && !body.has("server_id") && bearer == token) {
                maintenance = JSONObject(answer)
                serverId = maintenance.optString("server_id", serverId)
            }
            return answer
        } finally {
            connection.disconnect()
            connectionHandle?.invoke(null)
        }
    }

    /**
     * The token must still equal the expected one, both when the session is read under the lock
     * and again after handle returns. A null answer from handle becomes a 404.
     */
    internal fun scoped(path: String, body: JSONObject, expected: String): String {
        val session = synchronized(stateLock) {
            if (token != expected) throw BackendError(499, "Compte modifié.")
            direct ?: throw BackendError(401, "Connectez-vous.")
        }
        val answer = session.handle(path, body, null) ?: throw BackendError(404, "Fonction indisponible.")
        if (token != expected || direct !== session) throw BackendError(499, "Compte modifié.")
        return answer
    }

    /**
     * This returns an empty string unless maintenance has active set to true. errorText then uses
     * the fallback.
     */
    fun maintenanceText(): String = if (maintenance.optBoolean("active"))
        "Maintenance · ${maintenance.optString("server_name")} : ${maintenance.optString("message")}"
    else ""
    fun errorText(fallback: String) = maintenanceText().ifBlank { fallback }

    fun clear() = synchronized(stateLock) {
        // The generation is bumped first, under the same lock the write-backs use. Any request
        // that saved the old value then fails its comparison and leaves the reset fields alone.
        generation.incrementAndGet()
        direct = null
        serverId = ""
        maintenance = JSONObject()
        token = ""
        revision = ""
        subscription = JSONObject()
        userAgent = NetworkIdentity.DEFAULT
    }
}
