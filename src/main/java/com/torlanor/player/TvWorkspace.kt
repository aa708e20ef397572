/*
 * Builds a TV workspace view for live or replay channels: a folder column on wide screens or a
 * dropdown on narrow ones, a preview area with programme details, and a scrolling guide board.
 * Folder, channel and replay lists load on one background thread, and guide rows load on a
 * two-thread pool. Each result returns to the UI thread through update, which drops it unless the
 * generation counter and session still match those captured when the request started. Loading
 * flows from loadFolders to loadChannels, then displayChannels and showChannels, and the board
 * then asks for guides of the rows it shows. setActive, refresh and close cut stale work by
 * bumping counters and disconnecting tracked connections, while a one-second guard watches the
 * session, parental and folder settings.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/**
 * The request callback takes a path, a JSON body and a connection listener, and returns a string
 * that callers parse as JSON. With initialLoad false, activation neither loads folders nor fetches
 * guides nor starts the guard.
 */
class TvWorkspace(
    private val activity: Activity,
    private val account: String,
    val mode: String,
    val preview: PreviewDriver,
    private val request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    private val replay: (JSONObject, JSONObject?) -> Unit,
    private val organize: (List<JSONObject>) -> Unit,
    private val favorites: () -> Set<String>,
    private val toggleFavorite: (JSONObject) -> Unit,
    private val initialLoad: Boolean = true
) : LinearLayout(activity) {
    /**
     * Below 600 dp the folder column is replaced by a dropdown, and the player area stacks
     * vertically.
     */
    private val narrow = DeviceUi.widthDp(activity) < 600
    /**
     * loader runs folder, channel and replay loads one after another; epg has two threads,
     * matching the cap of two pending guide fetches in loadVisibleGuides.
     */
    private val loader = Executors.newSingleThreadExecutor()
    private val epg = Executors.newFixedThreadPool(2)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Concurrent sets are used because background threads add connections while the UI thread
     * disconnects and clears them.
     */
    private val connections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    private val guideConnections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    private val artwork = ChannelArtwork(activity)
    private var board: TvGuideBoard? = null
    /**
     * visibleGuides holds the row indices the board reports as visible, plus up to two rows
     * beyond; pendingGuides holds the indices whose guide fetch is still in flight.
     */
    private var visibleGuides = emptyList<Int>()
    private val pendingGuides = mutableSetOf<Int>()
    private var folders = emptyList<JSONObject>()
    private var channels = emptyList<JSONObject>()
    private var selectedFolder = ""
    private var busy = false
    /**
     * generation is bumped by every channel load, folder load, refresh, deactivation and close, so
     * any result carrying an older value is discarded by valid.
     */
    @Volatile private var generation = 0
    /**
     * guideVersion is bumped whenever the board is rebuilt or loads are cut, and guide results
     * must match both it and generation.
     */
    @Volatile private var guideVersion = 0
    /**
     * Set while drawGroups changes the dropdown in code, so the selection listener does not treat
     * that change as a user choice.
     */
    private var dropdownChanging = false
    /**
     * Replay grids start 7200 seconds earlier so past programmes are on screen.
     */
    private val offset = if (mode == "replay") -7_200L else 0L
    /**
     * The first lambda tells recovery whether a retry may run now. The second reloads the selected
     * folder's channels when folders are known, and otherwise reloads folders; both pass a forced
     * refresh.
     */
    private val recovery = ContentLoadRecovery(handler, {
        !closed && active && sameSession() && !busy
    }, {
        if (folders.isNotEmpty() && selectedFolder.isNotBlank()) {
            loadChannels(selectedFolder, true)
        } else {
            loadFolders(true)
        }
    })
    /**
     * Snapshot of folder and parental preferences; the guard refreshes when a new fingerprint
     * differs from it.
     */
    private var folderState = folderFingerprint()
    private var loaded = false
    /**
     * Content changes that arrive while a load is busy are held here and applied by
     * applyContentUpdate after the load finishes.
     */
    private var contentUpdatePending = false
    /**
     * Stream id of the last pressed channel; a second press on it goes full screen. Many events
     * clear it, so the two presses must come with nothing else in between.
     */
    private var pressedChannel = ""
    /**
     * Last channel id recorded when the live workspace was deactivated; it is null while active.
     */
    private var suspendedChannel: String? = null
    private var route = BackendClient.revision
    private var unlocked = ParentalSession.allowed(account)
    /**
     * Token captured at construction; sameSession compares it and the account with the current
     * ones, so work stops after a sign-out or token change.
     */
    private val session = BackendClient.token
    private var active = false
    @Volatile private var closed = false
    private val dialogs = mutableSetOf<AlertDialog>()
    /**
     * Keeps every shown dialog so that refresh and close can dismiss them; the dismiss listener
     * drops each dialog from the set.
     */
    private fun tracked(builder: AlertDialog.Builder) {
        val dialog = builder.create()
        dialogs += dialog
        dialog.setOnDismissListener { dialogs -= dialog }
        dialog.show()
    }
    val feedback = TvStyle.label(activity, "", 12f)
    val previewHost = FrameLayout(activity).apply {
        setBackgroundColor(Color.BLACK)
        contentDescription = "Miniature de la chaîne TV"
    }
    val titleLabel = TvStyle.label(activity, "Votre télévision", 18f)
    private val description = TvStyle.label(activity, "Sélectionnez une chaîne pour consulter ses programmes.", 13f)
    private val programTime = TvStyle.label(activity, "", 12f)
    private val previewStatus = TvStyle.label(activity, "Choisissez une chaîne", 12f)
    private val currentLabel = TvStyle.label(activity, "Aucune chaîne sélectionnée", 11f)
    private val groups = LinearLayout(activity).apply { orientation = VERTICAL }
    private val groupDropdown = GoldChoices.spinner(activity)
    private val groupSearch = TvStyle.field(activity, "Rechercher un groupe")
    private val right = LinearLayout(activity).apply { orientation = VERTICAL }
    private val guideContainer = FrameLayout(activity)
    private fun dp(value: Int) = TvStyle.dp(context, value)
    private fun row() = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun small(weight: Float = 1f) = LinearLayout.LayoutParams(0, dp(32), weight).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }
    private fun sameSession(): Boolean = account == ParentalSession.currentAccount() && session == BackendClient.token
    private fun valid(version: Int): Boolean = !closed && generation == version && sameSession()
    /**
     * Runs block on the UI thread only if the version is still current. For example, a load
     * captures version 5 and a refresh raises generation to 6, so the late result is skipped.
     * After the block it tries any pending content update.
     */
    private fun update(version: Int, block: () -> Unit) = activity.runOnUiThread {
        if (valid(version) && !activity.isFinishing) {
            block()
            applyContentUpdate()
        }
    }
    // Registers the open connection so it can be cut when the load becomes stale; null marks the end of the request.
    private fun connection(version: Int, guide: Boolean = false): (HttpURLConnection?) -> Unit {
        var current: HttpURLConnection? = null
        val store = if (guide) guideConnections else connections
        return { item ->
            if (item != null) {
                // If the load went stale before the connection opened, it is closed and the
                // request is aborted with CancellationException, which the caller's catch handles.
                if (!valid(version)) {
                    item.disconnect(); throw CancellationException()
                }
                current = item
                store += item
            } else {
                current?.let { store -= it }
                current = null
            }
        }
    }
    /**
     * Runs only through the ContentAccess check. Favourite status is read after the toggle to word
     * the message, and the favourites folder is reloaded so a removed channel disappears.
     */
    private fun toggleChannelFavorite(item: JSONObject) {
        if (closed || !active || !sameSession()) return
        ContentAccess.run(activity, mode, item) {
            pressedChannel = ""
            if (focusedChannel?.optString("stream_id") != item.optString("stream_id")) showProgram(item, null)
            toggleFavorite(item)
            TvFavoriteCache.remember(activity, account, listOf(item), favorites())
            val favorite = favorites().contains("live:${item.optString("stream_id")}")
            val text = if (favorite) "Ajoutée aux favoris · ${item.optString("name")}"
                else "Retirée des favoris · ${item.optString("name")}"
            feedback.text = text
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
            board?.refreshFavorites()
            if (selectedFolder == ":favorites") loadChannels(":favorites")
        }
    }
    /**
     * Returns a copy of the channels that pass the current visibility rules.
     */
    fun availableChannels(): List<JSONObject> = filtered().toList()
    /**
     * Combines the hashes of the account's folder and parental preference files, so a change to
     * either file normally changes the value.
     */
    private fun folderFingerprint() = activity.getSharedPreferences("folders_$account", Context.MODE_PRIVATE).all.hashCode() * 31 +
        activity.getSharedPreferences("parental_$account", Context.MODE_PRIVATE).all.hashCode()
    private fun visibleFolders() = FolderPreferences.visible(activity, account, mode, folders)
    internal fun showFolders(values: List<JSONObject>) { folders = values; drawGroups() }
    /**
     * Lists favourites, all channels, then visible folders whose name contains the search text,
     * ignoring case, with protected folders marked. Buttons are rebuilt only when the ids or their
     * order change; otherwise labels and highlight update in place, which keeps focus.
     */
    private fun drawGroups() {
        val visible = visibleFolders()
        val allItems = listOf(":favorites" to "★ Favoris", ":all" to "Toutes les chaînes") +
            visible.filter { it.optString("category_name").contains(groupSearch.text.toString(), true) }.map {
                it.optString("category_id") to ((if (ParentalControl.protectItem(activity, account, mode, it)) "▣ " else "") + it.optString("category_name"))
            }
        val existing = groups.childCount == allItems.size && allItems.indices.all { index ->
            groups.getChildAt(index).tag == allItems[index].first
        }
        // The focused button's id is read before removeAllViews so focus can return to the rebuilt
        // button with the same id.
        val focusTag = groups.findFocus()?.tag as? String
        if (!existing) {
            groups.removeAllViews()
            allItems.forEach { (id, label) ->
                val button = TvStyle.action(activity, label) { chooseFolder(id) }
                button.tag = id
                button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                button.maxLines = 2
                button.ellipsize = TextUtils.TruncateAt.END
                button.background = TvStyle.states(button.context, true)
                groups.addView(button, LinearLayout.LayoutParams(-1, dp(42)))
            }
        }
        allItems.forEachIndexed { index, (id, label) ->
            val button = groups.getChildAt(index) as TextView
            if (button.text.toString() != label) button.text = label
            button.isActivated = id == selectedFolder
            button.setTextColor(if (button.isActivated) TvStyle.GOLD else Color.WHITE)
        }
        if (!existing && focusTag != null) (0 until groups.childCount).map { groups.getChildAt(it) }.firstOrNull { it.tag == focusTag }?.requestFocus()
        // The dropdown lists all channels before favourites and ignores the search text. An
        // unknown selection maps to position 0, which is all channels.
        if (narrow) {
            dropdownChanging = true
            val labels = listOf("Toutes les chaînes", "★ Favoris") + visible.map { it.optString("category_name") }
            // The adapter is replaced only when the labels differ, so an unchanged list keeps its
            // selection.
            if (groupDropdown.adapter?.count != labels.size || labels.indices.any { groupDropdown.adapter.getItem(it) != labels[it] }) GoldChoices.set(groupDropdown, labels)
            val targetPosition = (listOf(":all", ":favorites") + visible.map { it.optString("category_id") }).indexOf(selectedFolder).coerceAtLeast(0)
            if (groupDropdown.selectedItemPosition != targetPosition) groupDropdown.setSelection(targetPosition, false)
            dropdownChanging = false
        }
    }
    private fun chooseFolder(id: String) {
        // Ids with no matching folder, such as the special ones, pass an empty object to the
        // access check.
        val folder = folders.firstOrNull { it.optString("category_id") == id } ?: JSONObject()
        ContentAccess.run(activity, mode, folder) { loadChannels(id) }
    }
    /**
     * Skips while another load is busy. A protected section without an unlocked session shows an
     * unlock button instead of the guide; the button retries the load and resumes the preview once
     * access is granted.
     */
    private fun loadFolders(force: Boolean = false) {
        if (busy || closed || !active) return
        if (ParentalControl.protect(activity, account, mode) && !ParentalSession.allowed(account)) {
            feedback.text = "Rubrique protégée"
            titleLabel.text = "Rubrique protégée"
            description.text = "Déverrouillez la rubrique pour consulter ses programmes."
            programTime.text = ""
            guideContainer.removeAllViews()
            guideContainer.addView(
                TvStyle.action(activity, "Déverrouiller la rubrique") {
                    ContentAccess.run(activity, mode, JSONObject()) {
                        loadFolders(force)
                        resumePreview()
                    }
                },
                FrameLayout.LayoutParams(-1, dp(48))
            )
            return
        }
        recovery.begin()
        // Each load gets a new generation, so results of earlier loads are ignored by update.
        busy = true; val version = ++generation; feedback.text = "Chargement des groupes…"
        loader.execute {
            try {
                val values = JSONArray(
                    request(
                        "/api/catalog",
                        JSONObject().put("action", "get_live_categories").put("_refresh", force),
                        connection(version, false)
                    )
                )
                // Entries that are not JSON objects are skipped.
                val items = (0 until values.length()).mapNotNull { values.optJSONObject(it) }
                update(version) {
                    busy = false
                    // An empty response keeps the previous folders, and counts as loaded only if
                    // there were some.
                    loaded = items.isNotEmpty() || folders.isNotEmpty()
                    showFolders(items.ifEmpty { folders })
                    val visibleFolders = visibleFolders().filter { !ContentAccess.blocked(activity, mode, it) }
                    val saved = prefs().getString("${mode}_folder", "").orEmpty()
                    val last = if (mode == "live") LastChannelStore.read(activity, account) else null
                    val lastFolder = last?.let(ContentAccess::ids).orEmpty()
                    val remembered = visibleFolders.firstOrNull { it.optString("category_id") in lastFolder }?.optString("category_id").orEmpty()
                    // Picks the current folder, then the saved one, then the folder holding the
                    // last live channel, and keeps the first that is a special id or a visible,
                    // unblocked folder. If none fits, it uses the first such folder, then all
                    // channels. For example, if the current folder is now hidden but the saved "7"
                    // is visible, "7" is used.
                    val target = listOf(selectedFolder, saved, remembered).firstOrNull { candidate ->
                        candidate in setOf(":favorites", ":all") || visibleFolders.any { it.optString("category_id") == candidate }
                    } ?: visibleFolders.firstOrNull()?.optString("category_id") ?: ":all"
                    loadChannels(target, force)
                }
            } catch (error: Exception) {
                update(version) {
                    busy = false
                    // These statuses stop with the server's message. Any other error still tries
                    // to load channels, from the selected folder or all channels.
                    // The board stays: the guide fetches that this load dropped give back their slots
                    // and start again.
                    if (error is BackendError && error.status in setOf(400, 401, 403, 404, 499)) { feedback.text = error.message; pendingGuides.clear(); loadVisibleGuides(filtered()) }
                    else loadChannels(selectedFolder.ifBlank { ":all" }, force)
                }
            }
        }
    }
    /**
     * Switching folders marks recovery ready, while reloading the same folder begins a new
     * recovery cycle. The method clears the view, bumps both counters and disconnects every
     * request, so nothing from the previous folder can land.
     */
    private fun loadChannels(folder: String, force: Boolean = false) {
        if (closed || !active) return
        if (folder != selectedFolder) {
            recovery.ready()
        } else {
            recovery.begin()
        }
        artwork.cancelPending()
        pressedChannel = ""
        busy = true
        selectedFolder = folder
        // The choice is saved per mode and becomes the second candidate on the next folder load.
        prefs().edit().putString("${mode}_folder", folder).apply()
        drawGroups()
        channels = emptyList()
        guideContainer.removeAllViews()
        val version = ++generation
        guideVersion++
        connections.toList().forEach { it.disconnect() }
        connections.clear()
        guideConnections.toList().forEach { it.disconnect() }
        guideConnections.clear()
        feedback.text = "Chargement des chaînes…"
        focusedChannel = null
        titleLabel.text = preview.current?.optString("name") ?: "Votre télévision"
        programTime.text = ""
        description.text = "Sélectionnez une chaîne pour consulter ses programmes."
        // Favourites are drawn from the cache at once. The network request is skipped unless
        // forced or the cache lacks some favourite id.
        if (folder == ":favorites") {
            val cached = TvFavoriteCache.rows(activity, account, favorites())
            displayChannels(cached)
            feedback.text = "${channels.size} chaînes · Favoris"
            if (!force && cached.map { it.optString("stream_id") }.toSet().containsAll(TvFavoriteCache.ids(favorites()))) {
                busy = false
                applyContentUpdate()
                return
            }
        }
        loader.execute {
            try {
                // category_id is sent only for numeric folder ids, so the special folders fetch
                // every stream. Streams from a numeric folder are tagged with that folder.
                val values = JSONArray(request("/api/catalog", JSONObject().put("action", "get_live_streams").put("_refresh", force).apply { if (Regex("[0-9]+").matches(folder)) put("category_id", folder) }, connection(version, false)))
                val streams = (0 until values.length()).mapNotNull(values::optJSONObject).map {
                    if (Regex("[0-9]+").matches(folder)) ContentAccess.withFolder(it, folder) else it
                }
                update(version) {
                    busy = false
                    // For favourites the response is merged into the cache, and the rows are
                    // rebuilt from the cache.
                    if (folder == ":favorites") {
                        TvFavoriteCache.remember(activity, account, streams, favorites())
                        displayChannels(TvFavoriteCache.rows(activity, account, favorites()))
                    } else {
                        displayChannels(streams)
                    }
                    feedback.text = "${channels.size} chaînes · ${BackendClient.maintenanceText()}"
                    // An empty list outside favourites asks recovery for an automatic retry; the
                    // message changes only if a retry was scheduled.
                    if (streams.isEmpty() && folder != ":favorites") {
                        if (recovery.schedule()) {
                            feedback.text = "Chargement des chaînes · nouvelle tentative automatique…"
                        }
                    } else {
                        recovery.ready()
                    }
                }
            } catch (error: Exception) { update(version) { busy = false
                // Favourites keep the cached rows and only report the failure; other folders
                // either retry or show the error message.
                feedback.text = when {
                    folder == ":favorites" -> "${channels.size} favoris enregistrés · actualisation indisponible"
                    recovery.schedule(error) -> "Connexion au catalogue · nouvelle tentative automatique…"
                    else -> error.message ?: "Chaînes indisponibles. Utilisez Actualiser."
                }
            } }
        }
    }
    /**
     * A channel is hidden if it is blocked or any of its folder ids is hidden. A channel with no
     * folder ids is hidden as soon as any loaded folder is hidden.
     */
    private fun visibleChannel(item: JSONObject): Boolean {
        val ids = ContentAccess.ids(item)
        if (ContentAccess.blocked(activity, mode, item)) return false
        if (ids.any { FolderPreferences.isHidden(activity, account, mode, it) }) return false
        if (ids.isEmpty() && folders.any { FolderPreferences.isHidden(activity, account, mode, it.optString("category_id")) }) return false
        return true
    }

    /**
     * Keeps numeric stream ids that are visible. In replay it keeps only channels with tv_archive
     * 1 or a positive tv_archive_duration, and in favourites only starred ones. The list is then
     * published to TvChannelSession and the board is redrawn. If the preview is playing a channel
     * in the list, it is recorded as the last channel.
     */
    internal fun displayChannels(values: List<JSONObject>) {
        TvFavoriteCache.remember(activity, account, values, favorites())
        channels = values.filter { item ->
            Regex("[0-9]+").matches(item.optString("stream_id")) && visibleChannel(item) &&
                (mode != "replay" || item.optInt("tv_archive") == 1 || item.optInt("tv_archive_duration") > 0) &&
                (selectedFolder != ":favorites" || favorites().contains("live:${item.optString("stream_id")}"))
        }
        TvChannelSession.set(account, channels)
        showChannels()
        preview.current?.let { playing -> channels.firstOrNull { it.optString("stream_id") == playing.optString("stream_id") }?.takeIf { preview.playing }?.let { LastChannelStore.record(activity, account, it) } }
    }
    /**
     * Visibility is checked again at call time because preferences can change after channels were
     * set.
     */
    private fun filtered() = channels.filter(::visibleChannel)
    private fun showChannels() {
        if (closed) return
        // The bump and disconnects happen before the board is replaced, so guide results meant for
        // the old board are ignored.
        guideVersion++
        visibleGuides = emptyList()
        pendingGuides.clear()
        guideConnections.toList().forEach { it.disconnect() }
        guideConnections.clear()
        val visible = filtered()
        guideContainer.removeAllViews()
        if (visible.isEmpty()) { board = null; guideContainer.addView(TvStyle.label(activity, "Aucune chaîne pour ce groupe.", 14f).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1)); return }
        // Grid starts at the current half hour, shifted back for replay.
        val start = Instant.now().epochSecond / 1800 * 1800 + offset
        // Example start: at epoch second 1,000,000,123 the grid starts at 999,999,000, or at
        // 999,991,800 in replay. The board receives the artwork loader, select, showProgram, a
        // predicate that is always false, and a range callback.
        val newBoard = TvGuideBoard(activity, visible, start, { imageView, url -> artwork.load(imageView, url) }, { item, programme -> select(item, programme) }, { item, programme -> showProgram(item, programme) }, { false }, { first, count ->
            val targetRange = first until minOf(visible.size, first + count + 2)
            if (visibleGuides.firstOrNull() != first) { pressedChannel = "" }
            visibleGuides = targetRange.toList()
            loadVisibleGuides(visible)
        })
        newBoard.setFavorites(
            { item -> favorites().contains("live:${item.optString("stream_id")}") },
            ::toggleChannelFavorite
        )
        board = newBoard
        guideContainer.addView(newBoard, FrameLayout.LayoutParams(-1, -1))
        newBoard.setPlaying(if (preview.playing) preview.current?.optString("stream_id").orEmpty() else "")
        val index = visible.indexOfFirst { it.optString("stream_id") == preview.current?.optString("stream_id") }
        // Index 0 is already at the top, and -1 means the playing channel is not in this list.
        if (index > 0) newBoard.scrollToChannel(index)
    }
    // Fetches guides for the visible rows, at most two requests at a time.
    private fun loadVisibleGuides(found: List<JSONObject>) {
        if (!initialLoad || closed || !active) return
        val target = board ?: return
        val boardVersion = guideVersion
        val version = generation
        visibleGuides.forEach { index ->
            if (pendingGuides.size >= 2) return
            // Out-of-range rows, rows with a guide and rows already pending are skipped.
            if (index < 0 || index >= found.size || target.hasGuide(index) || !pendingGuides.add(index)) return@forEach
            val item = found[index]
            epg.execute {
                // If the load or board changed before the thread ran, no request is made.
                val latest = if (valid(version) && boardVersion == guideVersion) {
                    try {
                        JSONObject(
                            request(
                                "/api/guide",
                                JSONObject().put("stream_id", item.optString("stream_id")),
                                connection(version, true)
                            )
                        ).optJSONArray("events")
                    } catch (_: Exception) { null }
                } else null
                update(version) {
                    // A result is applied only to the board that requested it; a failed fetch
                    // passes null to the board.
                    if (guideVersion == boardVersion && board === target) {
                        pendingGuides -= index
                        target.update(index, latest)
                        // When nothing is focused and this is the first visible row, its details
                        // show the event running now, meaning start at or before now and end after
                        // now, or no event.
                        if (focusedChannel == null && visibleGuides.firstOrNull() == index) {
                            val now = Instant.now().epochSecond
                            var fallback: JSONObject? = null
                            latest?.let { events ->
                                for (i in 0 until events.length()) {
                                    val event = events.optJSONObject(i) ?: continue
                                    if (event.optLong("start") <= now && event.optLong("end") > now) {
                                        fallback = event
                                        break
                                    }
                                }
                            }
                            showProgram(item, fallback)
                        }
                        loadVisibleGuides(found)
                    }
                }
            }
        }
    }
    private var focusedChannel: JSONObject? = null
    /**
     * A blank event title falls back to the channel name. Times are shown as HH:mm in the device
     * time zone.
     */
    internal fun showProgram(channel: JSONObject, event: JSONObject?) {
        if (focusedChannel?.optString("stream_id") != channel.optString("stream_id")) pressedChannel = ""
        focusedChannel = channel
        titleLabel.text = event?.optString("title")?.ifBlank { channel.optString("name") } ?: channel.optString("name")
        if (event == null) {
            programTime.text = if (mode == "replay") "Programmes disponibles selon le serveur" else "Guide de la chaîne"
            description.text = "1 appui : miniature. 2 appuis sur la même chaîne : plein écran."
        } else {
            val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
            programTime.text = "${formatter.format(Instant.ofEpochSecond(event.optLong("start")))} – ${formatter.format(Instant.ofEpochSecond(event.optLong("end")))}  •  ${channel.optString("name")}"
            description.text = event.optString("synopsis").ifBlank { "Description non fournie par le serveur." }
        }
    }
    /**
     * In live mode, a press with no event or with the event airing now plays the channel. In
     * replay mode, a press with no event lists replays. Every other case clears the pending press
     * and opens details.
     */
    private fun select(channel: JSONObject, event: JSONObject?) = ContentAccess.run(activity, mode, channel) {
        showProgram(channel, event)
        if (mode == "live" && (event == null || (event.optLong("start") <= Instant.now().epochSecond && event.optLong("end") > Instant.now().epochSecond))) {
            activateChannel(channel)
        } else if (mode == "replay" && event == null) {
            loadReplayEvents(channel)
        } else {
            pressedChannel = ""
            details(channel, event)
        }
    }

    // First press previews the channel, a second press on the same playing channel goes full screen.
    private fun activateChannel(channel: JSONObject) {
        val key = channel.optString("stream_id")
        // Full screen needs the same key pressed before and the preview holding that channel.
        if (pressedChannel == key && preview.current?.optString("stream_id") == key) {
            pressedChannel = ""
            preview.fullScreen()
            return
        }
        pressedChannel = key
        // The preview is restarted only if it holds another channel or is not playing.
        if (preview.current?.optString("stream_id") != key || !preview.playing) preview.select(channel)
    }
    private fun details(channel: JSONObject, event: JSONObject?) {
        // No dialog is shown without an event. Future events offer a reminder, and past or current
        // live events offer the live channel. Either kind can also offer a replay when
        // replay_available is set.
        event ?: return
        tracked(
            AlertDialog.Builder(activity).setTitle(event.optString("title"))
                .setMessage("${programTime.text}\n\n${event.optString("synopsis").ifBlank { "Description non fournie." }}")
                .apply {
                    if (event.optLong("start") > Instant.now().epochSecond) setPositiveButton("Créer un rappel") { _, _ -> ReminderCenter.programme(activity, account, channel, event) }
                    else if (mode == "live") setPositiveButton("Chaîne en direct") { _, _ -> preview.select(channel) }
                    if (event.optBoolean("replay_available")) setNeutralButton("Regarder le replay") { _, _ -> replay(channel, event) }
                }
                .setNegativeButton("Fermer", null)
        )
    }
    private fun loadReplayEvents(channel: JSONObject) {
        // The current generation is reused, not bumped, so a folder change or refresh discards
        // this list.
        val version = generation
        feedback.text = "Recherche des replays…"
        loader.execute {
            try {
                // A response without events counts as an empty list.
                val result = JSONObject(request("/api/guide", JSONObject().put("stream_id", channel.optString("stream_id")), connection(version, false))).optJSONArray("events") ?: JSONArray()
                update(version) {
                    // Only events with replay_available are kept, newest first.
                    val replays = (0 until result.length()).mapNotNull { result.optJSONObject(it) }.filter { it.optBoolean("replay_available") }.sortedByDescending { it.optLong("start") }
                    feedback.text = "${replays.size} replays disponibles"
                    if (replays.isEmpty()) Toast.makeText(activity, "Aucun replay disponible pour cette chaîne.", Toast.LENGTH_LONG).show()
                    else tracked(
                        AlertDialog.Builder(activity).setTitle(channel.optString("name"))
                            .setItems(replays.map { "${Instant.ofEpochSecond(it.optLong("start")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))} · ${it.optString("title")}" }.toTypedArray()) { _, index -> showProgram(channel, replays[index]); details(channel, replays[index]) }
                            .setNegativeButton("Fermer", null)
                    )
                }
            } catch (_: Exception) { update(version) { feedback.text = "Replays indisponibles. Réessayez." } }
        }
    }
    /**
     * Preferences are per account, named by the account's hash.
     */
    private fun prefs() = activity.getSharedPreferences("tv_workspace_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
    private fun resumePreview() {
        if (!active || !sameSession()) return
        LastChannelStore.read(activity, account)?.let(preview::select)
    }

    /**
     * In live mode, deactivation records the last channel. On reactivation, if the last channel
     * changed meanwhile, the selection moves to a visible, unblocked folder holding it, so the
     * next folder load picks that folder.
     */
    fun setActive(value: Boolean) {
        if (closed) return
        if (mode == "live") {
            val latest = LastChannelStore.read(activity, account)
            if (!value) suspendedChannel = latest?.optString("stream_id").orEmpty()
            else if (!active) {
                if (suspendedChannel != null && latest != null && latest.optString("stream_id") != suspendedChannel) {
                    visibleFolders().firstOrNull { it.optString("category_id") in ContentAccess.ids(latest) && !ContentAccess.blocked(activity, mode, it) }?.let { selectedFolder = it.optString("category_id") }
                }
                suspendedChannel = null
            }
        }
        pressedChannel = ""
        active = value
        preview.setActive(value)
        if (value) {
            if (initialLoad) loadFolders()
            resumePreview()
            loadVisibleGuides(filtered())
            // The guard is removed before posting so only one copy runs.
            handler.removeCallbacks(guard)
            if (initialLoad) handler.post(guard)
        } else {
            // Deactivation cuts every load, clears busy and stops the guard.
            artwork.cancelPending()
            recovery.begin()
            generation++
            guideVersion++
            pendingGuides.clear()
            busy = false
            connections.toList().forEach { it.disconnect() }
            connections.clear()
            guideConnections.toList().forEach { it.disconnect() }
            guideConnections.clear()
            handler.removeCallbacks(guard)
        }
    }
    /**
     * Marks content as changed and applies it now, or after the current load if one is busy.
     */
    fun contentUpdated() {
        if (closed || !sameSession()) return
        contentUpdatePending = true
        applyContentUpdate()
    }
    private fun applyContentUpdate() {
        if (!contentUpdatePending || busy || closed || !active || !sameSession()) return
        contentUpdatePending = false
        // Forces a refresh when nothing was loaded yet or the channel list is empty.
        loadFolders(!loaded || channels.isEmpty())
    }
    // Checks every second that the session, access rules and folder settings are unchanged while visible.
    private val guard = object : Runnable {
        override fun run() {
            if (closed || !active) return
            // A changed session stops the preview and ends the guard, because the method returns
            // without posting itself again.
            if (!sameSession()) { preview.setActive(false); return }
            // Stops the preview if the current channel became blocked or sits in a hidden folder.
            if (preview.current?.let { current -> ContentAccess.blocked(activity, "live", current) || ContentAccess.ids(current).any { FolderPreferences.isHidden(activity, account, "live", it) } } == true) preview.setActive(false)
            val currentUnlocked = ParentalSession.allowed(account); val currentFingerprint = folderFingerprint()
            // The new values are recorded first, so one change triggers a single refresh.
            if (route != BackendClient.revision || unlocked != currentUnlocked || folderState != currentFingerprint) { route = BackendClient.revision; unlocked = currentUnlocked; folderState = currentFingerprint; preview.setActive(true); refresh() }
            handler.postDelayed(this, 1_000L)
        }
    }
    /**
     * Clears busy so that loadFolders is not skipped, dismisses dialogs, resets the details and
     * cuts every request before reloading.
     */
    fun refresh(force: Boolean = false) {
        if (closed) return
        recovery.ready()
        pressedChannel = ""
        dialogs.toList().forEach { it.dismiss() }
        focusedChannel = null
        titleLabel.text = "Guide TV"
        programTime.text = ""
        description.text = "Sélectionnez une chaîne pour consulter son programme."
        loaded = false
        busy = false
        generation++
        guideVersion++
        connections.toList().forEach { it.disconnect() }
        connections.clear()
        guideConnections.toList().forEach { it.disconnect() }
        guideConnections.clear()
        loadFolders(force)
        if (active) resumePreview()
    }
    fun pausePreview() { preview.setActive(false) }

    fun close() {
        recovery.begin()
        // closed is set early so UI callbacks and valid stop acting. removeCallbacksAndMessages
        // clears the guard and everything else posted to this handler, and shutdownNow interrupts
        // the running tasks.
        closed = true
        dialogs.toList().forEach { it.dismiss() }
        generation++; guideVersion++
        preview.close()
        artwork.close()
        connections.toList().forEach { it.disconnect() }
        connections.clear()
        guideConnections.toList().forEach { it.disconnect() }
        guideConnections.clear()
        handler.removeCallbacksAndMessages(null)
        loader.shutdownNow()
        epg.shutdownNow()
    }

    /**
     * Wide screens get a 148 dp folder column; narrow screens get a dropdown above a stacked
     * player area.
     */
    init {
        titleLabel.isClickable = true
        // Lists the alternative versions of the focused channel.
        titleLabel.setOnClickListener {
            val channel = focusedChannel ?: return@setOnClickListener
            val versions = channel.optJSONArray("_versions") ?: return@setOnClickListener
            if (versions.length() > 0) {
                tracked(AlertDialog.Builder(activity).setTitle("Versions de la chaîne")
                    .setItems((0 until versions.length()).map { "${versions.getJSONObject(it).optString("name")} · Réf. ${versions.getJSONObject(it).optString("stream_id")}" }.toTypedArray()) { _, which ->
                        val version = versions.getJSONObject(which)
                        ContentAccess.run(activity, mode, version) { preview.select(version) }
                    }
                    .setNegativeButton("Fermer", null))
            }
        }
        orientation = HORIZONTAL
        setBackgroundColor(TvStyle.BG)
        if (!narrow) {
            val categoryColumn = LinearLayout(context).apply {
                orientation = VERTICAL
                setBackgroundColor(TvStyle.PANEL)
                setPadding(dp(8), dp(8), dp(8), dp(6))
                addView(TvStyle.label(context, if (mode == "replay") "REPLAY" else "CHAÎNES TV", 13f).apply { setTextColor(TvStyle.GOLD) }, LinearLayout.LayoutParams(-1, dp(28)))
                addView(groupSearch, LinearLayout.LayoutParams(-1, dp(36)))
                addView(
                    ScrollView(context).apply { addView(groups) },
                    LinearLayout.LayoutParams(-1, 0, 1f)
                )
                addView(TvStyle.action(context, "Organiser les groupes") { organize(folders) }, LinearLayout.LayoutParams(-1, dp(36)))
            }
            addView(categoryColumn, LinearLayout.LayoutParams(dp(148), -1))
        }
        right.setPadding(dp(10), dp(8), dp(10), dp(6)); addView(right, LinearLayout.LayoutParams(0, -1, 1f))
        if (narrow) {
            right.addView(groupDropdown, LinearLayout.LayoutParams(-1, dp(36))); groupDropdown.background = TvStyle.states(context); groupDropdown.contentDescription = "Groupes de chaînes"
            groupDropdown.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Ignores changes made in code and positions that do not match the current
                    // selection.
                    if (dropdownChanging || position != groupDropdown.selectedItemPosition) return
                    // This order must match the dropdown labels built in drawGroups.
                    val values = listOf(":all", ":favorites") + visibleFolders().map { it.optString("category_id") }
                    values.getOrNull(position)?.takeIf { it != selectedFolder }?.let(::chooseFolder)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
            }
        }
        val playerArea = if (narrow) LinearLayout(context).apply { orientation = VERTICAL } else row()
        val videoColumn = LinearLayout(context).apply { orientation = VERTICAL }
        videoColumn.addView(previewHost, LinearLayout.LayoutParams(-1, dp(if (narrow) 136 else 126)))
        previewStatus.gravity = Gravity.CENTER; previewStatus.setPadding(dp(8), dp(8), dp(8), dp(8)); previewHost.addView(previewStatus, FrameLayout.LayoutParams(-1, -1))
        // The preview host cannot take focus or clicks, so D-pad navigation passes it by.
        previewHost.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        previewHost.isFocusable = false
        previewHost.isClickable = false
        previewHost.id = View.generateViewId()
        previewHost.background = TvStyle.states(context)
        currentLabel.setTextColor(TvStyle.GOLD); currentLabel.maxLines = 1; currentLabel.ellipsize = TextUtils.TruncateAt.END
        videoColumn.addView(currentLabel, LinearLayout.LayoutParams(-1, dp(23)))
        playerArea.addView(videoColumn, if (narrow) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(dp(224), -2))
        val detailColumn = LinearLayout(context).apply { orientation = VERTICAL; setPadding(if (narrow) 0 else dp(16), dp(2), 0, 0) }
        titleLabel.maxLines = 2
        titleLabel.ellipsize = TextUtils.TruncateAt.END
        titleLabel.setTypeface(null, Typeface.BOLD)
        detailColumn.addView(titleLabel)
        programTime.setTextColor(TvStyle.MUTED); programTime.setPadding(0, dp(7), 0, dp(6)); detailColumn.addView(programTime)
        description.setTextColor(0xFFC2CDD4.toInt()); description.maxLines = if (narrow) 2 else 3; description.ellipsize = TextUtils.TruncateAt.END; detailColumn.addView(description, LinearLayout.LayoutParams(-1, 0, 1f))
        val detailActions = row()
        detailActions.addView(TvStyle.label(context, "Appui 2 s : favoris", 12f).apply { setTextColor(TvStyle.MUTED) }, small())
        // Reselects the current preview channel to restart playback.
        detailActions.addView(TvStyle.action(context, "↻") { preview.current?.let(preview::select) }, small(.45f))
        detailColumn.addView(detailActions)
        playerArea.addView(detailColumn, if (narrow) LinearLayout.LayoutParams(-1, dp(104)) else LinearLayout.LayoutParams(0, dp(149), 1f))
        right.addView(playerArea)
        right.addView(guideContainer, LinearLayout.LayoutParams(-1, 0, 1f))
        feedback.maxLines = 1
        feedback.ellipsize = TextUtils.TruncateAt.END
        feedback.setTextColor(TvStyle.MUTED)
        right.addView(feedback, LinearLayout.LayoutParams(-1, dp(26)))
        groupSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each keystroke filters the group buttons again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = drawGroups()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        preview.setListener { channel, status, playing ->
            if (!closed) {
                currentLabel.text = channel?.optString("name") ?: "Aucune chaîne sélectionnée"
                previewStatus.text = status.ifBlank { if (playing) "" else "Choisissez une chaîne" }
                // The status overlay hides only while playing with no status text.
                previewStatus.visibility = if (playing && status.isBlank()) View.GONE else View.VISIBLE
                board?.setPlaying(if (playing) channel?.optString("stream_id").orEmpty() else "")
            }
        }
        // Attached after the listener is set, so the first status reaches the labels.
        preview.attach(previewHost)
    }
}
