/*
 * Shows a dialog sheet for a catalogue film or series. It fills at once from the catalogue row,
 * then two background threads fetch the poster and the provider's sheet through VodMetadata.get.
 * Each result is posted back to the UI thread and dropped once the dialog or activity has closed.
 * Version buttons rewrite the local `chosen`, and the positive button hands `chosen` to onSelect
 * at click time.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object VodDetails {
    /**
     * Shows a film or series sheet. The catalogue row is shown at once; the poster and the
     * provider's sheet are loaded off the main thread and fill the dialog when they land.
     * onSelect receives the chosen version, or the row itself.
     */
    fun show(activity: Activity, kind: String, row: JSONObject, onSelect: (JSONObject) -> Unit) {
        val dp = { n: Int -> GoldUi.dp(activity, n) }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(8))
        }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val poster = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(TvStyle.PANEL)
            contentDescription = "Affiche de ${row.optString("name")}"
            // The poster stays GONE until a bitmap arrives, so a failed or skipped fetch leaves no
            // empty frame.
            visibility = View.GONE
        }
        body.addView(poster, LinearLayout.LayoutParams(dp(120), dp(180)).apply { marginEnd = dp(14) })
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val meta = GoldUi.label(activity, "", 13f).apply { setTextColor(TvStyle.GOLD) }
        val synopsis = GoldUi.label(activity, "Chargement de la fiche…", 14f).apply { setTextColor(Color.WHITE) }
        val cast = GoldUi.label(activity, "", 12f).apply { setTextColor(Color.WHITE) }
        listOf(meta, synopsis, cast).forEach { column.addView(it) }
        // Width 0 with weight 1 gives the column the space left beside the 120 dp poster and its
        // margin. -2 is WRAP_CONTENT.
        body.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(body)

        // Starts as the row, so with no version list, or before any button is pressed, onSelect
        // receives the row itself.
        var chosen = row
        val versions = row.optJSONArray("_versions")
        // Buttons are built only for two or more versions, since a single entry offers no choice.
        if (versions != null && versions.length() > 1) {
            box.addView(GoldUi.label(activity, "Versions disponibles", 15f).apply { setTextColor(TvStyle.GOLD) })
            val rowId = VodPresentation.id(kind, row)
            val buttons = ArrayList<Pair<TextView, JSONObject>>()
            // Matches by id rather than by object, so the row standing in for its own version
            // entry is still lit. Two versions sharing an id would both light up.
            fun mark() = buttons.forEach { (button, version) ->
                button.isActivated = VodPresentation.id(kind, version) == VodPresentation.id(kind, chosen)
                button.setTextColor(if (button.isActivated) TvStyle.GOLD else Color.WHITE)
            }
            for (index in 0 until versions.length()) {
                val version = versions.optJSONObject(index) ?: continue
                // The row's own entry keeps the row, with its catalogue fields.
                val target = if (VodPresentation.id(kind, version) == rowId) row else version
                val button = TvStyle.action(activity, versionLabel(kind, version)) { chosen = target; mark() }
                // Swaps in a background that has the activated layer, which the default background
                // from TvStyle.action leaves out.
                button.background = TvStyle.states(activity, true)
                buttons += button to target
                box.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            }
            // The first pass lights the row's own version, because chosen is still the row.
            mark()
        }

        fun render(data: JSONObject?) {
            val info = data?.optJSONObject("info") ?: JSONObject()
            // Tries the keys in order and, for each key, the sheet's info value before the row's,
            // skipping unusable values. For example, an info plot of "0" and an empty row plot
            // fall through to "description".
            fun pick(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
                listOf(info.optString(key), row.optString(key)).firstOrNull(::usable)
            }.orEmpty()
            val fact = data?.let(VodMetadata::fact)
            val year = fact?.year.orEmpty().ifBlank { VodSearchKeys.year(row) }
            meta.text = listOf(year, pick("genre")).filter(String::isNotBlank).joinToString(" · ")
            meta.visibility = if (meta.text.isEmpty()) View.GONE else View.VISIBLE
            // A null sheet (fetch failed) and one flagged "unavailable" show the same message.
            // Only a sheet with no text at all says the synopsis was not provided.
            synopsis.text = pick("plot", "description", "overview").ifBlank {
                when {
                    data == null -> "Informations indisponibles sur ce serveur."
                    data.optBoolean("unavailable") -> "Informations indisponibles sur ce serveur."
                    else -> "Synopsis non fourni pour ce titre."
                }
            }
            val actors = fact?.cast.orEmpty().ifBlank { ActorNames.display(row) }
            cast.text = if (actors.isBlank()) "" else "Avec : $actors"
            cast.visibility = if (actors.isBlank()) View.GONE else View.VISIBLE
        }
        // The first fill uses the row alone; render later overwrites meta, synopsis and cast. The
        // synopsis keeps its loading text until then.
        val year = VodSearchKeys.year(row)
        meta.text = listOf(year, row.optString("genre").takeIf(::usable).orEmpty())
            .filter(String::isNotBlank).joinToString(" · ")
        ActorNames.display(row).takeIf(String::isNotBlank)?.let { cast.text = "Avec : $it" }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(row.optString("name", row.optString("title")))
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(if (kind == "series") "Épisodes" else "Lire") { _, _ -> onSelect(chosen) }
            .setNegativeButton("Fermer", null)
            .create()
        dialog.show()

        // Guards every posted UI update, so results arriving after dismissal or while the activity
        // finishes are ignored.
        fun open() = dialog.isShowing && !activity.isFinishing && !activity.isDestroyed
        // Allows one poster fetch per dialog. An http(s) cover on the row wins; otherwise the
        // sheet's cover gets the turn. The flag is only touched on the UI thread.
        var posterRequested = false
        fun loadPoster(url: String) {
            // Reads as posterRequested || (not http and not https), so an empty URL returns here
            // too.
            if (posterRequested || !url.startsWith("http://", true) && !url.startsWith("https://", true)) return
            posterRequested = true
            Thread {
                // Any failure leaves the poster out.
                val image = ChannelArtwork.fetch(url, 6 * 1024 * 1024, 400, 600) ?: return@Thread
                activity.runOnUiThread {
                    if (!open()) return@runOnUiThread
                    poster.setImageBitmap(image)
                    poster.visibility = View.VISIBLE
                }
            }.start()
        }
        fun posterUrl(source: JSONObject) = listOf("cover_big", "movie_image", "cover", "stream_icon")
            .map { source.optString(it).trim() }.firstOrNull { it.startsWith("http", true) }.orEmpty()
        loadPoster(posterUrl(row))
        val id = VodPresentation.id(kind, row)
        Thread {
            // Any exception becomes null, which render shows as unavailable.
            val data = runCatching { VodMetadata.get(activity, kind, id) }.getOrNull()
            activity.runOnUiThread {
                if (!open()) return@runOnUiThread
                render(data)
                // Second chance for a poster, taken only if the row gave none.
                data?.optJSONObject("info")?.let { loadPoster(posterUrl(it)) }
            }
        }.start()
    }

    // Blank, "null" and "0" count as absent.
    private fun usable(value: String) = value.isNotBlank() && value != "null" && value != "0"

    /**
     * The value of "added" is in seconds, hence the multiplication by 1000 for Date. Zero,
     * negative or non-numeric values are left out. For example, name "Dune", extension "mkv", no
     * added and id 42 give "Dune · MKV · Réf. 42".
     */
    private fun versionLabel(kind: String, version: JSONObject): String {
        val added = version.optString("added").toLongOrNull()?.takeIf { it > 0 }
            ?.let { "ajouté le " + SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(it * 1000)) }
        return listOfNotNull(
            version.optString("name").takeIf(::usable),
            version.optString("container_extension").takeIf(::usable)?.uppercase(Locale.ROOT),
            added,
            "Réf. ${VodPresentation.id(kind, version)}",
        ).joinToString(" · ")
    }
}
