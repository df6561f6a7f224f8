package com.taldevik.launcher.frontend

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The manual per-game track order.
 *
 * Writes run on a single background thread. Reads come from an in-memory map
 * loaded once.
 */
object SoundtrackOrder {
    /** Root folder path → ordered track list. */
    private var cache: Map<String, List<String>>? = null

    /**
     * Bumped after every set so anything reading version recomposes.
     */
    private val changes = mutableIntStateOf(0)

    // One daemon thread; the executor only starts it on the first write.
    private val writer: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "soundtrack-order").apply { isDaemon = true } }

    /** Read it to recompose when the order changes. */
    val version: Int
        get() = changes.intValue

    private fun file(context: Context): File = File(context.filesDir, "soundtrack-order.json")

    /** The cached map, read from disk on first use. */
    @Synchronized
    private fun read(context: Context): Map<String, List<String>> {
        // Loaded at most once; a missing or unreadable file still caches an empty map and is never
        // re-read.
        cache?.let { return it }
        val out = HashMap<String, List<String>>()
        val f = file(context)
        // A parse error is swallowed, keeping any keys read before it.
        if (f.isFile) runCatching {
            val obj = JSONObject(f.readText())
            for (key in obj.keys()) {
                val arr = obj.getJSONArray(key)
                out[key] = List(arr.length()) { arr.getString(it) }
            }
        }
        cache = out
        return out
    }

    /** Stores [paths] as the play order for [root]. */
    @Synchronized
    fun set(context: Context, root: File, paths: List<String>) {
        // Copies rather than mutating, so a map already returned by read never changes under its
        // caller.
        val next = HashMap(read(context))
        next[root.path] = paths
        cache = next

        // Serialized here under the lock, so the writer thread gets a fixed snapshot even if set
        // runs again.
        val json = JSONObject().apply { next.forEach { (k, v) -> put(k, JSONArray(v)) } }.toString()
        val target = file(context)
        writer.execute {
            // Writing a temp file and renaming it means a crash mid-write leaves the old file
            // intact. If the rename fails, disk keeps the old order while the cache has the new
            // one.
            File(target.path + ".tmp").runCatching {
                writeText(json)
                if (!renameTo(target)) delete()
            }
        }
        changes.intValue++
    }

    /**
     * [disc] with each disc's tracks in the saved [order] and renumbered from 1.
     * Tracks not in it sort last.
     */
    internal fun ordered(disc: Map<Int, List<Soundtrack.Track>>, order: List<String>): Map<Int, List<Soundtrack.Track>> {
        // An empty order returns disc unchanged, without renumbering.
        if (order.isEmpty()) return disc
        val index = HashMap<String, Int>()
        // A path listed twice keeps its first position.
        order.forEachIndexed { i, path -> index.putIfAbsent(path, i) }
        val sorted = LinkedHashMap<Int, List<Soundtrack.Track>>()
        for ((key, tracks) in disc) {
            // sortedBy is stable, so unlisted tracks keep their relative order. Order [b, a] with
            // tracks a, b, c gives b=1, a=2, c=3.
            sorted[key] = tracks.sortedBy { index[it.file.path] ?: Int.MAX_VALUE }
                .mapIndexed { i, t ->
                    Soundtrack.Track(t.file, t.title, t.disc, i + 1, t.durationMs, t.artist, t.discLabel)
                }
        }
        return sorted
    }

    /** [disc] with each disc's tracks in the saved order. */
    fun apply(context: Context, root: File, disc: Map<Int, List<Soundtrack.Track>>): Map<Int, List<Soundtrack.Track>> {
        val order = read(context)[root.path] ?: return disc
        return ordered(disc, order)
    }
}
