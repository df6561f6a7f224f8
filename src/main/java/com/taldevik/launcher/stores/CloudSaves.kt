/*
 * Moves one installed game's save files between its local folder and its store's cloud. Upload and
 * download both go through transfer, which looks up the game and its Place through the places
 * registry, runs push or pull, and turns every outcome or exception into a Transfer. Push and pull
 * keep a per-game state file recording the time and MD5 each file had at the last transfer. A file
 * is skipped when it still matches that record, and it is counted as a conflict when the other
 * side has moved away from it.
 */
package com.taldevik.launcher.stores

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Cloud saves of installed store games: one transfer moves a game's save files up to its store's
 * cloud or down from it, through that store's [CloudTransport]. A file that changed on both
 * sides since the last transfer is a conflict and is left alone unless the transfer is forced.
 */
object CloudSaves {
    /** The stores whose clouds keep saves. */
    private val STORES = setOf(Store.GOG, Store.EPIC, Store.UBISOFT, Store.EA)

    /**
     * Where one game's saves go: the store's transport and the local folder the save names are
     * relative to. Each store back-end registers how it builds these for its games.
     */
    class Place(val transport: CloudTransport, val folder: File)

    /**
     * Each store's factory builds the Place for one game. A null result reports the game as
     * "no_cloud", and an exception from the factory reports it as "signed_out".
     */
    val places = ConcurrentHashMap<Store, (Context, InstalledStoreGame) -> Place?>()

    /** The outcome of one transfer, as the agent and the saves tab report it. */
    class Transfer(
        /** "done", "nothing", "conflicts", "unavailable" or "failed". */
        val result: String,
        val files: Int = 0,
        val bytes: Long = 0L,
        val reason: String = "",
        val conflicts: Int = 0,
        val detail: String = "",
    )

    /**
     * Only the four stores in STORES qualify; null never does.
     */
    fun supports(store: Store?): Boolean = store != null && store in STORES

    fun upload(context: Context, store: Store, id: String, force: Boolean): Transfer =
        transfer(context, store, id) { place -> push(context, store, id, place, force) }

    fun download(context: Context, store: Store, id: String, force: Boolean): Transfer =
        transfer(context, store, id) { place -> pull(context, store, id, place, force) }

