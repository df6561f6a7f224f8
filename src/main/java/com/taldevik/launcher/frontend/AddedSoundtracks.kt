package com.taldevik.launcher.frontend

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// Soundtrack folders linked as standalone "games". Unlike the game auto-scan, this
// is a flat collection the user builds, one entry per linked folder. Persisted as an
// app-owned JSON file.
//
// Each entry carries a game id, so art lookups keyed by id work for it as well.
object AddedSoundtracks {

    // One linked soundtrack: the folder's path (stable identity) + its display name
    // at link time. `id` persists the identity: when 0 it's derived from the path, so
    // entries written before ids existed resolve to their path-derived id.
    class Entry(val path: String, val name: String, val id: Int = 0)

    private fun file(context: Context): File = File(context.filesDir, "added-soundtracks.json")

    // Stored id = the path hash; bit 31 forced so it's always negative (and always
    // non-zero -- 0 means "id not yet assigned").
    internal fun idOf(path: String): Int = path.hashCode() or Int.MIN_VALUE

    // Fill in ids on entries that lack them (legacy entries and fresh adds), keyed by
    // path hash, collision-resolved against the ids already in use. Entries that already
    // carry a persisted id are treated as fixed points so a new sibling can't be
    // assigned them. Pure -- the caller persists.
    internal fun assignIds(list: List<Entry>): List<Entry> {
        // Seeded with persisted ids only. Each freshly assigned id is added as it is taken, so two
        // new paths with equal hashes still get distinct ids.
        val used = list.filter { it.id != 0 }.mapTo(HashSet()) { it.id }
        return list.map { entry ->
            if (entry.id != 0) return@map entry
            var candidate = idOf(entry.path)
            // Probe upwards, keeping bit 31 set so the id stays negative.
            while (candidate == 0 || !used.add(candidate)) candidate = (candidate + 1) or Int.MIN_VALUE
            Entry(entry.path, entry.name, candidate)
        }
    }

    @Synchronized
    fun entries(context: Context): List<Entry> = runCatching {
        val f = file(context)
        // A missing file means an empty collection. A parse error also yields empty through
        // getOrElse.
        if (!f.isFile) return@runCatching emptyList<Entry>()
        val array = JSONArray(f.readText())
        val list = ArrayList<Entry>(array.length())
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            list.add(Entry(o.getString("path"), o.getString("name"), o.optInt("id", 0)))
        }
        val fixed = assignIds(list)
        // Persist derived ids for any legacy entries so the id is stable.
        if (list.any { it.id == 0 }) save(context, fixed)
        fixed
    }.getOrElse { emptyList() }

    // Write to a sibling temp file, then rename over the target. A crash mid-write
    // leaves the previous file intact; a failed rename drops the temp file.
    @Synchronized
    private fun save(context: Context, list: List<Entry>): Boolean = runCatching {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("path", it.path).put("name", it.name).put("id", it.id))
        }
        val f = file(context)
        val tmp = File(f.path + ".tmp")
        tmp.writeText(array.toString())
        if (!tmp.renameTo(f)) {
            tmp.delete()
            false
        } else {
            true
        }
    }.getOrDefault(false)

    // Link a folder. Validates the picked folder actually holds audio (refuses a
    // non-music folder so a misclick can't pollute the collection). De-dupes by path.
    fun add(context: Context, folder: File): Boolean {
        if (!folder.isDirectory || Soundtrack.audioFiles(folder).isEmpty()) return false
        // Read and save happen under one monitor, the same one @Synchronized uses, so concurrent
        // adds or removes can't lose each other's entries.
        synchronized(this) {
            val all = entries(context)
            // Already linked counts as success, without rewriting the file.
            if (all.any { it.path == folder.path }) return true
            return save(context, assignIds(all + Entry(folder.path, folder.name)))
        }
    }

    // Unlink (the folder itself is untouched -- we only forget the reference).
    fun remove(context: Context, path: String): Boolean = synchronized(this) {
        save(context, entries(context).filter { it.path != path })
    }

    // Build the synthetic games for the collection / search. Each is backed by its
    // source folder as gameDir; folders that no longer exist are skipped.
    fun games(context: Context): List<Library.SteamGame> = entries(context)
        .mapNotNull { e ->
            val dir = File(e.path)
            // The entry is hidden here but stays stored.
            if (!dir.isDirectory) return@mapNotNull null
            val id = e.id
            Library.SteamGame(
                id = id,
                name = e.name,
                art = SoundtrackCollectionArt.chosen(context, id) ?: Soundtrack.firstCover(context, dir),
                status = "added",
                appId = id,
                gameFiles = dir,
                source = "added",
                library = "added",
                soundtrack = true,
            )
        }
}
