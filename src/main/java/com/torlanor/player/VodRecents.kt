/*
 * Keeps per-account lists of recently opened movies and series as one JSON array string per kind
 * in shared preferences. Recording accepts only "movie" or "series" rows with a numeric id, copies
 * a fixed set of fields, removes older rows with that id and prepends the new one. Reading filters
 * rows through VodPresentation.allowed.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object VodRecents {
    /**
     * Each account gets its own preferences file, named from CatalogCache.hash of the account.
     */
    private fun prefs(c: Context, account: String) = c.getSharedPreferences("vod_recent_" + CatalogCache.hash(account), Context.MODE_PRIVATE)
    /**
     * Malformed stored JSON yields an empty list, and elements that are not objects are skipped.
     */
    fun rows(c: Context, account: String, kind: String): List<JSONObject> = runCatching { val a=JSONArray(prefs(c,account).getString(kind,"[]")); (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { VodPresentation.allowed(c,account,kind,it) } }.getOrDefault(emptyList())
    // Newest first, at most 100 entries per kind.
    @Synchronized fun record(c: Context, account: String, kind: String, source: JSONObject) { if(kind !in setOf("movie","series") || !VodPresentation.allowed(c,account,kind,source)) return; val id=VodPresentation.id(kind,source); if(!id.matches(Regex("[0-9]+"))) return; val row=JSONObject(); listOf("stream_id","series_id","name","stream_icon","cover","cover_big","movie_image","category_id","category_ids","rating","rating_5based","year","releaseDate","releasedate","genre","container_extension").forEach { if(source.has(it)) row.put(it,source.opt(it)) }; val current=runCatching{JSONArray(prefs(c,account).getString(kind,"[]")).let{a->(0 until a.length()).mapNotNull{i->a.optJSONObject(i)}}}.getOrDefault(emptyList()); prefs(c,account).edit().putString(kind, JSONArray(listOf(row)+current.filterNot{VodPresentation.id(kind,it)==id}.take(99)).toString()).apply() }
}
