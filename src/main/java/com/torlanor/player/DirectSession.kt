/*
 * Answers app requests for a signed-in account. handle() turns each path into a provider
 * player_api.php query, a guide built from the provider's EPG, a playback URL, or a forward to the
 * panel. The panel's login reply, kept whole in config, supplies the provider URL and credentials,
 * which are read once at construction. Provider reads use an injected transport when the session
 * was restored with one, and a direct HttpURLConnection otherwise. Replay URLs depend on a clock
 * offset that only guide() learns, so a guide request should come before replay playback.
 */
package com.torlanor.player

import java.io.Reader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// Session connectée : le panel fournit le compte, le serveur IPTV (API Xtream Codes) les contenus.
class DirectSession private constructor(
    private val username: String,
    private val password: String,
    reply: JSONObject,
    private val panel: (String, JSONObject, String) -> String,
    private val providerTransport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)?,
    private val tracked: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String)?,
) {
    /**
     * The login reply, provider included. Replaced whole (never edited in place) so readers on
     * other threads always see a complete copy.
     */
    @Volatile private var config: JSONObject = JSONObject(reply.toString())
    // Offset of the provider's local clock from UTC, learnt from the guide's "start" fields;
    // timeshift URLs are written in that local time.
    @Volatile private var providerOffset = 0L
    /**
     * Read once here, and forward() never copies a "provider" key into config, so these stay as at
     * login. getJSONObject and getString throw JSONException when a field is missing.
     */
    private val base = reply.getJSONObject("provider").getString("url").trimEnd('/')
    private val account = reply.getJSONObject("provider").getString("username")
    private val secret = reply.getJSONObject("provider").getString("password")

    companion object {
        // handle() forwards these paths, and any path under /api/client/experience/, to the panel.
        private val panelRoutes = setOf("/api/session", "/api/maintenance", "/api/client/experience")

        fun login(
            body: JSONObject,
            panel: (String, JSONObject, String) -> String,
            connectionHandle: ((HttpURLConnection?) -> Unit)? = null,
            tracked: (String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String,
        ): DirectSession {
            // The login request always goes through the tracked transport with an empty bearer
            // token.
            val reply = JSONObject(tracked("/api/login", body, "", connectionHandle))
            // A reply without client_token or a provider URL is refused with 502 before the
            // constructor can fail on it.
            if (reply.optString("client_token").isBlank() || reply.optJSONObject("provider")?.optString("url").isNullOrBlank())
                throw BackendError(502, "Le panel renvoie une connexion incomplète.")
            // Sessions built here have no provider transport, so their provider reads open
            // connections directly.
            return DirectSession(body.optString("username"), body.optString("password"), reply, panel, null, tracked)
        }

        // Reads the shape written by snapshot(). A missing username or config throws
        // JSONException; a missing password becomes "".
        fun restore(
            data: JSONObject,
            panelTransport: (String, JSONObject, String) -> String,
            providerTransport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)?,
            tracked: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String)?,
        ): DirectSession = DirectSession(
            data.getString("username"), data.optString("password"), data.getJSONObject("config"),
            panelTransport, providerTransport, tracked,
        )
    }

    // The provider's credentials stay inside the session.
    fun loginReply(): String = JSONObject(config.toString()).apply { remove("provider") }.toString()

    /**
     * config is copied, so changes the caller makes to the result never reach the session.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("username", username)
        .put("password", password)
        .put("config", JSONObject(config.toString()))

    /**
     * config is read once through let, so all three fields come from the same copy even if
     * forward() replaces it meanwhile.
     */
    fun presenceIdentity(): JSONObject = config.let {
        JSONObject().put("server_id", it.optString("server_id")).put("username", username)
            .put("client_token", it.optString("client_token"))
    }

    fun currentUserAgent(): String = NetworkIdentity.effective(config.optString("user_agent"))

    /**
     * Returns null for any other path. Catalogue and metadata reads use the long timeout, the
     * guide the short one, and play only builds a URL without any network call.
     */
    fun handle(path: String, body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?): String? = when {
        path == "/api/catalog" -> read(api(body), true, connection)
        path == "/api/guide" -> guide(body.optString("stream_id"), connection)
        path == "/api/play" -> play(body)
        path == "/api/metadata" -> read(info(body.optString("kind"), body.optString("id")), true, connection)
        path in panelRoutes || path.startsWith("/api/client/experience/") -> forward(path, body, connection)
        else -> null
    }

    /**
     * Only action and a non-empty category_id reach the provider. The answer is handed to consume
     * as a stream instead of being read into one String.
     */
    fun vodCatalog(body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?, consume: (Reader) -> Unit) {
        val query = JSONObject().put("action", body.optString("action"))
        body.optString("category_id").takeIf { it.isNotEmpty() }?.let { query.put("category_id", it) }
        stream(api(query), true, connection, consume)
    }

    fun vodInfo(kind: String, id: String, connection: ((HttpURLConnection?) -> Unit)?, consume: (Reader) -> Unit) =
        stream(info(kind, id), true, connection, consume)

    /**
     * Uses the tracked transport only when both it and a connection callback exist, and the plain
     * panel call otherwise; both get the session's client_token as bearer.
     */
    private fun forward(path: String, body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?): String {
        val bearer = config.optString("client_token")
        val answer = if (connection != null && tracked != null) tracked.invoke(path, body, bearer, connection) else panel(path, body, bearer)
        // The saved session follows the panel's latest state (user agent, maintenance, subscription).
        if (path == "/api/session" || (path == "/api/maintenance" && !body.has("server_id"))) synchronized(this) {
            // A non-object answer throws JSONException here, before config is touched.
            val data = JSONObject(answer)
            val next = JSONObject(config.toString())
            if (path == "/api/maintenance") next.put("maintenance", data)
            else for (key in data.keys()) if (key != "provider" && key != "client_token") next.put(key, data.get(key))
            config = next
        }
        return answer
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    /**
     * URLEncoder writes a space as '+', which is only meant for query strings; path segments need
     * %20, so "a b" becomes "a%20b".
     */
    private fun segment(value: String) = encode(value).replace("+", "%20")

    private fun api(query: JSONObject): String = buildString {
        // {"action":"get_live_streams","category_id":"5"} gives
        // base/player_api.php?username=u&password=p&action=get_live_streams&category_id=5.
        // _refresh, username and password keys in the query never reach the provider.
        append("$base/player_api.php?username=${encode(account)}&password=${encode(secret)}")
        for (key in query.keys()) if (key !in setOf("_refresh", "username", "password"))
            append("&${encode(key)}=${encode(query.optString(key))}")
    }

    /**
     * Any kind other than "series" is looked up as a film.
     */
    private fun info(kind: String, id: String): String =
        if (kind == "series") api(JSONObject().put("action", "get_series_info").put("series_id", id))
        else api(JSONObject().put("action", "get_vod_info").put("vod_id", id))

    private fun guide(streamId: String, connection: ((HttpURLConnection?) -> Unit)?): String {
        val data = read(api(JSONObject().put("action", "get_simple_data_table").put("stream_id", streamId)), false, connection)
        // An answer that is not JSON, or has no epg_listings, gives an empty event list instead of
        // an error.
        val listings = runCatching { JSONObject(data).optJSONArray("epg_listings") }.getOrNull() ?: JSONArray()
        val now = Instant.now().epochSecond
        // Archive days of the channel when its catalogue row is known.
        val channel = CatalogVariants.find("live", streamId)
        // 0 when the channel row is unknown, which the replay check below treats as no day limit.
        val days = channel?.optInt("tv_archive_duration") ?: 0
        val local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val events = (0 until listings.length()).mapNotNull { listings.optJSONObject(it) }.map { row ->
            val start = row.optLong("start_timestamp")
            val end = row.optLong("stop_timestamp")
            // Each parsable row overwrites the offset, so the last one wins. A local start one
            // hour ahead of start_timestamp gives 3600; a row that fails to parse leaves the
            // offset unchanged.
            runCatching { providerOffset = LocalDateTime.parse(row.getString("start"), local).toEpochSecond(ZoneOffset.UTC) - start }
            // has_archive may be 1 or true. Without that field the channel's tv_archive decides,
            // and an unknown channel means no archive.
            val archived = if (row.has("has_archive")) row.optInt("has_archive") == 1 || row.optBoolean("has_archive")
                else channel?.optInt("tv_archive") == 1
            // Replay needs archive, a programme that has ended (end in 1..now) and, under a day
            // limit, a recent enough start: with 7 days, a show that started 8 days ago is not
            // offered.
            JSONObject()
                .put("id", row.optString("id"))
                .put("title", text(row.optString("title")))
                .put("start", start)
                .put("end", end)
                .put("synopsis", text(row.optString("description")))
                .put("replay_available", archived && end in 1..now && (days <= 0 || now - start <= days * 86400L))
        }.sortedBy { it.optLong("start") }
        // Events are sorted by start time, whatever order the provider listed them in.
        return JSONObject().put("events", JSONArray(events)).toString()
    }

    // EPG titles and descriptions arrive base64-encoded.
    private fun text(value: String): String =
        runCatching { String(Base64.getDecoder().decode(value.trim()), Charsets.UTF_8) }.getOrDefault(value)

    private fun play(body: JSONObject): String {
        val kind = body.optString("kind")
        // Encoded as a path segment, so spaces in the id become %20 rather than '+'.
        val id = segment(body.optString("id"))
        val credentials = "${segment(account)}/${segment(secret)}"
        // Live id 42 without an extension gives base/live/user/pass/42.ts; films and episodes
        // default to mp4.
        val url = when (kind) {
            "live", "movie", "series" -> "$base/$kind/$credentials/$id.${body.optString("extension").ifBlank { if (kind == "live") "ts" else "mp4" }}"
            "replay" -> {
                val start = body.optLong("start")
                val end = body.optLong("end")
                // A missing start, or an end not after the start, is refused with 400.
                if (start <= 0 || end <= start) throw BackendError(400, "Programme de replay invalide.")
                // The start plus providerOffset gives the provider's local wall time. The duration
                // is rounded up to whole minutes, so 3601 s becomes (3601+59)/60 = 61.
                val at = LocalDateTime.ofEpochSecond(start + providerOffset, 0, ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
                "$base/timeshift/$credentials/${(end - start + 59) / 60}/$at/$id.ts"
            }
            else -> throw BackendError(400, "Type de lecture inconnu.")
        }
        // The user agent is returned with the URL, so playback can send the same one the session
        // uses.
        return JSONObject().put("url", url).put("user_agent", currentUserAgent()).toString()
    }

    private fun read(url: String, long: Boolean, connection: ((HttpURLConnection?) -> Unit)?): String {
        // A blank or whitespace-only answer becomes a 502 instead of being returned.
        var answer = ""
        stream(url, long, connection) { answer = it.readText() }
        if (answer.isBlank()) throw BackendError(502, "Le serveur IPTV renvoie une réponse vide.")
        return answer
    }

    // Provider transport: (url, user agent, long read, connection callback) -> answer text.
    private fun stream(url: String, long: Boolean, connection: ((HttpURLConnection?) -> Unit)?, consume: (Reader) -> Unit) {
        // With an injected transport, the whole answer is fetched as text and given to consume
        // through a StringReader, and the direct connection below is skipped.
        providerTransport?.let { transport ->
            StringReader(transport(url, currentUserAgent(), long, connection)).use(consume)
            return
        }
        val request = DeviceNetwork.open(URL(url))
        // The callback gets the connection before the request and null after it is disconnected;
        // the finally block makes sure null is also sent on failure.
        connection?.invoke(request)
        try {
            request.connectTimeout = 12000
            // 3 minutes for long reads and 15 s otherwise; connecting gets 12 s either way.
            request.readTimeout = if (long) 180000 else 15000
            request.setRequestProperty("User-Agent", currentUserAgent())
            val status = request.responseCode
            // Statuses of 400 and above become BackendError with that status; ContentLoadRecovery
            // does not retry 400, 401, 403 or 404.
            if (status >= 400) throw BackendError(status, "Le serveur IPTV répond HTTP $status. Réessayez.")
            // The body is always decoded as UTF-8, whatever charset the server declares.
            request.inputStream.bufferedReader(Charsets.UTF_8).use(consume)
        } finally {
            request.disconnect()
            connection?.invoke(null)
        }
    }
}
