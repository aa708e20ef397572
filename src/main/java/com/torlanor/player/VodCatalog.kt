/*
 * Downloads VOD catalogues (movies or series), stores each download as a batch in a local SQLite
 * database, and serves filtered, sorted, paged views of those batches. A request goes through
 * acquire: a batch stored for the same scope, kind and folder is reused if it is recent enough.
 * Otherwise the provider JSON is streamed by prepare into a temp spool file with one object per
 * line, and importSpool inserts that file as a new batch in one transaction. Snapshot.filter then
 * writes a view, made of a views row plus exclusions, probes and an ordered selection of one row
 * per group key. Rows pages through that view and deletes it on close, and the cascade removes the
 * view's child rows. Long steps poll a valid callback and thread interruption and throw
 * CancellationException when either fails.
 */
package com.torlanor.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.Reader
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

object VodCatalog {
    /**
     * Fifteen minutes. A reused batch older than this is still returned, but the revalidate
     * callback is also invoked.
     */
    const val FRESH_MS = 15 * 60_000L
    /**
     * Seven days. This is the maximum age for reusing or falling back to a batch. Batches older
     * than this that no view references are deleted after each successful import.
     */
    const val RETAIN_MS = 7L * 24 * 60 * 60_000

    /**
     * Created lazily in db() under the object's lock. resetForTests closes it and clears it.
     */
    private var store: Store? = null
    /**
     * Used with matches, so the whole string must be digits: "12" passes, while "12a" and "" are
     * rejected.
     */
    private val numeric = Regex("[0-9]+")
    private val yearPattern = Regex("(?:19|20)\\d{2}")
    /**
     * Provider fields that prepare keeps. Any other name is skipped unless ActorNames lists it as
     * a field or container.
     */
    private val columns = setOf(
        "stream_id", "series_id", "name", "title", "stream_icon", "cover", "cover_big",
        "movie_image", "category_id", "category_ids", "year", "release_year", "releaseDate",
        "release_date", "releasedate", "rating", "rating_5based", "added", "last_modified",
        "container_extension", "tmdb", "tmdb_id", "cast", "actors", "director", "genre",
        "is_adult", "backdrop_path", "duration", "duration_secs", "youtube_trailer",
        "trailer", "trailer_url"
    )

