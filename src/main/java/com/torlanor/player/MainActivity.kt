/*
 * Drives the app's screens from start to sign-out: a saved session is restored or the sign-in form
 * is shown, and a successful sign-in derives the account scope, saves the session and builds the
 * home bar. Network calls run on the single worker thread or a background thread and come back
 * through runOnUiThread. Each callback compares the BackendClient token it captured, and sometimes
 * the profile, with the current one, so results from before a logout or a new sign-in are dropped.
 * Home tabs open either a TvWorkspace in the content frame or a separate search activity. The
 * workspace is closed before any screen replaces it.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// Écran de départ : connexion, puis accueil avec les rubriques de l'édition.
class MainActivity : Activity() {
    /** Sign-in and replay requests run here, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps each kind to its tab title, and getValue throws for a kind in AppEdition.kinds that has
     * no entry here.
     */
    private val labels = FavoriteLibrary.sections.toMap()
    /**
     * Holds the one open TvWorkspace, or null when the sign-in screen or no tab is shown.
     */
    private var workspace: TvWorkspace? = null
    /**
     * Holds the hash of server and username from signedIn, from which FamilyStore derives the
     * profile scopes.
     */
    private var root = ""
    /**
     * Holds the profile scope read in home(), which keys favourites, folder choices and parental
     * preferences.
     */
    private var account = ""
    /**
     * Follows onResume and onPause, so a workspace opened while the activity is paused stays
     * inactive until the next resume.
     */
    private var resumed = false
    /**
     * signIn and home both replace this view, so a late callback writes to whichever screen is
     * current.
     */
    private lateinit var status: TextView
    /**
     * Created only in home(), so open() must not run before home has built the page.
     */
    private lateinit var content: FrameLayout
    private val tabs = mutableMapOf<String, Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = SessionStore.current(this)
        // A saved session that cannot be rebuilt leads back to the sign-in screen.
        if (saved != null && runCatching { BackendClient.restoreDirect(saved) }.isSuccess && BackendClient.hasDirectSession()) signedIn()
        else { BackendClient.clear(); signIn("") }
    }

    private fun dp(n: Int) = TvStyle.dp(this, n)

    /**
     * Closes any workspace first so its preview stops. The typed form and the QR panel both end in
     * login.
     */
    private fun signIn(message: String) {
        closeWorkspace()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(GoldUi.label(this, AppEdition.name, 22f))
        val user = GoldUi.field(this, "Identifiant").apply { contentDescription = "Identifiant" }
        val password = GoldUi.field(this, "Mot de passe", true).apply { contentDescription = "Mot de passe" }
        status = GoldUi.label(this, message, 13f)
        form.addView(user, LinearLayout.LayoutParams(-1, -2))
        form.addView(password, LinearLayout.LayoutParams(-1, -2))
        form.addView(GoldUi.button(this, "Se connecter") {
            val body = JSONObject().put("username", user.text.toString()).put("password", password.text.toString())
            // The username is checked with isBlank, but the password only with isEmpty, so a
            // password of spaces is sent.
            if (user.text.isBlank() || password.text.isEmpty()) status.text = "Saisissez l'identifiant et le mot de passe."
            else login(body)
        }, LinearLayout.LayoutParams(-1, dp(48)))
        form.addView(status)
        val page = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(TvStyle.BG)
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }
        page.addView(form, LinearLayout.LayoutParams(dp(360), -2).apply { marginEnd = dp(40) })
        // The QR view gets a request function for its own calls and passes the body it obtains to
        // login.
        page.addView(LoginQrView(this, { path, body -> BackendClient.request(path, body) }, { login(it) }), LinearLayout.LayoutParams(dp(260), -2))
        setContentView(page)
    }

    /**
     * Runs the request on the worker. On success signedIn runs only if the activity still exists.
     * A BackendError shows its own message, and any other failure shows the generic one.
     */
    private fun login(body: JSONObject) {
        status.text = "Connexion…"
        worker.execute {
            try {
                BackendClient.request("/api/login", body)
                runOnUiThread { if (!isDestroyed) signedIn() }
            } catch (e: Exception) {
                runOnUiThread { status.text = (e as? BackendError)?.message ?: "Connexion impossible. Réessayez." }
            }
        }
    }

    private fun signedIn() {
        // Without a presence identity the sign-in did not yield a usable session, so the form
        // comes back.
        val identity = BackendClient.presenceIdentity() ?: return signIn("Connectez-vous.")
        BackendClient.token = identity.optString("client_token")
        root = CatalogCache.hash("${identity.optString("server_id")}\u0000${identity.optString("username")}")
        // Must be set before home(), which reads the account through
        // ParentalSession.currentAccount.
        ParentalSession.account = FamilyStore.scope(this, root)
        SessionStore.save(this, BackendClient.exportDirect()!!)
        ClientPresence.bind()
        // Captured so that background results can be ignored if the session has changed by the
        // time they arrive.
        val token = BackendClient.token
        val app = applicationContext
        home()
        // The three steps run in order on one thread. A 401 or 403 on the session check returns
        // from the thread, so configuration and sync are skipped.
        Thread {
            // The panel's current state of a session still saved is saved for the next start; a session it refuses is signed out.
            runCatching { BackendClient.request("/api/session") }
                .onSuccess { runOnUiThread { synchronized(SessionStore) { if (token == BackendClient.token && SessionStore.current(this) != null) SessionStore.save(this, BackendClient.exportDirect()!!) } } }
                .onFailure { e -> if ((e as? BackendError)?.status in setOf(401, 403)) return@Thread runOnUiThread { if (token == BackendClient.token) logout(e.message.orEmpty()) } }
            // Panel messages are shown only while the activity is alive and still on the same
            // session.
            runCatching { Experience.configuration() }.onSuccess { r ->
                runOnUiThread { if (!isFinishing && !isDestroyed && token == BackendClient.token) Experience.showMessages(this, r) }
            }
            runCatching { Experience.sync(app) }.onFailure { e ->
                runOnUiThread { if (token == BackendClient.token) status.text = "Synchronisation indisponible · ${e.message.orEmpty()}" }
            }
        }.start()
    }

    /**
     * Rebuilds the whole page: one tab for each edition kind, then the profile, parental, buffer,
     * credits and logout actions, and a status line that names the profile. The first live or
     * replay kind opens by itself.
     */
    private fun home() {
        closeWorkspace()
        account = ParentalSession.currentAccount()
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(6), dp(4), dp(6), dp(4)) }
        fun add(title: String, action: () -> Unit) = TvStyle.action(this, title, action).also {
            bar.addView(it, LinearLayout.LayoutParams(-2, dp(40)).apply { marginEnd = dp(4) })
        }
        tabs.clear()
        // Tabs are kept by kind so that open() can mark the active one.
        AppEdition.kinds.forEach { kind -> tabs[kind] = add(labels.getValue(kind)) { open(kind) }.apply { background = TvStyle.states(context, true) } }
        // After a profile choice the scope is recomputed from root, and home() runs again to pick
        // up the new account.
        add("Profils") { FamilyStore.choose(this) { ParentalSession.account = FamilyStore.scope(this, root); home() } }
        add("Contrôle parental") { parental() }
        add("Mémoire tampon") { Experience.chooseBuffer(this, account) {} }
        add("À propos") { Experience.credits(this) }
        add("Déconnexion") { logout() }
        content = FrameLayout(this)
        status = TvStyle.label(this, "Profil : ${FamilyStore.label(this)}", 12f).apply { setTextColor(TvStyle.MUTED) }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(TvStyle.BG) }
        page.addView(HorizontalScrollView(this).apply { addView(bar) })
        // A height of 0 with weight 1 makes the content fill the space between the tab bar and the
        // status line.
        page.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        page.addView(status, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(8), 0, dp(8), dp(4)) })
        setContentView(page)
        AppEdition.kinds.firstOrNull { it == "live" || it == "replay" }?.let(::open)
    }

    /**
     * Movies and series open VodSearchActivity after the ContentAccess check and leave the current
     * workspace in place. Every other kind replaces it.
     */
    private fun open(kind: String) {
        if (kind == "movie" || kind == "series") {
            ContentAccess.run(this, kind, JSONObject()) { startActivity(Intent(this, VodSearchActivity::class.java).putExtra("kind", kind)) }
            return
        }
        closeWorkspace()
        // Captured so this workspace's favourites stay with its profile even if the account
        // changes later.
        val owner = account
        val space = TvWorkspace(this, owner, kind, PreviewDriver(this),
            { path, body, connection ->
                if (path == "/api/catalog") CatalogCache.request(this, JSONObject(body.toString()).apply { remove("_refresh") }, body.optBoolean("_refresh"), connection)
                else BackendClient.request(path, body, connection)
            },
            ::replay,
            { folders -> organize(kind, folders) },
            { FavoriteLibrary.ids(this, owner) },
            { FavoriteLibrary.toggle(this, owner, kind, it) })
        workspace = space
        tabs.forEach { (k, button) -> button.isActivated = k == kind }
        content.removeAllViews()
        content.addView(space, FrameLayout.LayoutParams(-1, -1))
        // While paused the new workspace waits for onResume to become active.
        if (resumed) space.setActive(true)
    }

    /**
     * Without an event nothing plays. The same body is sent to /api/play and passed as
     * resolveBody, so PlayerActivity can resolve the stream again.
     */
    private fun replay(channel: JSONObject, event: JSONObject?) {
        event ?: return
        val owner = account
        val token = BackendClient.token
        val body = JSONObject().put("kind", "replay").put("id", channel.optString("stream_id"))
            .put("start", event.optLong("start")).put("end", event.optLong("end"))
        worker.execute {
            try {
                val r = JSONObject(BackendClient.request("/api/play", body))
                runOnUiThread {
                    // The answer is dropped if the activity is gone, the session has changed or
                    // another profile is now selected.
                    if (isDestroyed || token != BackendClient.token || owner != ParentalSession.currentAccount()) return@runOnUiThread
                    startActivity(Intent(this, PlayerActivity::class.java)
                        .putExtra("url", r.getString("url"))
                        .putExtra("userAgent", NetworkIdentity.effective(r.optString("user_agent", BackendClient.userAgent)))
                        .putExtra("title", "${channel.optString("name")} · ${event.optString("title")}")
                        .putExtra("resolvePath", "/api/play")
                        .putExtra("resolveBody", body.toString())
                        .putExtra("streamKind", "replay")
                        .putExtra("mediaId", channel.optString("stream_id"))
                        .putExtra("episodeQueue", "")
                        .putExtra("episodeIndex", 0)
                        .putExtra("accountScope", owner)
                        .putExtra("categoryIds", JSONArray(ContentAccess.ids(channel)).toString())
                        .putExtra("parentSeriesId", ""))
                }
            } catch (e: Exception) {
                runOnUiThread { status.text = e.message ?: "Replay indisponible." }
            }
        }
    }

    /**
     * A ticked box means the folder is shown. Saving writes the hidden flag for every listed id,
     * then refreshes the workspace. Cancel changes nothing.
     */
    private fun organize(kind: String, folders: List<JSONObject>) {
        val ids = folders.map { it.optString("category_id") }
        // Index i lines up ids, shown and the folder names given to the dialog.
        val shown = BooleanArray(ids.size) { !FolderPreferences.isHidden(this, account, kind, ids[it]) }
        AlertDialog.Builder(this).setTitle("Organiser les groupes")
            .setMultiChoiceItems(folders.map { it.optString("category_name") }.toTypedArray(), shown) { _, i, checked -> shown[i] = checked }
            .setPositiveButton("Enregistrer") { _, _ ->
                ids.forEachIndexed { i, id -> FolderPreferences.setHidden(this, account, kind, id, !shown[i]) }
                workspace?.refresh()
            }.setNegativeButton("Annuler", null).show()
    }

    /**
     * Without a stored hash there is nothing to check, so the settings open directly. The
     * preference name matches the one ParentalControl uses.
     */
    private fun parental() {
        // An existing PIN must be given before the settings can change.
        if (!getSharedPreferences("parental_$account", Context.MODE_PRIVATE).contains("hash")) return configureParental()
        val pin = GoldUi.field(this, "Code PIN actuel", true)
        AlertDialog.Builder(this).setTitle("Contrôle parental").setView(pin)
            .setPositiveButton("Continuer") { _, _ ->
                if (ParentalControl.verify(this, account, pin.text.toString())) configureParental()
                else Toast.makeText(this, "Code PIN incorrect.", Toast.LENGTH_LONG).show()
            }.setNegativeButton("Annuler", null).show()
    }

    private fun configureParental() {
        // With no saved choice, every ParentalControl kind starts ticked.
        val stored = getSharedPreferences("parental_$account", Context.MODE_PRIVATE).getStringSet("protected", null) ?: ParentalControl.kinds.toSet()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        val pin = GoldUi.field(this, "Nouveau code PIN (4 à 8 chiffres, vide : aucun)", true)
        box.addView(pin)
        // Check boxes are offered only for the kinds of this edition.
        val checks = AppEdition.kinds.associateWith { kind ->
            CheckBox(this).apply { text = labels.getValue(kind); isChecked = kind in stored }.also(box::addView)
        }
        AlertDialog.Builder(this).setTitle("Contrôle parental").setView(box)
            .setPositiveButton("Enregistrer") { _, _ ->
                runCatching { ParentalControl.configure(this, account, pin.text.toString(), checks.filterValues { it.isChecked }.keys) }
                    .onSuccess { ParentalSession.clear(); status.text = "Contrôle parental enregistré." }
                    .onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
            }.setNegativeButton("Annuler", null).show()
    }

    /**
     * Reads the identity first, then removes the saved session for that server and username before
     * clearing the client. The sign-in screen shows the optional message.
     */
    private fun logout(message: String = "") {
        val identity = BackendClient.presenceIdentity()
        ClientPresence.disconnect()
        identity?.let { SessionStore.forget(this, it.optString("server_id"), it.optString("username")) }
        BackendClient.clear()
        ParentalSession.account = ""
        signIn(message)
    }

    internal fun accountRemoved(server: String, username: String) {
        ClientPresence.disconnect()
        BackendClient.clear()
        ParentalSession.account = ""
        signIn("Ce compte a été retiré de cet appareil.")
    }

    private fun closeWorkspace() {
        workspace?.close()
        workspace = null
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        workspace?.setActive(true)
    }

    /**
     * The workspace is made inactive before the system pause.
     */
    override fun onPause() {
        resumed = false
        workspace?.setActive(false)
        super.onPause()
    }

    override fun onDestroy() {
        closeWorkspace()
        // shutdownNow interrupts pending worker tasks. The login and replay callbacks also check
        // isDestroyed before they touch the screen.
        worker.shutdownNow()
        super.onDestroy()
    }
}
