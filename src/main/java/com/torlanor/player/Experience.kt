/*
 * Holds per-installation client state: installation credentials, playback buffer choice,
 * server-driven policy, title corrections, one-time messages, metadata enrichment and syncing of
 * family records. initialize must run before installation, configuration or sync, since they read
 * app preferences through the stored context. configuration fills policy and corrections, which
 * buffer, software and correction then read. sync compares current family, favorite and resume
 * records against a stored baseline, sends the differences in batches, and writes server records
 * back into the stores. Requests capture BackendClient.token first and discard results if it has
 * changed.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Experience {
    /**
     * Set by initialize; enrich checks isInitialized so it can be called earlier and return its
     * input unchanged.
     */
    private lateinit var app: Context
    @Volatile private var policy = JSONObject()
    @Volatile private var corrections = mapOf<String, JSONObject>()
    /**
     * Token that was current when corrections was filled; correction compares it so entries from
     * another session are never returned.
     */
    @Volatile private var correctionsToken = ""
    /**
     * Message ids already displayed in this process, so repeated configuration responses do not
     * show the same dialog or toast twice.
     */
    private val shown = linkedSetOf<String>()

    fun initialize(c: Context) { app = c.applicationContext }
    fun installation(): JSONObject {
        val p = app.getSharedPreferences("client_presence", Context.MODE_PRIVATE)
        // Missing values are generated once and written back, so later calls return the same id
        // and key; check throws if the commit fails.
        val id = p.getString("id", null) ?: UUID.randomUUID().toString().replace("-", "")
        val key = p.getString("key", null) ?: "${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", "")
        check(p.edit().putString("id", id).putString("key", key).commit())
        return JSONObject().put("installation_id", id).put("installation_key", key)
    }
    fun buffer(c: Context, account: String): Int {
        val prefs = c.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE)
        val saved = prefs.getInt("buffer_ms", 0)
        // A saved value of 0 means automatic and falls back to the policy value, default 1500.
        // Saved 50 becomes 300 after the clamp; saved 0 with no policy gives 1500.
        val policyValue = policy.optInt("buffer_ms", 1500)
        return (if (saved <= 0) policyValue else saved).coerceIn(300, 20000)
    }
    /**
     * Software decoding is chosen only when the policy explicitly sets hardware to false; a
     * missing key keeps hardware on.
     */
    fun software(): Boolean = !policy.optBoolean("hardware", true)

    fun chooseBuffer(a: Activity, account: String, done: () -> Unit) {
        val values = intArrayOf(0, 500, 1500, 3000, 5000, 10000, 20000)
        val labels = arrayOf("Automatique · réglage du panel", "Rapide · 0,5 seconde", "Équilibré · 1,5 seconde", "Stable · 3 secondes", "Renforcé · 5 secondes", "Connexion instable · 10 secondes", "Maximum · 20 secondes")
        val prefs = a.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE)
        // The preselected row is the saved value's position in values; a saved value not in the
        // list gives -1, so no row is checked. Row 0 stores 0, which buffer treats as automatic.
        AlertDialog.Builder(a).setTitle("Mémoire tampon réseau")
            .setSingleChoiceItems(labels, values.indexOf(prefs.getInt("buffer_ms", 0))) { dialog, index ->
                prefs.edit().putInt("buffer_ms", values[index]).apply(); dialog.dismiss(); done()
            }.setNegativeButton("Fermer", null).show()
    }

    fun configuration(): JSONObject {
        val expectedToken = BackendClient.token
        val r = JSONObject(BackendClient.scoped("/api/client/experience", installation()
            .put("platform", "android")
            .put("username", BackendClient.exportDirect()?.optString("username").orEmpty()), expectedToken))
        val items = r.optJSONArray("corrections") ?: JSONArray()
        corrections = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
            .associateBy { "${it.optString("kind")}:${it.optString("media_id")}" }
        correctionsToken = expectedToken
        policy = r.optJSONObject("technical") ?: JSONObject()
        VodMetadata.revision(app, r.optString("metadata_revision")); return r
    }
    fun correction(kind: String, id: String): JSONObject? =
        if (correctionsToken == BackendClient.token) corrections["$kind:$id"] else null

    fun showMessages(a: Activity, r: JSONObject) {
        val messages = r.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until messages.length()) {
            val message = messages.optJSONObject(i) ?: continue
            if (shown.add(message.optString("id")))
                AlertDialog.Builder(a).setTitle(message.optString("title"))
                    .setMessage(message.optString("body")).setPositiveButton("Fermer", null).show()
        }
        val maintenance = r.optJSONObject("maintenance")?.optJSONArray("upcoming")
        if (maintenance != null && maintenance.length() > 0) {
            // Only the first upcoming maintenance entry is announced.
            val item = maintenance.getJSONObject(0)
            if (shown.add("maintenance:${item.optString("id")}"))
                Toast.makeText(a, "Maintenance prévue : ${
                    java.time.Instant.ofEpochSecond(item.optLong("start"))
                        .atZone(java.time.ZoneId.systemDefault())
                        .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"))
                } · ${item.optString("message")}", Toast.LENGTH_LONG).show()
        }
    }

    fun enrich(kind: String, id: String, data: JSONObject): JSONObject {
        if (!::app.isInitialized) return data
        val base = CatalogVariants.find(kind, id) ?: JSONObject()
        return try {
            val resolved = JSONObject(BackendClient.request("/api/client/experience/metadata", JSONObject()
                .put("kind", kind).put("id", id).put("title", base.optString("name"))
                .put("year", base.optString("year")).put("tmdb_id", base.optString("tmdb", base.optString("tmdb_id")))))
            val info = data.optJSONObject("info") ?: JSONObject()
            // The unavailable flag and blank values are skipped, so an empty server field never
            // overwrites existing info; title and trailer are renamed to the keys the info object
            // already uses.
            for (key in resolved.keys()) if (key != "unavailable" && resolved.optString(key).isNotBlank())
                info.put(when (key) { "title" -> "name"; "trailer" -> "youtube_trailer"; else -> key }, resolved.opt(key))
            // year is also copied to release_date.
            if (resolved.optString("year").isNotBlank()) info.put("release_date", resolved.optString("year"))
            data.put("info", info)
        } catch (_: Exception) { data }
    }

    // Canonical text form with sorted object keys, used to compare records.
    private fun stable(value: Any?): String = when (value) {
        // Keys are sorted so objects with equal content compare equal regardless of insertion
        // order: {"b":1,"a":"x"} becomes {"a":"x","b":1}.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + stable(value.opt(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { stable(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * Flattens every member into keys family:<id>, favorite:<id>:<key> and resume:<id>:<key>, the
     * key space that sync diffs and the server echoes back.
     */
    private fun records(c: Context, root: String, d: JSONObject): JSONObject {
        val out = JSONObject()
        val members = d.getJSONObject("members")
        for (id in members.keys()) {
            val member = members.getJSONObject(id)
            out.put("family:$id", JSONObject().put("id", id).put("name", member.optString("name"))
                .put("pin_hash", member.optString("pin_hash")).put("pin_salt", member.optString("pin_salt")))
            val account = FamilyStore.account(root, id)
            val favorites = FavoriteLibrary.syncRecords(c, account)
            for (key in favorites.keys()) out.put("favorite:$id:$key", favorites.get(key))
            val resume = PlaybackProgressStore.syncRecords(c, account)
            for (key in resume.keys()) out.put("resume:$id:$key", resume.get(key))
        }
        return out
    }

    @Synchronized fun sync(c: Context) {
        val root = FamilyStore.root
        if (root.isBlank()) return
        val direct = BackendClient.exportDirect() ?: return
        val server = direct.optJSONObject("config") ?: return
        val expectedToken = BackendClient.token
        val local = FamilyStore.data(c, root)
        val baseline = local.optJSONObject("baseline") ?: JSONObject()
        val revisions = local.optJSONObject("revisions") ?: JSONObject()
        val current = records(c, root, local)
        val pending = ArrayList<JSONObject>()
        // Union with baseline keys makes a record deleted locally appear with a NULL value, so the
        // deletion is sent too.
        for (key in current.keys().asSequence().toSet() + baseline.keys().asSequence()) {
            val value = current.opt(key) ?: JSONObject.NULL
            // The missing-key default guarantees a new record never matches its baseline; base is
            // the last server revision seen, or 0.
            if (stable(value) != baseline.optString(key, "__missing__"))
                pending += JSONObject().put("key", key).put("value", value)
                    .put("base", revisions.optLong(key)).put("mutation", UUID.randomUUID().toString().replace("-", ""))
        }
        var since = local.optLong("clock")
        val syncKey = CatalogCache.hash("torlanor-sync-v1\u0000${server.optString("server_id")}\u0000${direct.optString("username")}\u0000${direct.optString("password")}")
        // Send changes in batches of 25 and apply the server's records until nothing is left.
        repeat(120) {
            // Takes up to 25 changes and removes exactly that many from the front, so each pending
            // change is sent once.
            val batch = pending.take(25).also { repeat(it.size) { pending.removeAt(0) } }
            val response = JSONObject(BackendClient.scoped("/api/client/experience/sync", JSONObject()
                .put("sync_key", syncKey)
                .put("device_id", installation().getString("installation_id"))
                .put("changes", JSONArray(batch)).put("since", since), expectedToken))
            // If the session or family root changed during the request, the round's results are
            // dropped without saving.
            if (BackendClient.token != expectedToken || FamilyStore.root != root) return
            val latest = FamilyStore.data(c, root); val members = latest.getJSONObject("members")
            val merged = records(c, root, latest)
            val records = response.optJSONArray("records") ?: JSONArray()
            for (i in 0 until records.length()) {
                val record = records.getJSONObject(i); val key = record.getString("key")
                // Baseline and revision always advance to the server value, even when applying is
                // skipped below.
                revisions.put(key, record.optLong("revision")); baseline.put(key, stable(record.opt("value")))
                // A record edited locally since this sync began is left untouched; because its
                // baseline now holds the server value, the local edit differs and is sent on the
                // next sync.
                if (stable(merged.opt(key)) != stable(current.opt(key))) continue
                // Favorite and resume keys may themselves contain colons, so everything after the
                // member id is rejoined as the item key.
                val parts = key.split(":"); val memberId = parts.getOrNull(1) ?: continue
                when {
                    // A null value is a member deleted on another device.
                    parts[0] == "family" -> record.optJSONObject("value")?.let { members.put(memberId, it) } ?: members.remove(memberId)
                    // This branch comes after the family branch, so favorite and resume records
                    // for members absent locally are ignored, while family records can still add
                    // members.
                    !members.has(memberId) -> Unit
                    parts[0] == "favorite" -> FavoriteLibrary.applySync(c, FamilyStore.account(root, memberId), parts.drop(2).joinToString(":"), record.optJSONObject("value"))
                    parts[0] == "resume" -> PlaybackProgressStore.applySync(c, FamilyStore.account(root, memberId), parts.drop(2).joinToString(":"), record.optJSONObject("value"))
                }
            }
            since = response.optLong("clock")
            latest.put("clock", since).put("baseline", baseline).put("revisions", revisions)
            FamilyStore.save(c, latest, root)
            // Otherwise another round runs with the new clock; the loop stops after 120 rounds, so
            // at most 3000 changes are sent per call.
            if (pending.isEmpty() && !response.optBoolean("more")) return
        }
    }

    fun credits(a: Activity) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 20, 28, 20) }
        box.addView(ImageView(a).apply {
            setImageResource(R.drawable.tmdb_logo); adjustViewBounds = true
            contentDescription = "The Movie Database"
        }, LinearLayout.LayoutParams(240, 80))
        box.addView(GoldUi.label(a,
            "Enrichissement optionnel des fiches : TMDB.\n\nThis product uses the TMDB API but is not endorsed or certified by TMDB.",
            15f))
        AlertDialog.Builder(a).setTitle("À propos et sources").setView(box)
            .setPositiveButton("TMDB") { _, _ ->
                runCatching { a.startActivity(Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://www.themoviedb.org"))) }
            }.setNegativeButton("Fermer", null).show()
    }

    /**
     * Resolves a playback URL off the main thread and hands it to PlayerChoice.external with saved
     * progress for the current account.
     */
    fun external(a: Activity, kind: String, item: JSONObject, episode: Boolean = false) {
        val owner = ParentalSession.currentAccount()
        if (ContentAccess.blocked(a, kind, item)) return
        val expectedToken = BackendClient.token
        Thread {
            try {
                // Episodes use id, series use series_id, and other kinds use stream_id; the same
                // id keys the progress lookup.
                val id = item.optString(if (episode) "id" else if (kind == "series") "series_id" else "stream_id")
                val r = JSONObject(BackendClient.request("/api/play", JSONObject().put("kind", kind)
                    .put("id", id).put("extension", item.optString("container_extension", if (kind == "live") "ts" else "mp4"))))
                a.runOnUiThread {
                    // Opening is skipped if the session token or active parental account changed
                    // while the request ran, so the stream never starts under a different profile.
                    if (expectedToken == BackendClient.token && owner == ParentalSession.currentAccount()) {
                        val url = r.getString("url")
                        PlayerChoice.external(a, url, item.optString("name", item.optString("title")),
                            PlaybackProgressStore.read(a, owner, kind, id),
                            NetworkIdentity.effective(r.optString("user_agent", BackendClient.userAgent)))
                    }
                }
            } catch (e: Exception) { a.runOnUiThread { Toast.makeText(a, e.message, Toast.LENGTH_LONG).show() } }
        }.start()
    }
}
