package com.taldevik.launcher.frontend

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-made soundtrack collections and Favorites, kept as a single JSON file in the
 * app's private storage.
 *
 * The file is read once into memory and rewritten whole on every mutation.
 */
object SoundtrackCollections {

    /**
     * A track as a self-contained reference: the path is its identity, and the
     * display fields are stored alongside it.
     */
    class TrackRef(
        val path: String,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        /** Cover image path; optional, may be empty. */
        val cover: String = "",
    )

    /**
     * Immutable: every mutation builds a new Collection and a new Snapshot instead of changing one
     * in place.
     */
    class Collection(
        val id: Int,
        val name: String,
        /** Ordered, with no path appearing twice. */
        val tracks: List<TrackRef>,
    )

    class Snapshot(
        val favorites: List<TrackRef>,
        val collections: List<Collection>,
    )

    /** The reserved id of the ❤ Favorites collection, which has no name to store. */
    const val FAVORITES_ID = 2_000_000_000

    /**
     * Set before the file is read, so the read is attempted at most once per process, whether or
     * not it succeeds.
     */
    private var loaded = false

    private val state = mutableStateOf(Snapshot(emptyList(), emptyList()))
    /**
     * Read without the lock; it returns whichever snapshot was last committed.
     */
    val snapshot: Snapshot get() = state.value

    private fun file(context: Context) = File(context.filesDir, "soundtrack-collections.json")

    /** Removes the track if its path is already present, otherwise appends it. */
    internal fun toggled(list: List<TrackRef>, ref: TrackRef): List<TrackRef> {
        // Matching is by path only, so toggling with different display fields still removes the
        // stored entry.
        if (list.any { it.path == ref.path }) {
            return list.filterNot { it.path == ref.path }
        }
        return list + ref
    }

    /** Merged without duplicates, preserving the order already there. */
    internal fun merged(list: List<TrackRef>, add: List<TrackRef>): List<TrackRef> {
        val seen = list.mapTo(HashSet()) { it.path }
        // seen.add returns false for a path already in the set, so duplicates within add itself
        // are also dropped and the first occurrence wins. For example, list [a, b] merged with [b,
        // c, c] gives [a, b, c].
        return list + add.filter { seen.add(it.path) }
    }

    /** Names are trimmed, with inner whitespace collapsed to single spaces. */
    internal fun cleanName(raw: String): String = raw.trim().replace(Regex("""\s+"""), " ")

    /** Whether another collection already has this name, ignoring case. */
    internal fun nameTaken(collections: List<Collection>, name: String, except: Int? = null): Boolean =
        collections.any { it.id != except && it.name.equals(name, ignoreCase = true) }

    /** Ids start above Favorites' reserved id, one past the highest in use. */
    internal fun nextId(collections: List<Collection>): Int =
        (collections.maxOfOrNull { it.id } ?: FAVORITES_ID).coerceAtLeast(FAVORITES_ID) + 1

    private fun encodeRefs(list: List<TrackRef>): JSONArray = JSONArray().apply {
        list.forEach {
            put(JSONObject()
                .put("path", it.path)
                .put("title", it.title)
                .put("artist", it.artist)
                .put("album", it.album)
                .put("duration", it.durationMs)
                .put("cover", it.cover))
        }
    }

    private fun encode(s: Snapshot): String = JSONObject()
        .put("favorites", encodeRefs(s.favorites))
        .put("collections", JSONArray().apply {
            s.collections.forEach {
                put(JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("tracks", encodeRefs(it.tracks)))
            }
        })
        .toString()

    private fun decodeRefs(array: JSONArray?): List<TrackRef> {
        if (array == null) return emptyList()
        return List(array.length()) { i ->
            val o = array.getJSONObject(i)
            TrackRef(
                path = o.getString("path"),
                title = o.optString("title"),
                artist = o.optString("artist"),
                album = o.optString("album"),
                durationMs = o.optLong("duration"),
                cover = o.optString("cover"),
            )
        }
    }