    /**
     * Database schema, version 4. WAL mode lets readers of view pages run while another connection
     * writes.
     */
    private class Store(c: Context) : SQLiteOpenHelper(c, "vod-library-v1.db", null, 4) {
        init { setWriteAheadLoggingEnabled(true) }
        // Foreign keys must be on for each connection, because all cleanup relies on ON DELETE
        // CASCADE. Deleting a batch removes its items, folders and views, and removing a view
        // removes its exclusions, selection and probes.
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE batches(id TEXT PRIMARY KEY, cachekey TEXT, at INTEGER)")
            db.execSQL("CREATE INDEX batch_cache ON batches(cachekey,at)")
            // seq is the item's zero-based line in the spool. gkey groups variants of one title.
            // year, rating and added hold -1 when the value is missing.
            db.execSQL("CREATE TABLE items(batch TEXT,seq INTEGER,id TEXT,gkey TEXT,data TEXT,namekey TEXT,year INTEGER,rating REAL,added REAL,castkey TEXT,tmdb TEXT,searchkey TEXT,stamp TEXT,PRIMARY KEY(batch,seq),FOREIGN KEY(batch) REFERENCES batches(id) ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX item_group ON items(batch,gkey)")
            db.execSQL("CREATE INDEX item_id ON items(batch,id)")
            // One row per numeric folder id the item belongs to. The primary key absorbs
            // duplicates.
            db.execSQL("CREATE TABLE folders(batch TEXT,seq INTEGER,folder TEXT,PRIMARY KEY(batch,seq,folder),FOREIGN KEY(batch,seq) REFERENCES items(batch,seq) ON DELETE CASCADE)")
            // Order matters: views reference batches, and probes (created inside createViews)
            // reference views.
            createViews(db); createSearchIndex(db); createReviews(db)
        }
        private fun createReviews(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE provider_reviews(scope TEXT,kind TEXT,item TEXT,stamp TEXT,revision TEXT,at INTEGER,status TEXT,has_cast INTEGER,has_year INTEGER,PRIMARY KEY(scope,kind,item))")
            db.execSQL("CREATE INDEX provider_review_age ON provider_reviews(scope,kind,at)")
        }
        private fun createSearchIndex(db: SQLiteDatabase) {
            // IF NOT EXISTS is needed because onCreate already makes these two indexes and older
            // databases being upgraded have them too.
            db.execSQL("CREATE INDEX IF NOT EXISTS item_id ON items(batch,id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS item_group ON items(batch,gkey)")
            // Covering index that filter and hasMissing force with INDEXED BY item_search.
            db.execSQL("CREATE INDEX item_search ON items(batch,castkey,year,tmdb,searchkey,namekey,gkey,seq,id,added,rating)")
        }
        private fun createProbes(db: SQLiteDatabase) {
            // Per-view lookup values for advanced search, in the families catalogActor, actor,
            // year, tmdb and title. year is '' when no reference applies.
            db.execSQL("CREATE TABLE IF NOT EXISTS probes(view TEXT,family TEXT,value TEXT,year TEXT,PRIMARY KEY(view,family,value,year),FOREIGN KEY(view) REFERENCES views(id) ON DELETE CASCADE)")
        }
        private fun createViews(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE views(id TEXT PRIMARY KEY,batch TEXT,FOREIGN KEY(batch) REFERENCES batches(id) ON DELETE CASCADE)")
            db.execSQL("CREATE TABLE exclusions(view TEXT,folder TEXT,PRIMARY KEY(view,folder),FOREIGN KEY(view) REFERENCES views(id) ON DELETE CASCADE)")
            // One row per selected group. pos is written as 0 and renumbered after the insert.
            db.execSQL("CREATE TABLE selection(view TEXT,pos INTEGER,batch TEXT,seq INTEGER,FOREIGN KEY(view) REFERENCES views(id) ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX selected_position ON selection(view,pos)")
            db.execSQL("CREATE INDEX selected_item ON selection(view,batch,seq)")
            createProbes(db)
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // View tables only hold per-view data, so they are dropped (children first) and
            // recreated rather than migrated.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE selection")
                db.execSQL("DROP TABLE exclusions")
                db.execSQL("DROP TABLE views")
                createViews(db)
            }
            if (oldVersion < 3) {
                // NOT NULL DEFAULT '' keeps existing rows valid until the backfill loop below
                // fills these columns.
                db.execSQL("ALTER TABLE items ADD COLUMN castkey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE items ADD COLUMN tmdb TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE items ADD COLUMN searchkey TEXT NOT NULL DEFAULT ''")
                val update = db.compileStatement(
                    "UPDATE items SET castkey=?,tmdb=?,searchkey=?,year=CASE WHEN year<0 THEN ? ELSE year END WHERE batch=? AND seq=?"
                )
                try {
                    db.rawQuery("SELECT batch,seq,data FROM items", null).use { rows ->
                        while (rows.moveToNext()) {
                            // Unparseable data becomes an empty object, so its keys bind as blank
                            // and year stays unchanged.
                            val parsed = runCatching { JSONObject(rows.getString(2)) }.getOrDefault(JSONObject())
                            update.clearBindings()
                            update.bindString(1, VodFilters.normalize(parsed.optString("cast").ifBlank { parsed.optString("actors") }))
                            update.bindString(2, parsed.optString("tmdb").ifBlank { parsed.optString("tmdb_id") })
                            update.bindString(3, VodSearchKeys.title("movie", parsed.optString("name")))
                            // The CASE overwrites year only where the stored year is negative,
                            // that is, missing.
                            update.bindLong(4, VodSearchKeys.year(parsed).toLongOrNull() ?: -1L)
                            update.bindString(5, rows.getString(0)); update.bindLong(6, rows.getLong(1)); update.executeUpdateDelete()
                        }
                    }
                } finally { update.close() }
                // Probes and the covering search index are created only after the new columns are
                // backfilled.
                createProbes(db); createSearchIndex(db)
            }
            if (oldVersion < 4) {
                // Version 4 adds stamp and the review table, then recomputes castkey with
                // ActorNames.key and stamp for every row.
                db.execSQL("ALTER TABLE items ADD COLUMN stamp TEXT NOT NULL DEFAULT ''")
                createReviews(db)
                val update = db.compileStatement("UPDATE items SET castkey=?,stamp=? WHERE batch=? AND seq=?")
                try {
                    db.rawQuery("SELECT batch,seq,data,id FROM items", null).use { rows ->
                        while (rows.moveToNext()) {
                            val parsed = runCatching { JSONObject(rows.getString(2)) }.getOrDefault(JSONObject())
                            // Kind is inferred from the item itself: a series_id field means
                            // series, anything else means movie.
                            val kind = if (parsed.has("series_id")) "series" else "movie"
                            update.clearBindings()
                            update.bindString(1, ActorNames.key(parsed))
                            update.bindString(2, VodSearchKeys.stamp(kind, parsed))
                            update.bindString(3, rows.getString(0)); update.bindLong(4, rows.getLong(1))
                            update.executeUpdateDelete()
                        }
                    }
                } finally { update.close() }
            }
        }
    }

    /**
     * blocked hides every row. known requires each item to have at least one folder row. excluded
     * lists the hidden folders. Data class equality lets Rows.filtered notice any policy change.
     */
    data class Policy(val blocked: Boolean, val known: Boolean, val excluded: Set<String>) {
        companion object {
            fun read(c: Context, account: String, kind: String): Policy {
                val content = c.getSharedPreferences("folders_$account", Context.MODE_PRIVATE)
                val entries = content.getStringSet("hidden_$kind", emptySet()).orEmpty().toSet()
                val parental = c.getSharedPreferences("parental_$account", Context.MODE_PRIVATE)
                // Parental filtering applies when a hash is stored and the session has not
                // unlocked this account.
                val parentalActive = parental.contains("hash") && !ParentalSession.allowed(account)
                val folders = if (parentalActive) parental.getStringSet("folders_$kind", emptySet()).orEmpty().toSet() else emptySet()
                // Blocked if the account is not the session's current account, or if parental
                // filtering is active and this kind is protected. When no protected set is stored,
                // every kind in ParentalControl.kinds counts as protected.
                val blocked = account != ParentalSession.currentAccount() ||
                    (parentalActive && parental.getStringSet("protected", ParentalControl.kinds.toSet()).orEmpty().contains(kind))
                // Example: hidden {"5"} plus parental {"9"} gives known=true and
                // excluded={"5","9"}.
                return Policy(blocked, entries.isNotEmpty() || folders.isNotEmpty(), entries + folders)
            }
        }
    }

    /**
     * Bound to one batch. A non-empty folder limits rows to items with a folders row for that
     * folder, which is used when a whole-kind batch answers a folder request.
     */
    class Snapshot(val db: SQLiteDatabase, val context: Context, val account: String, val kind: String, val batch: String, private val folder: String = "") {
        /**
         * Its placeholder comes after the policy placeholder, so callers must append folderArgs
         * after policyArgs.
         */
        fun membership(): String = if (folder.isEmpty()) "" else " AND EXISTS(SELECT 1 FROM folders chosen WHERE chosen.batch=i.batch AND chosen.seq=i.seq AND chosen.folder=?)"
        fun folderArgs(): Array<String> = if (folder.isEmpty()) emptyArray() else arrayOf(folder)
        /**
         * Builds a new view in one transaction and returns a Rows over it. Nothing is left behind
         * if a check fails, because the transaction never becomes successful.
         */
        fun filter(query: String, order: Int, valid: () -> Boolean, criteria: VodSearchCriteria? = null): Rows {
            check(valid); val policy = Policy.read(context, account, kind); val view = UUID.randomUUID().toString()
            // Placeholder order is batch, then the view id when not blocked, then the folder, then
            // the normalized query.
            var filter = "i.batch=? AND ${permitted(policy)}${membership()}"
            val values = mutableListOf(batch)
            values.addAll(policyArgs(policy, view))
            values.addAll(folderArgs())
            // The query is normalized the same way as namekey and matched as a substring.
            if (query.isNotBlank()) { filter += " AND instr(i.namekey,?)>0"; values.add(VodFilters.normalize(query)) }
            // This copy is taken before the advanced clauses, so the actor pre-query below binds
            // only the base filter arguments.
            val selection = values.toList()
            var advanced = filter
            if (criteria != null) {
                // An item passes if any of four probe sets hits: its seq was confirmed by the
                // local cast scan, its id has an actor probe whose year is blank or equals its
                // stamp, its tmdb id was credited, or its searchkey and year match a credited
                // title.
                if (criteria.actor.isNotBlank()) { advanced += " AND (i.seq IN (SELECT CAST(value AS INTEGER) FROM probes WHERE view=? AND family='catalogActor') OR EXISTS(SELECT 1 FROM probes a WHERE a.view=? AND a.family='actor' AND a.value=i.id AND (a.year='' OR a.year=i.stamp)) OR i.tmdb IN (SELECT value FROM probes WHERE view=? AND family='tmdb') OR EXISTS(SELECT 1 FROM probes p WHERE p.view=? AND p.family='title' AND p.value=i.searchkey AND p.year=CAST(i.year AS TEXT)))"; values.addAll(listOf(view, view, view, view)) }
                // Same idea as the actor clause, but the stored year also counts directly.
                // criteria.year is bound twice: once for i.year and once for the title probe's
                // year.
                if (criteria.year.isNotBlank()) { advanced += " AND (i.year=? OR EXISTS(SELECT 1 FROM probes a WHERE a.view=? AND a.family='year' AND a.value=i.id AND (a.year='' OR a.year=i.stamp)) OR i.tmdb IN (SELECT value FROM probes WHERE view=? AND family='tmdb') OR EXISTS(SELECT 1 FROM probes p WHERE p.view=? AND p.family='title' AND p.value=i.searchkey AND p.year=?))"; values.addAll(listOf(criteria.year, view, view, view, criteria.year)) }
            }
            // Rows are aggregated per group, so each sort uses the group's best value, and
            // MIN(seq) breaks ties. A -1 sentinel sorts last in the DESC orders: for order 2,
            // groups with years 2021 and -1 come out as 2021 first.
            val sortValue = when (order) { 1 -> "MAX(i.added) DESC"; 2 -> "MAX(i.year) DESC"; 3 -> "MAX(i.rating) DESC"; 4 -> "MIN(i.namekey)"; else -> "MIN(i.seq)" }
            db.beginTransaction()
            try {
                db.execSQL("INSERT INTO views(id,batch) VALUES(?,?)", arrayOf(view, batch))
                // Exclusions must exist before the selection query runs, because permitted's NOT
                // EXISTS joins them through e.view.
                db.compileStatement("INSERT INTO exclusions(view,folder) VALUES(?,?)").use { insert ->
                    policy.excluded.forEach { folder -> insert.clearBindings(); insert.bindString(1, view); insert.bindString(2, folder); insert.executeInsert() }
                }
                if (criteria != null) {
                    // INSERT OR IGNORE makes repeated family, value and year triples harmless.
                    db.compileStatement("INSERT OR IGNORE INTO probes(view,family,value,year) VALUES(?,?,?,?)").use { probeStatement ->
                    fun add(family: String, value: String, year: String = "") { if (value.isBlank()) return; check(valid); probeStatement.clearBindings(); probeStatement.bindString(1, view); probeStatement.bindString(2, family); probeStatement.bindString(3, value); probeStatement.bindString(4, year); probeStatement.executeInsert() }
                    if (criteria.actor.isNotBlank()) {
                        // instr on the ActorNames.probe text narrows the candidates cheaply, and
                        // matchesKey then confirms each one. The seq is stored as text and cast
                        // back to an integer in the actor clause.
                        db.rawQuery("SELECT i.seq,i.castkey FROM items i INDEXED BY item_search WHERE $filter AND instr(i.castkey,?)>0", selection.toTypedArray() + ActorNames.probe(criteria.actor)).use { rows -> while (rows.moveToNext()) { check(valid); if (ActorNames.matchesKey(rows.getString(1) ?: "", criteria.actor)) add("catalogActor", rows.getLong(0).toString()) } }
                    }
                    criteria.actorIds.forEach { add("actor", it, criteria.actorRefs[it] ?: "") }
                    criteria.yearIds.forEach { add("year", it, criteria.yearRefs[it] ?: "") }
                    // Credits from another year are ignored when a year is searched. A title probe
                    // is only added when the credit has a year to pair with.
                    criteria.credits.forEach { credit -> if (criteria.year.isBlank() || credit.year == criteria.year) { add("tmdb", credit.id); if (credit.year.isNotBlank()) add("title", credit.title, credit.year) } }
                    }
                }
                // A limit applies only to criteria searches, clamped to the range 1..1,000,000.
                val limit = criteria?.let { " LIMIT ${it.limit.coerceIn(1,1_000_000)}" } ?: ""
                // One row per gkey, represented by its smallest seq, stored in sort order.
                db.execSQL("INSERT INTO selection(view,pos,batch,seq) SELECT ?,0,i.batch,MIN(i.seq) FROM items i INDEXED BY item_search WHERE $advanced GROUP BY i.gkey ORDER BY $sortValue,MIN(i.seq)$limit", arrayOf(view) + values.toTypedArray())
                check(valid)
                // Renumbers the rows from zero by their rowid offset, which assumes the insert
                // above assigned consecutive rowids in sort order. Example: rowids 101, 102 and
                // 103 become pos 0, 1 and 2.
                db.execSQL("UPDATE selection SET pos=rowid-(SELECT MIN(rowid) FROM selection WHERE view=?) WHERE view=?", arrayOf(view, view))
                // The count is taken after any LIMIT, so size matches the stored rows.
                val size = db.rawQuery("SELECT COUNT(*) FROM selection WHERE view=?", arrayOf(view)).use { it.moveToFirst(); it.getInt(0) }
                check(valid); db.setTransactionSuccessful()
                return Rows(this, view, policy, size, query, order, criteria)
            } finally { db.endTransaction() }
        }
    }

    /**
     * Read-only list over one stored view. size is fixed when the view is built, and pages are
     * loaded on demand.
     */
    class Rows(private val snapshot: Snapshot, private val view: String, private val policy: Policy, override val size: Int, private val query: String, private val order: Int, private val criteria: VodSearchCriteria?) : AbstractList<JSONObject>(), AutoCloseable {
        /**
         * Page caches are keyed by the index of a page's first row. They are never evicted before
         * close.
         */
        private val pages = LinkedHashMap<Int, List<JSONObject>>(); private var closed = false
        internal val residentItems: Int get() = synchronized(this) { pages.values.sumOf(List<JSONObject>::size) }
        /**
         * Reuses this view only when query, order and the current policy all match; otherwise a
         * new view is built under the same search criteria.
         */
        fun filtered(query: String, order: Int, valid: () -> Boolean): Rows = if (query == this.query && order == this.order && policy == Policy.read(snapshot.context, snapshot.account, snapshot.kind)) this else snapshot.filter(query, order, valid, criteria)
        /**
         * Finds any item with this id in the batch, expands it to its whole group, and returns the
         * position of whichever group member the view selected. It returns -1 when the id is
         * absent or filtered out.
         */
        fun indexOfId(id: String): Int = snapshot.db.rawQuery("SELECT v.pos FROM items m INDEXED BY item_id CROSS JOIN items i INDEXED BY item_group ON i.batch=m.batch AND i.gkey=m.gkey CROSS JOIN selection v INDEXED BY selected_item ON v.batch=i.batch AND v.seq=i.seq WHERE m.batch=? AND m.id=? AND v.view=? LIMIT 1", arrayOf(snapshot.batch, id, view)).use { if (it.moveToFirst()) it.getInt(0) else -1 }
        override fun get(index: Int): JSONObject {
            if (index !in indices) throw IndexOutOfBoundsException()
            synchronized(this) {
                // Pages hold 32 rows. Example: index 70 loads the page starting at 64 and reads
                // offset 6.
                val start = index / 32 * 32
                val page = pages.getOrPut(start) { mutableListOf<JSONObject>().also { loaded ->
                    snapshot.db.rawQuery("SELECT i.data,i.gkey,i.stamp FROM selection v INDEXED BY selected_position CROSS JOIN items i INDEXED BY sqlite_autoindex_items_1 ON i.batch=v.batch AND i.seq=v.seq WHERE v.view=? AND v.pos>=? ORDER BY v.pos LIMIT 32", arrayOf(view, start.toString())).use { chosen ->
                        while (chosen.moveToNext()) {
                            // Adds hidden keys carrying the item's stamp and group key for later
                            // lookups.
                            val item = JSONObject(chosen.getString(0)).put("_catalog_stamp", chosen.getString(2)); val group = chosen.getString(1); item.put("_catalog_group", group)
                            val versions = JSONArray()
                            // Loads up to 64 members of the same group that pass the current
                            // policy and folder limit. The policy placeholder uses this view's id
                            // because the exclusions belong to it.
                            snapshot.db.rawQuery("SELECT i.data FROM items i INDEXED BY item_group WHERE i.batch=? AND i.gkey=? AND ${permitted(policy)}${snapshot.membership()} ORDER BY i.seq LIMIT 64", arrayOf(snapshot.batch, group) + policyArgs(policy, view) + snapshot.folderArgs()).use { matching -> while (matching.moveToNext()) versions.put(JSONObject(matching.getString(0))) }
                            // Variants are attached only when there are at least two, newest added
                            // first. A non-numeric added value sorts as -1.
                            if (versions.length() > 1) item.put("_versions", JSONArray((0 until versions.length()).map { versions.getJSONObject(it) }.sortedByDescending { it.optString("added").toDoubleOrNull() ?: -1.0 }))
                            loaded.add(item)
                        }
                    }
                } }
                // A short page means the view's rows are gone, for example after close or after a
                // batch cascade, so reading stops with a cancellation.
                val item = page.getOrNull(index - start) ?: throw CancellationException("Catalogue remplacé")
                CatalogVariants.remember(snapshot.kind, item)
                return item
            }
        }
        /**
         * Keys look like "kind:id". Keys for the other kind are ignored. Each item is looked up
         * under the current policy and folder limit, and duplicates by presentation id are
         * dropped.
         */
        fun favorites(keys: Set<String>): List<JSONObject> = buildList {
            keys.forEach { key ->
                if (key.startsWith("${snapshot.kind}:")) snapshot.db.rawQuery("SELECT i.data FROM items i INDEXED BY item_id WHERE i.batch=? AND i.id=? AND ${permitted(policy)}${snapshot.membership()} LIMIT 1", arrayOf(snapshot.batch, key.substringAfter(':')) + policyArgs(policy, view) + snapshot.folderArgs()).use { if (it.moveToFirst()) add(JSONObject(it.getString(0))) }
            }
        }.distinctBy { VodPresentation.id(snapshot.kind, it) }
        /**
         * True when some visible item lacks a cast key (if an actor is searched) or a year (if a
         * year is searched), optionally narrowed to the title text. It returns false when neither
         * is searched.
         */
        fun hasMissing(criteria: VodSearchCriteria): Boolean {
            val conditions = buildList { if (criteria.actor.isNotBlank()) add("i.castkey=''"); if (criteria.year.isNotBlank()) add("i.year<0") }
            if (conditions.isEmpty()) return false
            var filter = "i.batch=? AND ${permitted(policy)}${snapshot.membership()} AND (${conditions.joinToString(" OR ")})"
            val values = mutableListOf(snapshot.batch); values.addAll(policyArgs(policy, view)); values.addAll(snapshot.folderArgs())
            if (criteria.title.isNotBlank()) { filter += " AND instr(i.namekey,?)>0"; values.add(VodFilters.normalize(criteria.title)) }
            return snapshot.db.rawQuery("SELECT 1 FROM items i INDEXED BY item_search WHERE $filter LIMIT 1", values.toTypedArray()).use { it.moveToFirst() }
        }
        /**
         * Left join, so a missing, differently stamped, other-revision or expired review leaves r
         * columns null, and the row counts as unreviewed. Its placeholder order matches
         * reviewArgs.
         */
        private fun reviewJoin(): String = " FROM selection v INDEXED BY selected_position CROSS JOIN items i INDEXED BY sqlite_autoindex_items_1 ON i.batch=v.batch AND i.seq=v.seq LEFT JOIN provider_reviews r ON r.scope=? AND r.kind=? AND r.item=i.id AND r.stamp=i.stamp AND r.revision=? AND r.at>? WHERE v.view=?"
        /**
         * Reviews older than 30 days (30 × 86,400,000 ms) are ignored.
         */
        private fun reviewArgs(scope: String, revision: String) = arrayOf(scope, snapshot.kind, revision, (System.currentTimeMillis() - 30L*86_400_000).toString(), view)
        /**
         * Returns the total rows in the view, the rows with an ok review, and the ok rows that
         * still lack a fact this search needs. With no actor or year criterion the missing
         * condition is "0", so the third count is 0.
         */
        fun reviewStats(scope: String, revision: String, criteria: VodSearchCriteria): ReviewStats {
            val conditions = buildList { if (criteria.actor.isNotBlank()) add("r.has_cast=0"); if (criteria.year.isNotBlank()) add("r.has_year=0") }
            val missing = (if (conditions.isEmpty()) listOf("0") else conditions).joinToString(" OR ")
            return snapshot.db.rawQuery("SELECT COUNT(*),COALESCE(SUM(r.status='ok'),0),COALESCE(SUM(r.status='ok' AND ($missing)),0)${reviewJoin()}", reviewArgs(scope, revision)).use { it.moveToFirst(); ReviewStats(it.getInt(0), it.getInt(1), it.getInt(2)) }
        }
        /**
         * Returns the next 32 positions after `after` that have no usable review, or whose failed
         * review is more than 15 minutes (900,000 ms) old. Each item comes from get, so it shares
         * the page cache.
         */
        fun reviewPage(scope: String, revision: String, after: Int): List<ReviewCandidate> = snapshot.db.rawQuery("SELECT v.pos,i.id,i.stamp${reviewJoin()} AND v.pos>? AND (r.item IS NULL OR (r.status='failed' AND r.at<?)) ORDER BY v.pos LIMIT 32", reviewArgs(scope, revision) + arrayOf(after.toString(), (System.currentTimeMillis() - 900_000L).toString())).use { rows -> buildList { while (rows.moveToNext()) add(Triple(rows.getInt(0), rows.getString(1), rows.getString(2))) } }.map { (position, id, stamp) -> ReviewCandidate(position, id, stamp, get(position)) }
        fun rememberReview(scope: String, revision: String, candidate: ReviewCandidate, fact: VodMetadata.Fact?, valid: () -> Boolean) {
            // Replaces any earlier review for the same scope, kind and item. A null fact is
            // recorded as failed, with both has flags at 0.
            check(valid); snapshot.db.insertWithOnConflict("provider_reviews", null, ContentValues().apply { put("scope", scope); put("kind", snapshot.kind); put("item", candidate.id); put("stamp", candidate.stamp); put("revision", revision); put("at", System.currentTimeMillis()); put("status", if (fact == null) "failed" else "ok"); put("has_cast", if (!fact?.cast.isNullOrBlank()) 1 else 0); put("has_year", if (!fact?.year.isNullOrBlank()) 1 else 0) }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        data class ReviewCandidate(val position: Int, val id: String, val stamp: String, val item: JSONObject)
        data class ReviewStats(val total: Int, val reviewed: Int, val missing: Int)
        /**
         * Idempotent. The view row is deleted on the cleanup thread, which cascades to its
         * selection, exclusions and probes. Errors during that delete are ignored.
         */
        override fun close() { synchronized(this) { if (closed) return; closed = true; pages.clear() }; cleanup.execute { runCatching { snapshot.db.delete("views", "id=?", arrayOf(view)) } } }
    }

    /**
     * "0" makes blocked policies match nothing. Otherwise the fragment has exactly one placeholder
     * (e.view=?), matching the one argument policyArgs returns.
     */
    private fun permitted(policy: Policy): String =
        if (policy.blocked) "0"
        else "${if (policy.known) "EXISTS(SELECT 1 FROM folders f WHERE f.batch=i.batch AND f.seq=i.seq)" else "1"} AND NOT EXISTS(SELECT 1 FROM folders f JOIN exclusions e ON e.folder=f.folder AND e.view=? WHERE f.batch=i.batch AND f.seq=i.seq)"
    /**
     * Returns no argument when blocked, since the "0" fragment has no placeholder.
     */
    private fun policyArgs(policy: Policy, view: String): Array<String> = if (policy.blocked) emptyArray() else arrayOf(view)

    /**
     * Lazily opens one helper on the application context and returns its writable connection for
     * all callers.
     */
    @Synchronized private fun db(c: Context): SQLiteDatabase {
        if (store == null) store = Store(c.applicationContext); return store!!.writableDatabase
    }
    /**
     * Every long loop calls this, so either interruption or a false valid() aborts the work.
     */
    private fun check(valid: () -> Boolean) { if (Thread.currentThread().isInterrupted || !valid()) throw CancellationException() }

    /**
     * Loads with no title filter.
     */
    fun load(c: Context, kind: String, body: JSONObject, force: Boolean, valid: () -> Boolean,
             read: ((Reader) -> Unit) -> Unit): Rows =
        load(c, kind, body, force, valid, "", read = read)

    /**
     * Uses the default order 0 (catalogue position) with an optional title filter.
     */
    fun load(c: Context, kind: String, body: JSONObject, force: Boolean, valid: () -> Boolean,
             titleQuery: String, observer: VodDownloadObserver? = null,
             revalidate: (() -> Unit)? = null, read: ((Reader) -> Unit) -> Unit): Rows =
        acquire(c, kind, body, force, valid, { it.filter(titleQuery, 0, valid) }, observer, revalidate, read)

    /**
     * The criteria's title doubles as the name query, and its advanced fields add probe clauses.
     */
    fun search(c: Context, kind: String, body: JSONObject, force: Boolean, valid: () -> Boolean,
               criteria: VodSearchCriteria, observer: VodDownloadObserver? = null,
               revalidate: (() -> Unit)? = null, read: ((Reader) -> Unit) -> Unit): Rows =
        acquire(c, kind, body, force, valid, { it.filter(criteria.title, 0, valid, criteria) }, observer, revalidate, read)

    private fun acquire(c: Context, kind: String, body: JSONObject, force: Boolean, valid: () -> Boolean,
                        select: (Snapshot) -> Rows, observer: VodDownloadObserver?,
                        revalidate: (() -> Unit)?, read: ((Reader) -> Unit) -> Unit): Rows {
        require(kind in setOf("movie", "series")); check(valid)
        val sqlite = db(c); val scope = CatalogCache.scope(); val account = ParentalSession.currentAccount()
        val folder = body.optString("category_id"); val now = System.currentTimeMillis()
        // Exact key for this scope, kind and folder. familyKey is the same hash with an empty
        // folder, that is, the whole-kind batch.
        val key = CatalogCache.hash("$scope|$kind|$folder")
        val familyKey = CatalogCache.hash("$scope|$kind|")
        // Returns the newest batch under the exact key or, for a folder request, the whole-kind
        // batch. Example: folder "7" accepts either the key for "scope|movie|7" or the key for
        // "scope|movie|", whichever batch is newer.
        fun cached() = sqlite.rawQuery("SELECT id,at,cachekey FROM batches WHERE cachekey IN (?,?) ORDER BY at DESC LIMIT 1", arrayOf(key, if (folder.isEmpty()) key else familyKey)).use {
            if (it.moveToFirst()) Triple(it.getString(0), it.getLong(1), it.getString(2)) else null
        }
        // With family=true the snapshot is limited to the requested folder.
        fun snapshot(batch: String, family: Boolean = false) = select(Snapshot(sqlite, c.applicationContext, account, kind, batch, if (family) folder else ""))
        // Returns null when there is no batch, force is set, the age is negative or above
        // RETAIN_MS, or the batch has no items.
        fun reusable(current: Triple<String, Long, String>?): Rows? {
            val age = System.currentTimeMillis() - (current?.second ?: return null)
            if (force || age !in 0..RETAIN_MS) return null
            val ready = sqlite.rawQuery("SELECT 1 FROM items WHERE batch=? LIMIT 1", arrayOf(current.first)).use { it.moveToFirst() }
            if (!ready) return null
            check(valid); val result = snapshot(current.first, current.third != key)
            // Stale but retained data is still returned, and the caller is asked to refresh it.
            if (age > FRESH_MS) revalidate?.invoke()
            return result
        }
        val initial = cached()
        reusable(initial)?.let { return it }
        // Striped locks: only one download per cache key runs at a time.
        val lock = loads[(key.hashCode() and Int.MAX_VALUE) % loads.size]
        // Waits in 100 ms slices so a cancelled caller stops waiting. Keys whose stripes collide
        // also wait for each other.
        while (!lock.tryLock(100, TimeUnit.MILLISECONDS)) check(valid)
        try {
            check(valid)
            // Checked again after acquiring the lock, because another caller may have imported
            // while this one waited.
            val freshCached = cached()
            reusable(freshCached)?.let { return it }
            // Another caller stored a new batch for this key while we waited for the lock.
            if (freshCached != null && freshCached.first != initial?.first && freshCached.second >= now) return snapshot(freshCached.first, freshCached.third != key)
            val batch = UUID.randomUUID().toString(); val startedAt = System.currentTimeMillis()
            // Temp spool in the cache directory. It is deleted in the finally below on every path.
            val spool = File.createTempFile("torlanor-vod-", ".rows", c.cacheDir)
            try {
                val preview = VodDownloadPreview(c.applicationContext, account, kind, observer)
                // The download is parsed outside any database transaction. Only the finished spool
                // is imported.
                read { source -> prepare(kind, folder, source, spool, valid, preview) }
                check(valid)
                sqlite.beginTransaction()
                try {
                    // The batch row and all its items commit together, so readers never see a
                    // half-imported batch.
                    sqlite.execSQL("INSERT INTO batches(id,cachekey,at) VALUES(?,?,?)", arrayOf(batch, key, System.currentTimeMillis()))
                    importSpool(sqlite, batch, kind, spool, valid)
                    check(valid); sqlite.setTransactionSuccessful()
                } finally { sqlite.endTransaction() }
                // Prunes batches that started more than RETAIN_MS before this import and that no
                // view still references.
                check(valid); sqlite.delete("batches", "at<? AND id NOT IN (SELECT batch FROM views)", arrayOf((startedAt - RETAIN_MS).toString()))
                return snapshot(batch)
            } catch (error: Exception) {
                // Drops any batch row left for this id. The validity check runs before the
                // fallback, so cancellation wins over serving old data.
                sqlite.delete("batches", "id=?", arrayOf(batch)); check(valid)
                // Fall back to a retained batch unless the backend refused the request.
                if (error is BackendError && error.status in setOf(401, 403, 404, 499)) throw error
                // The fallback needs a batch seen after the lock was taken, at most RETAIN_MS
                // older than this attempt.
                val usable = freshCached ?: throw error
                if (startedAt - usable.second !in 0..RETAIN_MS) throw error
                return snapshot(usable.first, usable.third != key)
            } finally { spool.delete() }
        } finally { lock.unlock() }
    }

    /**
     * Streams the provider array, keeping only listed fields per object. Each accepted item is
     * written to the spool as one JSON line and reported to the preview.
     */
    private fun prepare(kind: String, folder: String, source: Reader, spool: File,
                        valid: () -> Boolean, preview: VodDownloadPreview) {
        val reader = JsonReader(source).apply { isLenient = true }
        // The top level must be an array. Anything else is rejected with status 502.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) throw BackendError(502, "Catalogue du fournisseur incompatible.")
        spool.bufferedWriter(Charsets.UTF_8).use { output ->
            reader.beginArray()
            while (reader.hasNext()) {
                // Non-object array elements are skipped.
                check(valid); if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                val item = JSONObject(); reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (name !in columns && name !in ActorNames.fields && name !in ActorNames.containers) { reader.skipValue(); continue }
                    if (name in ActorNames.fields || name in ActorNames.containers) {
                        // Actor-related fields are condensed by ProviderInfoSummary. A null result
                        // drops the field.
                        ProviderInfoSummary.value(reader)?.let { item.put(name, it) }
                        continue
                    }
                    when (reader.peek()) {
                        // Numbers are kept as strings, truncated to 4096 characters like other
                        // strings.
                        JsonToken.STRING, JsonToken.NUMBER -> item.put(name, reader.nextString().take(4096))
                        JsonToken.BOOLEAN -> item.put(name, reader.nextBoolean())
                        // Only these two arrays are kept, and only their string or number entries:
                        // the first 1024, each cut to 2048 characters. Other arrays are skipped.
                        JsonToken.BEGIN_ARRAY -> if (name in setOf("category_ids", "backdrop_path")) { val values = JSONArray(); var count = 0; reader.beginArray(); while (reader.hasNext()) if (reader.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER)) { val value = reader.nextString(); count += 1; if (count <= 1024) values.put(value.take(2048)) } else reader.skipValue(); reader.endArray(); item.put(name, values) }
                        else reader.skipValue()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Items whose id is not purely digits are dropped.
                val id = VodPresentation.id(kind, item); if (!numeric.matches(id)) continue
                val accessFolders = ContentAccess.ids(item)
                // For a folder request, an item listing other folders but not this one is dropped.
                // An item listing no folders is kept and tagged with the requested folder.
                if (folder.isNotEmpty() && accessFolders.isNotEmpty() && folder !in accessFolders) continue
                if (folder.isNotEmpty()) ContentAccess.withFolder(item, folder)
                // A stored correction overrides year and cast when its values are non-blank.
                Experience.correction(kind, id)?.let { correction -> listOf("year", "cast").forEach { field -> correction.optString(field).takeIf(String::isNotBlank)?.let { item.put(field, it) } } }
                // cast is always rewritten from the local fact. year is filled only when no year
                // can be read from the item.
                VodMetadata.fact(item).also { item.put("cast", it.cast) }.let { local -> if (VodSearchKeys.year(item).isBlank() && local.year.isNotBlank()) item.put("year", local.year) }
                // Fallback chain: name, then title, then a generated label containing the id.
                item.put("name", item.optString("name", item.optString("title")).ifBlank { if (kind == "movie") "Film $id" else "Série $id" })
                // The preview receives the item and may flush the spool so it can read what has
                // been written so far.
                output.write(item.toString()); output.newLine(); preview.received(item, spool) { output.flush() }
            }
            reader.endArray()
            // Trailing content after the array is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw BackendError(502, "Catalogue du fournisseur incompatible.")
        }
        // Called only after a complete, valid parse.
        check(valid); preview.finish()
    }

    /**
     * Each line's zero-based index becomes seq, used by both items and folders.
     */
    private fun importSpool(db: SQLiteDatabase, batch: String, kind: String, spool: File, valid: () -> Boolean) {
        db.compileStatement("INSERT INTO items(batch,seq,id,gkey,data,namekey,year,rating,added,castkey,tmdb,searchkey,stamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").use { insert ->
            db.compileStatement("INSERT OR IGNORE INTO folders(batch,seq,folder) VALUES(?,?,?)").use { groups ->
                spool.bufferedReader(Charsets.UTF_8).useLines { rows ->
                    rows.forEachIndexed { sequence, line -> check(valid)
                        val item = JSONObject(line)
                        val id = VodPresentation.id(kind, item)
                        insert.clearBindings(); insert.bindString(1, batch); insert.bindLong(2, sequence.toLong())
                        // year binds as -1 when the extracted year is not numeric, which matches
                        // the year<0 checks elsewhere.
                        insert.bindString(3, id); insert.bindString(4, CatalogVariants.canonical(kind, item)); insert.bindString(5, item.toString()); insert.bindString(6, VodFilters.normalize(item.optString("name"))); insert.bindLong(7, VodSearchKeys.year(item).toLongOrNull() ?: -1L)
                        // A comma decimal is accepted, and a five-point rating is doubled.
                        // Example: "3,5" gives 3.5, and rating_5based "4" with no rating gives
                        // 8.0. Without either the value is -1.
                        val rating = item.optString("rating").replace(',', '.').toDoubleOrNull()?.takeUnless { it.isInfinite() || it.isNaN() } ?: item.optString("rating_5based").toDoubleOrNull()?.takeUnless { it.isInfinite() || it.isNaN() }?.times(2) ?: -1.0
                        // Uses added, falling back to last_modified, and -1 when neither is a
                        // finite number.
                        val added = item.optString("added", item.optString("last_modified")).toDoubleOrNull()?.takeUnless { it.isInfinite() || it.isNaN() } ?: -1.0
                        insert.bindDouble(8, rating)
                        insert.bindDouble(9, added); insert.bindString(10, ActorNames.key(item))
                        insert.bindString(11, item.optString("tmdb").ifBlank { item.optString("tmdb_id") })
                        insert.bindString(12, VodSearchKeys.title(kind, item.optString("name"))); insert.bindString(13, VodSearchKeys.stamp(kind, item)); insert.executeInsert()
                        // Only numeric folder ids get rows. INSERT OR IGNORE absorbs repeats.
                        ContentAccess.ids(item).filter(numeric::matches).forEach { group ->
                            groups.clearBindings(); groups.bindString(1, batch); groups.bindLong(2, sequence.toLong()); groups.bindString(3, group); groups.executeInsert()
                        }
                    }
                }
            }
        }
        // Groups with more than 64 entries are split so every entry gets its own group key.
        db.execSQL("UPDATE items SET gkey=gkey||'|'||seq WHERE batch=? AND gkey IN (SELECT gkey FROM items WHERE batch=? GROUP BY gkey HAVING COUNT(*)>64)", arrayOf(batch, batch))
    }

    /**
     * Closes the helper so the next db() call opens a fresh one.
     */
    @Synchronized internal fun resetForTests() {
        store?.close()
        store = null
    }

    /**
     * A single daemon thread, so view deletions run one at a time off the caller's thread.
     */
    private val cleanup = Executors.newSingleThreadExecutor { Thread(it, "vod-cache-cleanup").apply { isDaemon = true } }
    /**
     * Sixteen lock stripes. A key uses stripe (hashCode & Int.MAX_VALUE) % 16.
     */
    private val loads = Array(16) { ReentrantLock() }
}