    /**
     * The checks run in order: store support, then the installed game, then the place. Only after
     * all three pass does run go. NoCloudSaves and CloudChanged are IOException subclasses, so
     * their catches must stay above the generic Exception catch.
     */
    private fun transfer(context: Context, store: Store, id: String, run: (Place) -> Transfer): Transfer {
        if (!supports(store)) return Transfer("unavailable", reason = "no_cloud")
        val game = StoresState.installedGame(store, id) ?: return Transfer("unavailable", reason = "not_installed")
        val place = try {
            places[store]?.invoke(context.applicationContext, game)
        } catch (e: Exception) {
            return Transfer("failed", reason = "signed_out", detail = e.message.orEmpty())
        } ?: return Transfer("unavailable", reason = "no_cloud")
        return try {
            run(place)
        } catch (e: NoCloudSaves) {
            Transfer("unavailable", reason = "no_cloud", detail = e.message.orEmpty())
        } catch (e: CloudChanged) {
            Transfer("failed", files = e.done.size, reason = "changed", detail = e.message.orEmpty())
        } catch (e: Exception) {
            Transfer("failed", reason = "error", detail = "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
        }
    }

    /** The local save files under [folder], by their relative names. */
    private fun local(folder: File, transport: CloudTransport): Map<String, File> =
        folder.walkTopDown().filter { it.isFile }
            .associateBy { it.relativeTo(folder).path.replace('\\', '/') }
            .filterKeys { transport.wants(it) }

    /** What the last transfer left of each file: its modified time and content MD5. */
    private fun stateFile(context: Context, store: Store, id: String): File =
        File(context.filesDir, "cloud-saves/${store.id}/${id.replace('/', '_')}.json")

    private fun readState(context: Context, store: Store, id: String): MutableMap<String, Pair<Long, String>> {
        val out = HashMap<String, Pair<Long, String>>()
        // A missing or unparsable state file gives an empty map. With no baseline, neither push
        // nor pull finds a conflict, so every file is transferred.
        val json = runCatching { org.json.JSONObject(stateFile(context, store, id).readText()) }.getOrNull() ?: return out
        json.keys().forEach { name ->
            val o = json.optJSONObject(name) ?: return@forEach
            // Names whose value isn't an object are skipped. A missing key reads as 0 for ms and
            // "" for md5, which no hex digest equals.
            out[name] = o.optLong("ms") to o.optString("md5")
        }
        return out
    }

    private fun writeState(context: Context, store: Store, id: String, state: Map<String, Pair<Long, String>>) {
        val json = org.json.JSONObject()
        state.forEach { (name, v) -> json.put(name, org.json.JSONObject().put("ms", v.first).put("md5", v.second)) }
        val file = stateFile(context, store, id)
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }

    private fun push(context: Context, store: Store, id: String, place: Place, force: Boolean): Transfer {
        val t = place.transport
        // Entries that are unwanted or marked deleted are dropped before matching. If the listing
        // repeats a name, the last entry wins.
        val remote = t.list().filter { t.wants(it.name) && !t.deleted(it) }.associateBy { it.name }
        val state = readState(context, store, id)
        val files = local(place.folder, t)
        val send = LinkedHashMap<String, File>()
        var conflicts = 0
        for ((name, file) in files) {
            val md5 = md5Hex(file.readBytes())
            val last = state[name]
            if (last != null && last.second == md5) continue            // unchanged since the last transfer
            val r = remote[name]
            // A remote change needs all of these: a remote copy, a baseline, a remote hash, and a
            // transport whose hashes are content digests. Example: the baseline MD5 is a, the
            // local MD5 is now b, and the remote hash is c, so the file counts as a conflict
            // unless force is set.
            val remoteChanged = r != null && last != null && r.hash != null && t.contentDigests && r.hash != last.second
            if (remoteChanged && !force) { conflicts++; continue }
            send[name] = file
        }
        // With nothing to send, the result is "conflicts" if any were found, otherwise "nothing".
        if (send.isEmpty()) return Transfer(if (conflicts > 0) "conflicts" else "nothing", conflicts = conflicts)
        val put = try {
            t.putFiles(send, send.mapValues { it.value.lastModified() })
        } catch (e: CloudChanged) {
            // Files uploaded before the change are recorded with their remote times and their
            // local MD5s. The state is saved and the exception is rethrown, so transfer reports
            // "changed" with the count of done files.
            e.done.forEach { (name, ms) -> state[name] = ms to md5Hex(send.getValue(name).readBytes()) }
            writeState(context, store, id, state)
            throw e
        }
        put.forEach { (name, p) -> state[name] = p.modifiedMs to p.md5 }
        writeState(context, store, id, state)
        // "conflicts" outranks "done" even when other files were sent.
        return Transfer(
            if (conflicts > 0) "conflicts" else "done",
            files = put.size, bytes = send.values.sumOf { it.length() }, conflicts = conflicts,
        )
    }

    private fun pull(context: Context, store: Store, id: String, place: Place, force: Boolean): Transfer {
        val t = place.transport
        val remote = t.list().filter { t.wants(it.name) && !t.deleted(it) }
        val state = readState(context, store, id)
        var files = 0
        var bytes = 0L
        var conflicts = 0
        for (r in remote) {
            // This runs before the hash check below, so anything the transport fills into r counts
            // there.
            t.details(r)
            val target = File(place.folder, r.name)
            // A name whose canonical path falls outside the folder, such as one starting with
            // "../", is skipped.
            if (!target.canonicalPath.startsWith(place.folder.canonicalPath + File.separator)) continue
            val last = state[r.name]
            // The file is skipped when the remote hash still equals the MD5 recorded last time and
            // the local file exists.
            if (last != null && r.hash != null && r.hash == last.second && target.isFile) continue
            val localChanged = target.isFile && last != null && md5Hex(target.readBytes()) != last.second
            if (localChanged && !force) { conflicts++; continue }
            val (data, ms) = t.get(r)
            target.parentFile?.mkdirs()
            // The file is written to a ".part" file first, so a failed write doesn't replace the
            // existing save. If the rename fails, the target is deleted and the rename is tried
            // once more.
            val tmp = File(target.path + ".part")
            tmp.writeBytes(data)
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
            // Unknown remote times (-1) and 0 leave the file's own time as it is.
            if (ms > 0) target.setLastModified(ms)
            state[r.name] = ms to md5Hex(data)
            files++
            bytes += data.size
        }
        // The state file is rewritten only when at least one file was written.
        if (files > 0) writeState(context, store, id, state)
        return Transfer(
            when {
                conflicts > 0 -> "conflicts"
                files == 0 -> "nothing"
                else -> "done"
            },
            files = files, bytes = bytes, conflicts = conflicts,
        )
    }
}