    private fun decode(text: String): Snapshot {
        val o = JSONObject(text)
        val arr = o.optJSONArray("collections")
        val favorites = decodeRefs(o.optJSONArray("favorites"))
        val collections = if (arr == null) emptyList() else List(arr.length()) { i ->
            val c = arr.getJSONObject(i)
            Collection(
                id = c.getInt("id"),
                name = c.getString("name"),
                tracks = decodeRefs(c.optJSONArray("tracks")),
            )
        }
        return Snapshot(favorites, collections)
    }

    /** Cheap after the first call; safe to call from anywhere that is about to read. */
    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val f = file(context)
        if (!f.isFile) return
        // A missing path or id makes decode throw, leaving the empty state in place. The unreadable
        // file is moved aside so a later write does not replace it. Since loaded is already true,
        // the file is not read again in this process.
        runCatching { state.value = decode(f.readText()) }
            .onFailure { f.renameTo(File(f.path + ".bad")) }
    }

    /** Two sets of writes never race to the file: they apply one after the other. */
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "soundtrack-collections").apply { isDaemon = true }
    }

    private fun commit(context: Context, next: Snapshot) {
        // Readers see the change at once, even if the background write later fails.
        state.value = next
        // Written off the caller's thread; the JSON is taken here, while the caller
        // still holds the lock, so writes reach the file in mutation order.
        val f = file(context)
        val text = encode(next)
        writer.execute {
            runCatching {
                // The file is written to a sibling and then renamed over it, so the file is
                // replaced whole. If the rename fails, the temp file is removed and the existing
                // file stays as it was.
                val tmp = File(f.path + ".tmp")
                tmp.writeText(text)
                if (!tmp.renameTo(f)) { tmp.delete() }
            }
        }
    }

    /**
     * An unknown id yields an empty list rather than an error.
     */
    fun tracksOf(id: Int): List<TrackRef> =
        if (id == FAVORITES_ID) snapshot.favorites
        else snapshot.collections.firstOrNull { it.id == id }?.tracks ?: emptyList()
    fun isFavorite(path: String): Boolean = snapshot.favorites.any { it.path == path }

    @Synchronized
    fun toggleFavorite(context: Context, ref: TrackRef) {
        load(context)
        val s = snapshot
        commit(context, Snapshot(toggled(s.favorites, ref), s.collections))
    }

    /**
     * A new collection, optionally seeded with the caller's pending selection.
     * Returns null for an empty or duplicate name.
     */
    @Synchronized
    fun create(context: Context, rawName: String, tracks: List<TrackRef>): Int? {
        load(context)
        val s = snapshot
        val name = cleanName(rawName)
        if (name.isEmpty() || nameTaken(s.collections, name)) return null
        val id = nextId(s.collections)
        commit(context, Snapshot(
            s.favorites,
            s.collections + Collection(id, name, merged(emptyList(), tracks)),
        ))
        return id
    }

    @Synchronized
    fun rename(context: Context, id: Int, rawName: String): Boolean {
        load(context)
        val s = snapshot
        val name = cleanName(rawName)
        // The renamed collection itself is excluded from the clash check, so changing only the
        // case of its own name is allowed.
        if (id == FAVORITES_ID || name.isEmpty() || nameTaken(s.collections, name, id)) return false
        commit(context, Snapshot(s.favorites, s.collections.map {
            if (it.id == id) Collection(id, name, it.tracks) else it
        }))
        return true
    }

    @Synchronized
    fun delete(context: Context, id: Int) {
        load(context)
        val s = snapshot
        // Favorites can never be deleted. For any other id with no match, the file is still
        // rewritten unchanged.
        if (id == FAVORITES_ID) return
        commit(context, Snapshot(s.favorites, s.collections.filterNot { it.id == id }))
        // The collection's custom cover goes with it.
        SoundtrackCollectionArt.clear(context, id)
    }

    /** Add tracks to any collection, or to Favorites (id [FAVORITES_ID]). */
    @Synchronized
    fun add(context: Context, id: Int, tracks: List<TrackRef>) {
        load(context)
        val s = snapshot
        if (id == FAVORITES_ID) {
            // Adding tracks that are already present changes nothing, because merged skips paths
            // it has seen.
            commit(context, Snapshot(merged(s.favorites, tracks), s.collections))
        } else {
            commit(context, Snapshot(s.favorites, s.collections.map {
                if (it.id == id) Collection(id, it.name, merged(it.tracks, tracks)) else it
            }))
        }
    }

    @Synchronized
    fun remove(context: Context, id: Int, paths: Set<String>) {
        load(context)
        val s = snapshot
        if (id == FAVORITES_ID) {
            commit(context, Snapshot(s.favorites.filterNot { it.path in paths }, s.collections))
        } else {
            commit(context, Snapshot(s.favorites, s.collections.map {
                if (it.id == id) Collection(id, it.name, it.tracks.filterNot { t -> t.path in paths }) else it
            }))
        }
    }

    /**
     * Applies a new order given as paths. Tracks whose path is not in the given order
     * are kept, after the ordered ones.
     */
    @Synchronized
    fun reorder(context: Context, id: Int, ordered: List<String>) {
        load(context)
        val s = snapshot
        fun arrange(list: List<TrackRef>): List<TrackRef> {
            val byPath = list.associateBy { it.path }
            val seen = ordered.toSet()
            // Paths in ordered that are not in the list are ignored. For example, list [a, b, c]
            // with ordered [c, x, a] becomes [c, a, b].
            return ordered.mapNotNull(byPath::get) + list.filterNot { it.path in seen }
        }
        if (id == FAVORITES_ID) {
            commit(context, Snapshot(arrange(s.favorites), s.collections))
        } else {
            commit(context, Snapshot(s.favorites, s.collections.map {
                if (it.id == id) Collection(id, it.name, arrange(it.tracks)) else it
            }))
        }
    }

    /** For the case where the state is unchanged but its consumers should re-derive. */
    @Synchronized
    fun refresh() {
        // The new Snapshot has the same lists. Snapshot does not override equals, so the fresh
        // instance still counts as a change for the state's default equality check, and readers
        // are notified.
        state.value = snapshot.let { Snapshot(it.favorites, it.collections) }
    }

    // — covers —

    /**
     * The collection's cover before any custom art was chosen: the cover of the first
     * track whose cover file exists. Derived rather than stored, so it follows the
     * collection's contents.
     */
    internal fun autoCover(id: Int): File? = coverOf(tracksOf(id))
    private fun coverOf(tracks: List<TrackRef>): File? =
        tracks.firstNotNullOfOrNull { ref ->
            ref.cover.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isFile }
        }

    // — presentation: the carousel entries and their drill-down albums —

    /** A collection as a [Library.SteamGame], so the soundtracks carousel can be built from one list. */
    private fun game(context: Context, id: Int, name: String, tracks: List<TrackRef>): Library.SteamGame =
        Library.SteamGame(
            appId = id,
            name = name,
            art = SoundtrackCollectionArt.chosen(context, id) ?: coverOf(tracks),
            supported = true,
            status = "added",
            gameCount = id,
            virtualKind = "collection",
        )

    /**
     * The carousel entries, Favorites first. An empty Favorites is left out only
     * when [skipEmptyFavorites] is set.
     */
    fun games(context: Context, favoritesLabel: String, skipEmptyFavorites: Boolean = false): List<Library.SteamGame> {
        val s = snapshot
        val out = ArrayList<Library.SteamGame>()
        // Favorites is listed unless the caller asks to skip it and it is empty.
        if (!skipEmptyFavorites || s.favorites.isNotEmpty()) {
            out.add(game(context, FAVORITES_ID, favoritesLabel, s.favorites))
        }
        s.collections.forEach { out.add(game(context, it.id, it.name, it.tracks)) }
        return out
    }

    /** Only tracks whose file is still on disk, numbered from 1 on disc 1. */
    fun album(context: Context, id: Int): Soundtrack.Album {
        // Missing files are dropped before numbering, so track numbers stay consecutive. For
        // example, 3 stored tracks with the middle one gone become tracks 1 and 2.
        val tracks = tracksOf(id).filter { File(it.path).isFile }
        val list = tracks.mapIndexed { i, ref ->
            Soundtrack.Track(File(ref.path), ref.title, 1, i + 1, ref.durationMs, ref.artist)
        }
        return Soundtrack.Album(
            mapOf(1 to list),
            "",
            SoundtrackCollectionArt.chosen(context, id),
        )
    }
}
