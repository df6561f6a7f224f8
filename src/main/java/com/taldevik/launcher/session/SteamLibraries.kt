package com.taldevik.launcher.session

import android.content.Context
import android.os.storage.StorageManager
import com.taldevik.launcher.R
import com.taldevik.launcher.files.StorageRoots
import com.taldevik.launcher.frontend.AddedGames
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SteamLibraries {
    /** Most libraries that can be added. */
    const val MAX = 4

    /** Guest-side directory under which each added library is reached by its id */
    const val GUEST_ROOT = "/mnt/taldevik-lib"

    /** An added library: a numeric id, its host folder and a display label */
    class Entry(val id: String, val path: String, val label: String) {
        val host: File get() = File(path)
        val guest: String get() = "$GUEST_ROOT/$id"
        /** The x86-64 library root inside the entry's folder */
        val x64Host: File get() = File(path, "x86-64")
        val x64Guest: String get() = "$guest/x86-64"
    }
    private val lock = Any() // numbering is read-modify-write; two concurrent adds must not share an id

    fun list(context: Context): List<Entry> = parse(SessionPrefs.steamLibraries(context))

    /** Returns every structurally valid entry, keeping only the first one per id */
    internal fun parse(json: String): List<Entry> {
        if (json.isBlank()) return emptyList()
        // Malformed JSON yields no libraries instead of an exception.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull {
            val o = array.optJSONObject(it) ?: return@mapNotNull null
            val id = o.optString("id")
            val path = o.optString("path")
            // At most six digits, so the toInt() in add cannot overflow. Entries with a bad id or
            // empty path are dropped rather than failing the whole list.
            if (!Regex("[0-9]{1,6}").matches(id) || path.isEmpty()) return@mapNotNull null
            // blank label → fall back to the folder so the row is never empty text
            Entry(id, path, clean(o.optString("label")).ifEmpty { File(path).name })
        }.distinctBy { it.id }
    }

    private fun save(context: Context, entries: List<Entry>) {
        val array = JSONArray()
        for (e in entries) array.put(JSONObject().put("id", e.id).put("path", e.path).put("label", e.label))
        SessionPrefs.setSteamLibraries(context, array.toString())
    }

    /** Replaces quotes and backslashes with spaces and collapses runs of whitespace */
    internal fun clean(label: String): String =
        label.replace('"', ' ').replace('\\', ' ').replace(Regex("\\s+"), " ").trim()

    class Found(val path: String, val shown: String, val label: String, val games: Int)

    /** Outcome of an add attempt. Refused carries a localized reason for the UI */
    sealed class AddResult {
        class Added(val entry: Entry) : AddResult()
        class Refused(val reason: String) : AddResult()
    }

    /** Adds the folder as a new library after GameStorage has prepared it.
     *  `picked` is a folder as chosen in the picker; when it holds no library
     *  itself but exactly one folder below it does, that folder is added instead.
     *  `label` null defaults the name from the added folder.
     *
     *  The overlap and size checks are repeated inside the lock, since another
     *  add may have finished in between. */
    fun add(context: Context, picked: String, label: String? = null): AddResult {
        val existing = list(context)
        if (existing.size >= MAX) return AddResult.Refused(context.getString(R.string.libraries_full, MAX))
        // A picked folder that holds no library itself but has exactly one library directly below
        // resolves to that inner folder; from here on, chosen is the folder that is stored.
        val chosen = innerLibrary(File(picked))?.path ?: picked
        val canonical = canonical(File(chosen))
        // the folder must not overlap a library or storage already in use,
        // nor lie inside a games folder
        if (taken(context, existing).any { overlaps(it, canonical) }) return AddResult.Refused(context.getString(R.string.libraries_overlap))
        // Refuses only folders strictly inside a games folder; the games folder itself passes this
        // check because of the trailing "/".
        if (AddedGames.roots(context).any { canonical.startsWith("${canonical(it.host)}/") })
            return AddResult.Refused(context.getString(R.string.libraries_overlap))
        // done outside the lock: it touches the filesystem
        GameStorage.prepare(context, chosen)?.let { return AddResult.Refused(it) }
        synchronized(lock) {
            // Reread inside the lock so that the size, overlap and id checks see any add that
            // finished after the first read.
            val current = list(context)
            if (current.size >= MAX) return AddResult.Refused(context.getString(R.string.libraries_full, MAX))
            if (current.any { overlaps(canonical(it.host), canonical) }) return AddResult.Refused(context.getString(R.string.libraries_overlap))
            val prefsId = SessionPrefs.steamLibraryNextId(context)
            // Takes the larger of the stored counter and the highest id + 1, so removed ids are
            // not handed out again and a lagging counter cannot collide. Example: ids 1 and 3 with
            // counter 2 give 4; after removing both with counter 5, the next add gets 5.
            val id = maxOf(prefsId, (current.maxOfOrNull { it.id.toInt() } ?: 0) + 1)
            val entry = Entry(id.toString(), chosen, clean(label ?: defaultLabel(context, File(chosen))).ifEmpty { File(chosen).name })
            save(context, current + entry)
            SessionPrefs.setSteamLibraryNextId(context, id + 1)
            return AddResult.Added(entry)
        }
    }

    /** Canonical folders already in use: the added libraries, the effective
     *  game storage and the arm64 Steam root */
    private fun taken(context: Context, entries: List<Entry>): List<String> {
        // With no effective game storage, only the libraries and the arm64 Steam root count as
        // taken.
        val primary = GameStorage.effective(context)
        return entries.map { canonical(it.host) } +
            listOfNotNull(primary?.let { canonical(File(it.path)) }, canonical(SessionPrefs.steamRoot(context, "arm64")))
    }

    /** Writable Steam libraries on the readable storage roots that are not in
     *  use yet, fullest first, shown by their /storage path */
    fun found(context: Context): List<Found> {
        val entries = list(context)
        // folders in use, plus the libraries of the game storage folders
        val taken = taken(context, entries) + GameStorage.gamesFolderLibraries(context).map { canonical(it.host) }
        val gamesFolders = AddedGames.roots(context).map { canonical(it.host) }
        val hits = ArrayList<Pair<File, Int>>()
        for (root in StorageRoots.list(context)) {
            if (!root.readable) continue
            candidates(rawView(root.dir), 2).forEach { path ->
                val games = gameCount(path)
                // Only libraries whose steamapps can be written to are offered.
                if (games > 0 && File(path, "steamapps").canWrite() &&
                    offered(taken, gamesFolders, canonical(path)))
                    hits += path to games
            }
        }
        // sorted by game count before dropping overlaps, so the fuller of two
        // nested libraries is the one kept
        val kept = ArrayList<Pair<File, Int>>()
        for (hit in hits.sortedByDescending { it.second }) {
            // Runs over hits already sorted by game count, so when two libraries nest, the first
            // one kept has more games and the other is skipped.
            if (kept.none { overlaps(canonical(it.first), canonical(hit.first)) }) kept += hit
        }
        // path is the scanned folder, which may be the /mnt/media_rw view; shown and label use its
        // /storage spelling.
        return kept.map { (path, games) ->
            val label = File(UsbLink.storagePath(path.path))
            Found(path.path, label.path, defaultLabel(context, label), games)
        }
    }

    /** True when `dir` overlaps no taken folder and no games folder other than itself */
    internal fun offered(taken: List<String>, gamesFolders: List<String>, dir: String): Boolean =
        taken.none { overlaps(it, dir) } &&
            gamesFolders.none { it != dir && overlaps(it, dir) }

    /** For a removable volume under /storage, its /mnt/media_rw view when that
     *  can be listed; otherwise the folder itself */
    private fun rawView(dir: File): File {
        val path = dir.path
        // Emulated storage and paths outside /storage are never redirected to /mnt/media_rw.
        if (!path.startsWith("/storage/") || path.startsWith("/storage/emulated")) return dir
        val raw = File("/mnt/media_rw/${path.removePrefix("/storage/")}")
        // list() returns null when the folder cannot be listed
        return if (raw.canRead() && raw.list() != null) raw else dir
    }

    /** The library inside a picked folder. Returns it only when the folder
     *  itself holds no library AND exactly one folder directly below does;
     *  more than one match stays ambiguous. */
    internal fun innerLibrary(picked: File): File? {
        if (gameCount(picked) > 0) return null
        // candidates() always returns the picked folder first; it is filtered out so that only
        // folders directly below are counted.
        val hits = candidates(picked, 1).filter { it != picked && gameCount(it) > 0 }
        return if (hits.size == 1) hits[0] else null
    }

    // bounds of the library scan; the limit clips the deepest level first, so
    // folders near the root are never displaced
    private const val SCAN_DEPTH = 2
    private const val SCAN_LIMIT = 4000

    /** The folder, then its subtree, breadth-first. Android/ is skipped at the
     *  root only: below that "Android" is an ordinary folder name. */
    internal fun candidates(root: File, depth: Int): List<File> {
        val out = arrayListOf(root)
        var level = listOf(root)
        repeat(depth) {
            level = level.flatMap { dir ->
                (dir.listFiles { f -> f.isDirectory && !f.name.startsWith(".") &&
                    f.name != "steamapps" && !(dir == root && f.name == "Android") }
                    ?: emptyArray()).sortedBy { it.name }
            }.take(SCAN_LIMIT - out.size)
            out += level
        }
        return out
    }

    /** Installed titles in a library: its appmanifests plus the DepotDownloader installs */
    internal fun gameCount(library: File): Int {
        val steamapps = File(library, "steamapps")
        // A library without a listable steamapps counts as 0, even when steamapps/common would
        // hold finished DepotDownloader folders.
        val manifests = steamapps.list()?.count { it.startsWith("appmanifest_") && it.endsWith(".acf") } ?: return 0
        return manifests + depotInstalls(File(steamapps, "common")).size
    }

    /** Folders under common/ that a DepotDownloader run completed and that no
     *  Steam install dir claims, sorted by name */
    fun depotInstalls(common: File): List<File> {
        val owned = AddedGames.steamInstallDirs(common)
        return (common.listFiles { f -> f.isDirectory &&
            f.name.lowercase(Locale.ROOT) !in owned &&
            File(f, ".download_complete").isFile && depotRecord(File(f, ".DepotDownloader")) } ?: emptyArray())
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    // a DepotDownloader record: its config, or a completed manifest named <depot>_<manifest>
    private fun depotRecord(scratch: File): Boolean =
        File(scratch, "depot.config").isFile ||
            File(scratch, "completed").list()
                ?.any { it.matches(Regex("""\d+_\d+\.manifest""")) } == true

    fun rename(context: Context, id: String, label: String) {
        // A label that becomes empty after clean() leaves the old name in place.
        val clean = clean(label).takeIf { it.isNotEmpty() } ?: return // blank names are ignored
        synchronized(lock) {
            // An unknown id leaves the list unchanged, though it is still written back.
            save(context, list(context).map { if (it.id == id) Entry(id, it.path, clean) else it })
        }
    }

    fun remove(context: Context, id: String) {
        synchronized(lock) { save(context, list(context).filterNot { it.id == id }) }
    }

    /** Default name for a library: its folder name (the parent's for a Steam/
     *  folder not directly on a volume root), with the storage volume's
     *  description when there is one */
    fun defaultLabel(context: Context, picked: File): String {
        val path = File(UsbLink.storagePath(picked.path))
        val volume = try {
            context.getSystemService(StorageManager::class.java)
                ?.getStorageVolume(path)?.getDescription(context)
        } catch (_: Exception) { null }
        val parent = path.parentFile
        // "/storage/<volume>/Games/Steam" is named "Games", while "/storage/<volume>/Steam" keeps
        // "Steam", because its parent is a volume root.
        val name = if (path.name.equals("Steam", true) && parent != null && !volumeRoot(parent)) parent else path
        // A path with an empty name, such as the filesystem root, falls back to the generic folder
        // string.
        val base = name.name.ifEmpty { context.getString(R.string.gstore_folder) }
        val shown = if (volume.isNullOrBlank()) base
            else context.getString(R.string.gstore_folder_on_volume, base, volume)
        return clean(shown)
    }

    /** True for the mount points themselves and for the filesystem root */
    private fun volumeRoot(dir: File): Boolean =
        dir.parent.let { it == null || it in setOf("/storage", "/mnt/media_rw", "/storage/emulated") }

    /** Paths that cannot coexist as two libraries: equal, or one inside the other */
    internal fun overlaps(a: String, b: String): Boolean =
        a == b || a.startsWith("$b/") || b.startsWith("$a/")

    // symlinks must not smuggle a second spelling of the same directory past
    // the comparison; fall back to the absolute path if it cannot be resolved
    internal fun canonical(file: File): String =
        UsbLink.storagePath(runCatching { file.canonicalPath }.getOrDefault(file.absolutePath))
}
