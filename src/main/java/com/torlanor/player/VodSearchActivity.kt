/*
 * Searches the movie or series catalogue by title, actor and year, and shows the matches as cards
 * that open details, episode lists or playback. Each search runs on a background single-thread
 * executor and posts progress, stage snapshots and a final result back to the UI thread. A
 * generation counter, raised by new searches, stop, episode navigation and destroy, works with the
 * closed flag to drop UI updates from superseded work. Each search also captures the backend
 * token, revision, parental account and permission, and treats any change as cancellation. Its
 * HTTP connections are kept in a shared concurrent set so they can be aborted from the UI thread.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most fields are only touched on the UI thread; generation and closed are volatile because
 * active(), run on worker threads, reads them.
 */
class VodSearchActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var searchHint: TextView
    private lateinit var nameField: EditText
    private lateinit var actor: EditText
    private lateinit var year: EditText
    private lateinit var list: LinearLayout
    private lateinit var start: Button
    private lateinit var cancel: Button
    private lateinit var completeButton: Button
    /**
     * Current results as (kind, row) pairs; every assignment pairs rows with the searchKind
     * captured when the search started.
     */
    private var matches: List<Pair<String, JSONObject>> = emptyList()
    /**
     * Number of matches rendered; reset to 30 per search and raised by 30 with each "Afficher la
     * suite" tap.
     */
    private var limit = 30
    /**
     * True while the episode list replaces the results; renderResults returns early so late search
     * updates cannot overwrite it.
     */
    private var details = false
    /**
     * True from the start of a search until its finally block's UI update; onStop reads it to
     * decide whether to stop.
     */
    private var running = false
    /**
     * Raised to invalidate outstanding work; update only runs actions whose captured version still
     * equals it.
     */
    @Volatile private var generation = 0
    @Volatile private var closed = false
    private var searchKind = "movie"

    /**
     * Searches and playback/episode requests use separate single-thread executors, so a play
     * request is not queued behind a long search.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val actions: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Thread-safe set of live connections, filled by setConnection from worker threads so
     * disconnect() on the UI thread can abort their I/O.
     */
    private val connections = Collections.newSetFromMap(
        ConcurrentHashMap<HttpURLConnection, Boolean>(),
    )
    /**
     * Series whose episodes are shown; play takes category ids and the parent series id from it
     * when playing an episode.
     */
    private var currentSeries: JSONObject? = null

    /**
     * Metadata requests from the cards go through readSearchMetadata with a no-op tracker; every
     * other path goes to BackendClient.request.
     */
    private val cards: CatalogCards by lazy {
        CatalogCards(
            this,
            { path, body ->
                if (path == "/api/metadata") {
                    readSearchMetadata(
                        body.getString("kind"),
                        body.getString("id"),
                    ) {}.toString()
                } else {
                    BackendClient.request(path, body)
                }
            },
        ) { _, _ -> }
    }

    /**
     * Access is granted when ParentalControl.protect returns false for this account and kind, or
     * when the session is allowed for the account.
     */
    private fun parentalAccess(): Boolean {
        val account = ParentalSession.currentAccount()
        return !ParentalControl.protect(this, account, searchKind) ||
            ParentalSession.allowed(account)
    }

    /**
     * On refusal the activity finishes, so callers must return immediately when this returns
     * false.
     */
    private fun requireParentalAccess(): Boolean {
        if (parentalAccess()) return true
        Toast.makeText(
            this,
            "Contrôle parental : déverrouillez depuis l'accueil",
            Toast.LENGTH_LONG,
        ).show()
        finish()
        return false
    }

    /**
     * Aborts every tracked connection, which makes the owning worker's blocked I/O fail, then
     * empties the set.
     */
    private fun disconnect() {
        connections.forEach { it.disconnect() }
        connections.clear()
    }

    private fun label(value: String, size: Float = 16f) =
        GoldUi.label(this, value, size)

    /**
     * Every search field disables autofill where the API exists, caps input at 300 characters, and
     * starts a non-complete search from the keyboard's search action.
     */
    private fun field(hintText: String) = GoldUi.field(this, hintText).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAutofillHints(null)
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        filters = arrayOf(InputFilter.LengthFilter(300))
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Only the search action is consumed; other actions return false so the default editor
        // handling still runs.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(false)
                true
            } else false
        }
    }

    private fun button(value: String, action: () -> Unit) =
        GoldUi.button(this, value, action = action)

    /**
     * Length checks in search run on the normalized text, so the two-character minimum applies
     * after VodFilters.normalize.
     */
    private fun normal(value: String): String = VodFilters.normalize(value)

    /**
     * For example, 1 gives "1 résultat" and 0 or 5 give the plural form.
     */
    private fun resultCount(count: Int): String =
        "$count ${if (count == 1) "résultat" else "résultats"}"

    /**
     * Parses a JSON array string into its objects; getJSONObject throws if an element is not an
     * object.
     */
    private fun dataRows(raw: String): List<JSONObject> {
        val source = JSONArray(raw)
        return (0 until source.length()).map(source::getJSONObject)
    }

    /**
     * For each key in order, info is tried before source; the first trimmed value that is not
     * blank and not a placeholder wins. For example, info "N/A" and source "Bob" for the same key
     * give "Bob".
     */
    private fun values(source: JSONObject, info: JSONObject, vararg keys: String): String {
        for (key in keys) {
            for (candidate in listOf(info, source)) {
                val value = candidate.optString(key).trim()
                if (value.isNotBlank() &&
                    value.lowercase(Locale.ROOT) !in setOf("null", "0", "[]", "{}", "n/a")) {
                    return value
                }
            }
        }
        return ""
    }

    /**
     * Each date key is tried with info's value before source's; the first non-empty year wins,
     * otherwise the year is pulled from the name or title.
     */
    private fun releaseYear(source: JSONObject, info: JSONObject): String {
        for (key in listOf("year", "releasedate", "releaseDate", "release_date")) {
            VodFilters.releaseYear(info.optString(key), source.optString(key))
                .takeIf(String::isNotEmpty)
                ?.let { return it }
        }
        return VodFilters.releaseYear(
            source.optString("name", source.optString("title")),
        )
    }

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Any extra other than "series", including a missing one, selects movies.
        searchKind = intent.getStringExtra("kind").let { if (it == "series") "series" else "movie" }
        // The parental check runs before any layout is built; on refusal the activity finishes
        // without content.
        if (!requireParentalAccess()) return
        DeviceUi.preferLandscape(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 14, 20, 12)
            setBackgroundColor(TvStyle.BG)
        }
        setContentView(root)
        // Compact screens stack every row vertically with full-width params; otherwise rows are
        // horizontal and share width by weight.
        val compact = DeviceUi.compact(this)
        root.addView(LinearLayout(this).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            addView(button("← Retour") { finish() })
            addView(
                label(
                    if (searchKind == "movie") "Recherche de films" else "Recherche de séries",
                    if (compact) 18f else 22f,
                ),
                if (compact) LinearLayout.LayoutParams(-1, -2)
                else LinearLayout.LayoutParams(0, -2, 1f),
            )
        })
        root.addView(LinearLayout(this).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            nameField = field("Titre / nom")
            actor = field("Acteur / actrice")
            // Replaces the 300-character filter set by field() with a four-digit limit.
            year = field("Année").apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(InputFilter.LengthFilter(4))
            }
            if (compact) {
                listOf(nameField, actor, year).forEach {
                    addView(it, LinearLayout.LayoutParams(-1, -2))
                }
            } else {
                // Weights 2:2:1 give the title and actor fields twice the width of the year field.
                addView(nameField, LinearLayout.LayoutParams(0, -2, 2f))
                addView(actor, LinearLayout.LayoutParams(0, -2, 2f))
                addView(year, LinearLayout.LayoutParams(0, -2, 1f))
            }
        })
        root.addView(LinearLayout(this).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            addView(
                label(
                    if (searchKind == "movie") "Tous les films" else "Toutes les séries",
                ),
                if (compact) LinearLayout.LayoutParams(-1, -2)
                else LinearLayout.LayoutParams(0, -2, 1f),
            )
            start = button("Rechercher") { search(false) }
            // Enabled only while a search runs.
            cancel = button("Arrêter") { stop() }.apply { isEnabled = false }
            // Hidden until a finished search reports canComplete; it reruns the search in complete
            // mode.
            completeButton = button("Compléter les fiches") { search(true) }.apply {
                visibility = View.GONE
                contentDescription =
                    "Analyse complémentaire des fiches du fournisseur ; peut prendre du temps"
            }
            listOf(start, cancel, completeButton).forEach {
                addView(it, if (compact) LinearLayout.LayoutParams(-1, -2)
                else LinearLayout.LayoutParams(-2, -2).apply {
                    marginStart = GoldUi.dp(this@VodSearchActivity, 8)
                })
            }
        })
        status = label(
            if (searchKind == "movie") "Recherche uniquement dans les films."
            else "Recherche uniquement dans les séries.",
            14f,
        )
        searchHint = label(
            "Titre, acteur ou année. La recherche générale reste dans le menu de gauche.",
            13f,
        )
        root.addView(status)
        root.addView(searchHint)
        // Zero height with weight 1 lets the results scroll area fill the space below the header
        // rows.
        root.addView(ScrollView(this).apply {
            list = LinearLayout(this@VodSearchActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(list)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * The action runs only if the activity is open, not finishing, and version is still current;
     * this is how results from superseded work are dropped.
     */
    private fun update(version: Int, action: () -> Unit) {
        runOnUiThread {
            if (!closed && version == generation && !isFinishing) action()
        }
    }

    /**
     * Raising generation makes the running search's active() false and drops its queued updates,
     * including its finally block. That is why the buttons are restored here directly.
     */
    private fun stop() {
        generation += 1
        disconnect()
        running = false
        start.isEnabled = true
        cancel.isEnabled = false
        completeButton.isEnabled = true
        status.text = "Recherche arrêtée · ${matches.size} résultats conservés"
    }

    /**
     * Registers connections through track and stops on valid; progress reaches preview through the
     * observer, and catalogue requests go through CatalogCache on the given connection.
     */
    internal fun searchCatalogue(
        kind: String,
        criteria: VodSearchCriteria,
        track: (HttpURLConnection?) -> Unit,
        valid: () -> Boolean,
        preview: (VodDownloadProgress) -> Unit,
    ): VodCatalog.Rows =
        DeviceVodLibrary.search(
            this,
            kind,
            criteria,
            track,
            valid,
            VodDownloadObserver({ criteria }, preview),
        ) { _, body, connection ->
            CatalogCache.request(this, body, connection = connection)
        }

    /**
     * The lambda given to VodMetadata.discover posts kind, actor and year to the discover
     * endpoint, reporting its connection through track.
     */
    internal fun discoverActor(
        kind: String,
        name: String,
        date: String,
        track: (HttpURLConnection?) -> Unit,
    ): JSONObject =
        VodMetadata.discover(this, kind, name, date) {
            val body = JSONObject()
                .put("kind", kind)
                .put("actor", name)
                .put("year", date)
            val raw = BackendClient.request(
                "/api/client/experience/discover",
                body,
                track,
            )
            JSONObject(raw)
        }

    internal fun readSearchMetadata(
        kind: String,
        id: String,
        track: (HttpURLConnection?) -> Unit,
    ): JSONObject =
        VodMetadata.get(this, kind, id, track)

    /**
     * Provider metadata comes straight from BackendClient.providerInfo, bypassing VodMetadata.
     */
    internal fun readProviderMetadata(
        kind: String,
        id: String,
        track: (HttpURLConnection?) -> Unit,
    ): JSONObject =
        BackendClient.providerInfo(kind, id, track)

    private fun search(completeRequested: Boolean = false) {
        if (!requireParentalAccess()) return
        val query = nameField.text.toString().trim()
        val actorValue = actor.text.toString().trim()
        val yearValue = year.text.toString().trim()
        // At least one of title, actor or year is required.
        if (query.isBlank() && actorValue.isBlank() && yearValue.isBlank()) {
            status.text = "Renseignez au moins un critère."
            return
        }
        if ((query.isNotEmpty() && normal(query).length < 2) ||
            (actorValue.isNotEmpty() && normal(actorValue).length < 2)
        ) {
            status.text = "Saisissez au moins deux caractères pour le titre ou l’acteur."
            return
        }
        // Accepts four digits starting with 18, 19, 20 or 21: "1999" and "2105" pass, "1799" and
        // "99" are rejected.
        if (yearValue.isNotEmpty() && !yearValue.matches(Regex("(?:18|19|20|21)\\d{2}"))) {
            status.text = "Saisissez une année sur quatre chiffres."
            return
        }
        DeviceServices.get(this, InputMethodManager::class.java)
            .hideSoftInputFromWindow(nameField.windowToken, 0)

        // Claiming a new generation first, then aborting connections, makes the previous search
        // both invalid and unblocked.
        val version = ++generation
        disconnect()
        // These snapshots are compared inside active(), which worker threads poll. An empty
        // revision at start means later revision changes are ignored.
        val token = BackendClient.token
        val revision = BackendClient.revision
        val account = ParentalSession.currentAccount()
        val kind = searchKind
        val allowed = ParentalSession.allowed(account)
        // The search stays valid only while nothing it depends on has changed.
        fun active() =
            !closed && parentalAccess() && version == generation &&
                token == BackendClient.token && account == ParentalSession.currentAccount() &&
                allowed == ParentalSession.allowed(account) && (
                    revision.isEmpty() || revision == BackendClient.revision
                    )
        running = true
        details = false
        start.isEnabled = false
        cancel.isEnabled = true
        completeButton.isEnabled = false
        matches = emptyList()
        limit = 30
        // Cards are reset before their views are removed so nothing from the previous search stays
        // bound.
        cards.reset()
        list.removeAllViews()
        searchHint.text = ""
        status.text = if (completeRequested) "Analyse complémentaire demandée…" else "Recherche locale…"

        // Each thread remembers its own current connection, so replacing it removes only that
        // thread's previous entry from the shared set.
        val activeConnection = ThreadLocal<HttpURLConnection?>()
        // Last connection handed to the actor-discovery tracker, kept so the cancel callback below
        // can abort it.
        val retainedConnection = AtomicReference<HttpURLConnection?>()
        // Once set, the discovery tracker disconnects any connection it receives afterwards.
        val requestCancelled = AtomicBoolean(false)

        // The connection is added to the set before active() is checked. A stop before the add
        // makes the check throw, and a stop after it finds the connection in the set to abort.
        fun setConnection(connection: HttpURLConnection?) {
            activeConnection.get()?.let(connections::remove)
            activeConnection.set(connection)
            connection?.let {
                connections += it
                if (!active()) {
                    connections -= it
                    it.disconnect()
                    throw CancellationException()
                }
            }
        }

        worker.execute {
            try {
                val result = VodAdvancedSearch(
                    this,
                    kind,
                    query,
                    actorValue,
                    yearValue,
                    { criteria ->
                        searchCatalogue(kind, criteria, ::setConnection, { active() }) { progress ->
                            update(version) {
                                if (active()) {
                                    status.text =
                                        "Chargement progressif · ${progress.receivedLabel} · résultats provisoires"
                                    if (!completeRequested) {
                                        matches = progress.items.map { kind to it }
                                        renderResults()
                                    }
                                }
                            }
                        }
                    },
                    {
                        VodTransferBudget.run(
                            {
                                // Stored before registration so the cancel callback can reach it
                                // even if setConnection then throws.
                                retainedConnection.set(it)
                                setConnection(it)
                                // A connection opened after cancellation is aborted at once
                                // instead of being left running.
                                if (it != null && requestCancelled.get()) {
                                    it.disconnect()
                                    throw CancellationException()
                                }
                            },
                            { active() },
                            8_000L,
                        ) { tracked, _ -> discoverActor(kind, actorValue, yearValue, tracked) }
                    },
                    { id -> readSearchMetadata(kind, id, ::setConnection) },
                    { active() },
                    completeRequested,
                    VodProviderIndex(
                        applicationContext,
                        kind,
                        { id, tracked -> readProviderMetadata(kind, id, tracked) },
                        { active() },
                    ),
                    {
                        // getAndSet makes sure only one caller takes and disconnects the retained
                        // connection.
                        requestCancelled.set(true)
                        retainedConnection.getAndSet(null)?.let { connection ->
                            connections.remove(connection)
                            connection.disconnect()
                        }
                    },
                ).run { stage, snapshot ->
                    update(version) {
                        if (active()) {
                            status.text = "$stage · ${resultCount(snapshot.items.size)}"
                            if (matches.size != snapshot.items.size) {
                                matches = snapshot.items.map { kind to it }
                                renderResults()
                            }
                        }
                    }
                }
                // The final result replaces any provisional matches before the status and hint are
                // built.
                update(version) {
                    if (!active()) return@update
                    matches = result.items.map { kind to it }
                    renderResults()
                    status.text = buildString {
                        append(resultCount(matches.size))
                        if (result.capped) append(" · Précisez les critères")
                        if (result.partial) append(" · Résultats partiels")
                    }
                    // The first matching branch wins, so order matters. A non-blank indexPaused
                    // beats everything else; with indexTotal 500, indexed 320 and nothing paused,
                    // the incomplete-index message is shown.
                    searchHint.text = when {
                        result.indexPaused.isNotBlank() ->
                            "${result.indexPaused} ${result.indexed}/${result.indexTotal} fiches conservées."
                        result.indexTotal > 0 && result.indexed < result.indexTotal ->
                            "L’index du serveur est incomplet. Les fiches déjà analysées sont conservées ; relancez la recherche pour poursuivre."
                        result.indexTotal > 0 && result.serverMissing > 0 ->
                            "Le serveur ne renseigne pas les acteurs ou l’année pour ${result.serverMissing} titres. " +
                                "TMDB peut compléter ces informations si vous l’activez dans le panel."
                        result.indexTotal > 0 ->
                            "${result.indexed} fiches du serveur analysées. Les recherches suivantes réutilisent ces informations."
                        result.canComplete && actorValue.isNotBlank() &&
                            result.discovery == "disabled" ->
                            "Des fiches ne renseignent pas les acteurs. Pour une recherche rapide dans tout le catalogue, " +
                                "activez TMDB dans le panel : Fiches enrichies et corrections TMDB → Clé TMDB. " +
                                "Vous pouvez aussi demander l’analyse complémentaire, plus longue."
                        result.canComplete && result.discovery == "unavailable" ->
                            "TMDB est momentanément indisponible. Résultats issus des acteurs déjà connus ; " +
                                "réessayez ou utilisez l’analyse complémentaire."
                        result.discovery == "ambiguous" ->
                            "Plusieurs acteurs sont possibles. Saisissez le nom complet ; les résultats connus restent affichés."
                        completeRequested && result.unknown > 0 ->
                            "${result.unknown} fiches ne fournissent toujours pas les acteurs ou l’année."
                        result.canComplete && yearValue.isNotBlank() && actorValue.isBlank() ->
                            "Certaines années ne sont pas renseignées. Compléter les fiches permet de les vérifier, à votre demande."
                        result.discovery == "ready" ->
                            "Filmographie TMDB recoupée avec les titres présents dans votre abonnement."
                        else -> if (kind == "movie") {
                            "Recherche limitée aux films. La recherche générale reste dans le menu de gauche."
                        } else {
                            "Recherche limitée aux séries. La recherche générale reste dans le menu de gauche."
                        }
                    }
                    // The failure count is appended to whichever hint was chosen.
                    if (result.failures > 0) {
                        searchHint.append(" ${result.failures} fiches indisponibles.")
                    }
                    // Shown only after a normal search that can still be completed, never after a
                    // complete run.
                    completeButton.visibility =
                        if (result.canComplete && !completeRequested) View.VISIBLE else View.GONE
                    completeButton.text = if (actorValue.isNotBlank()) {
                        "Reprendre l’analyse serveur"
                    } else "Compléter les fiches"
                }
            } catch (_: CancellationException) {
                // A cancelled request is intentionally silent.
            } catch (error: Exception) {
                // Statuses 401, 403 and 499 clear the shown results. Other errors keep the
                // provisional matches and prefix the message.
                update(version) {
                    if (error is BackendError && (error.status == 401 || error.status == 403 ||
                            error.status == 499)) {
                        matches = emptyList()
                        renderResults()
                    }
                    status.text = (if (matches.isNotEmpty()) "Résultats provisoires · " else "") +
                        (error.message ?: "Recherche indisponible. Réessayez.")
                    if (matches.isNotEmpty()) {
                        searchHint.text =
                            "Le catalogue complet n’a pas pu être chargé. Ces résultats sont incomplets ; " +
                                "réessayez ou choisissez une catégorie."
                    }
                }
            } finally {
                // Runs only if this search is still current; after stop or a newer search, the
                // button state is already handled there.
                update(version) {
                    running = false
                    start.isEnabled = true
                    cancel.isEnabled = false
                    completeButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Rebuilds the whole list on each call from the first limit matches. Favourite keys are read
     * once per render to mark the stars.
     */
    private fun renderResults() {
        if (details) return
        cards.reset()
        list.removeAllViews()
        val account = ParentalSession.currentAccount()
        val visible = matches.take(limit)
        // Visible rows are passed to FavoriteLibrary.remember for the current account before their
        // stars are checked.
        FavoriteLibrary.remember(this, account, searchKind, visible.map { it.second })
        val favoriteKeys = FavoriteLibrary.ids(this, account)
        visible.forEach { (rowKind, row) ->
            list.addView(cards.create(
                row,
                rowKind,
                open = {
                    VodDetails.show(
                        this,
                        rowKind,
                        row,
                        { selected ->
                            if (rowKind == "series") episodes(selected) else play(selected, rowKind, false, "")
                        },
                    )
                },
                favorite = {
                    val added = FavoriteLibrary.toggle(this, account, rowKind, row)
                    Toast.makeText(
                        this,
                        if (added) "Ajouté aux favoris" else "Retiré des favoris",
                        Toast.LENGTH_SHORT,
                    ).show()
                    renderResults()
                },
                starred = FavoriteLibrary.key(rowKind, row) in favoriteKeys,
            ))
        }
        // For example, with 75 matches and limit 30, 30 cards and the button appear; after two
        // taps the limit is 90, all 75 show and the button is gone.
        if (matches.size > limit) {
            list.addView(button("Afficher la suite") {
                limit += 30
                renderResults()
            })
        }
    }

    /**
     * Episodes are identified by "id" and catalogue rows by "stream_id", with "mp4" as the default
     * extension. The resolve path and body go to the player in the intent extras.
     */
    private fun play(row: JSONObject, rowKind: String, episode: Boolean = false, queue: String = "") {
        if (!requireParentalAccess()) return
        actions.execute {
            try {
                val request = JSONObject()
                    .put("kind", rowKind)
                    .put("id", row.getString(if (episode) "id" else "stream_id"))
                    .put("extension", row.optString("container_extension", "mp4"))
                val raw = BackendClient.request("/api/play", request)
                val proxy = JSONObject(raw)
                runOnUiThread {
                    // The activity may have closed while the play request was in flight.
                    if (closed || isFinishing) return@runOnUiThread
                    startActivity(Intent(
                        this,
                        PlayerActivity::class.java,
                    ).putExtra("url", proxy.getString("url"))
                        .putExtra(
                            "userAgent",
                            NetworkIdentity.effective(
                                proxy.optString("user_agent", BackendClient.userAgent),
                            ),
                        )
                        .putExtra(
                            "title",
                            row.optString("name", row.optString("title")),
                        )
                        .putExtra("resolvePath", "/api/play")
                        .putExtra("resolveBody", request.toString())
                        .putExtra("streamKind", rowKind)
                        .putExtra("mediaId", request.optString("id"))
                        .putExtra("episodeQueue", queue)
                        .putExtra("episodeIndex", 0)
                        .putExtra("accountScope", ParentalSession.currentAccount())
                        .putExtra(
                            "categoryIds",
                            JSONArray(ContentAccess.ids(if (episode) currentSeries ?: row else row)).toString(),
                        )
                        .putExtra("parentSeriesId", if (episode) currentSeries?.optString("series_id").orEmpty() else ""))
                }
            } catch (error: Exception) {
                // The error is shown only while the activity is open; no generation check applies
                // here.
                runOnUiThread { if (!closed) status.text = error.message ?: "Lecture impossible." }
            }
        }
    }

    /**
     * stop() aborts any running search before the episode view takes over. The version is captured
     * after that bump, so only the back button or another stop invalidates this load.
     */
    private fun episodes(row: JSONObject) {
        if (!requireParentalAccess()) return
        currentSeries = row
        stop()
        details = true
        cards.reset()
        list.removeAllViews()
        // This button raises generation so a still-loading episode list cannot replace the
        // restored results.
        list.addView(button("← Résultats") {
            generation += 1
            details = false
            renderResults()
        })
        status.text = "Chargement des épisodes…"
        val version = generation
        actions.execute {
            try {
                val request = JSONObject()
                    .put("action", "get_series_info")
                    .put("series_id", row.getString("series_id"))
                val raw = CatalogCache.request(this, request)
                val episodes = JSONObject(raw).getJSONObject("episodes")
                update(version) {
                    // The details check also drops the update if the user has left the episode
                    // view by another route.
                    if (!details) return@update
                    status.text = row.optString("name")
                    // Flattening gives each episode a global position, used for the fallback title
                    // and the queue start. The season order below puts keys "10", "2" and
                    // "Specials" as 2, 10, Specials.
                    val flattened = EpisodeSequence.flatten(episodes)
                    // Seasons in numeric order, then by name for non-numeric keys.
                    episodes.keys().asSequence().toList()
                        .sortedWith(compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it })
                        .forEach { season ->
                            list.addView(label("Saison $season", 20f))
                            val items = episodes.optJSONArray(season) ?: JSONArray()
                            for (index in 0 until items.length()) {
                                val item = items.optJSONObject(index) ?: continue
                                // Episodes without an id are skipped because play needs the id.
                                if (item.optString("id").isBlank()) continue
                                // If the id is not found the index is -1, so the fallback title
                                // becomes "Épisode 0".
                                val flatIndex = flattened.indexOfFirst {
                                    it.optString("id") == item.optString("id")
                                }
                                val rawTitle = item.optString(
                                    "title",
                                    "Épisode ${flatIndex + 1}",
                                )
                                list.addView(button(rawTitle) {
                                    play(
                                        item,
                                        "series",
                                        true,
                                        EpisodeSequence.from(flattened, flatIndex),
                                    )
                                })
                            }
                        }
                    // Reached when no season holds a flattenable episode.
                    if (flattened.isEmpty()) list.addView(label("Aucun épisode disponible."))
                }
            } catch (error: Exception) {
                update(version) { status.text = error.message ?: "Épisodes indisponibles." }
            }
        }
    }

    @Deprecated("Navigation compatible Android TV")
    @Suppress("DEPRECATION")
    public override fun onBackPressed() {
        // In the episode view, Back returns to the results and raises generation to drop a pending
        // episode load; otherwise it leaves the activity.
        if (details) {
            generation += 1
            details = false
            renderResults()
            status.text = "${matches.size} résultats"
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Parental access is checked again on each start and may finish the activity before the cards
     * are activated.
     */
    override fun onStart() {
        super.onStart()
        if (!requireParentalAccess()) return
        cards.setActive(true)
    }

    /**
     * A running search is stopped whenever the activity leaves the screen, keeping the matches
     * already found.
     */
    override fun onStop() {
        if (running) stop()
        cards.setActive(false)
        super.onStop()
    }

    override fun onDestroy() {
        // Setting closed first makes every queued update and active() check fail before the
        // executors are interrupted with shutdownNow.
        closed = true
        generation += 1
        disconnect()
        worker.shutdownNow()
        actions.shutdownNow()
        cards.close()
        super.onDestroy()
    }
}
