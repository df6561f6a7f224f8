package com.taldevik.launcher.stores.ubisoft

import com.taldevik.launcher.stores.CloudChanged
import com.taldevik.launcher.stores.CloudFile
import com.taldevik.launcher.stores.CloudTransport
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Uploads write into the game's one cloud-save record, and every upload's commit is verified: after
 * writing the entity it re-reads the record and requires that the other slots are what they were before
 * the write, with this file's new hash/size. A record whose revision moved since it was read, or a
 * mismatch after the write, is a [CloudChanged], never a silent lost write.
 *
 * The transport advertises no content digests, so the tracked state is the [CloudFile] triple.
 */
class UbisoftCloudTransport(
    private val cloud: UbisoftSlots,
    /** Owning account. */
    val user: String,
) : CloudTransport {

    /** The committed triple per slot (in memory). */
    private val committed = HashMap<String, CloudFile>()

    override fun committed(name: String): CloudFile? = committed[name]

    /**
     * Only top-level names ending in ".save" are synced, so "1.save" is taken and "dir/1.save" is
     * not.
     */
    override fun wants(name: String) = name.endsWith(SUFFIX) && '/' !in name

    /** The entity read by the last [list], used as the base of the next [put]. */
    private var listed: UbisoftCloud.Entity? = null

    override fun list(): List<CloudFile> = cloud.entity().also { listed = it }?.slots.orEmpty().map { slot ->
        // The file name is the slot's filename plus the suffix; modified is the slot's modified time.
        CloudFile("${slot.filename}$SUFFIX", slot.modifiedMs, UbisoftCloud.version(slot))
    }

    override fun get(file: CloudFile): Pair<ByteArray, Long> {
        val name = file.name.removeSuffix(SUFFIX) // files are addressed by the bare Ubisoft filename
        val data = cloud.download(name)
            ?: error("Ubisoft has no data for ${file.name}")
        // The modified time comes from the listed file, not from the download.
        return data to file.modifiedMs
    }

    override fun put(files: Map<String, ByteArray>, modifiedMs: Map<String, Long>): Map<String, Long> {
        // A null entity here fails the op before anything is uploaded.
        var base = listed ?: cloud.entity()
            ?: error("Ubisoft has no cloud save record for this game yet; play it once in Ubisoft Connect")
        // Mark every slot before touching the network so a slot without a save identifier fails the op
        // outright instead of leaving partial uploads behind.
        val marks = files.mapValues { (name, data) ->
            check(name.endsWith(SUFFIX) && '/' !in name) { "$name is not a Ubisoft save slot" }
            UbisoftCloud.mark(data) ?: error("$name has no save identifier for Ubisoft Connect")
        }
        val done = mutableMapOf<String, Long>()
        try {
            for ((name, data) in files) {
                val filename = name.removeSuffix(SUFFIX)
                val before = cloud.entity() ?: error("Ubisoft's cloud save record disappeared")
                // After the first file, base is the record re-read after our own write, so only an
                // outside write trips this. CloudChanged carries the files already done and every
                // name still pending.
                if (before.revision != base.revision) {
                    throw CloudChanged(done, files.keys.filter { it !in done })
                }
                val nowMs = System.currentTimeMillis()
                cloud.upload(filename, data)
                // Write this file's slot update into the existing slot array (or append one when new),
                // preserving every other slot verbatim, then re-read to prove where the bytes landed.
                val obj = before.json.optJSONObject("obj")
                // Re-parsing the serialized array gives an independent copy, so edits below never
                // touch before.json.
                val slots = JSONArray(obj?.optJSONArray("slots")?.toString() ?: "[]")
                var slot = (0 until slots.length()).map { slots.getJSONObject(it) }
                    .find { it.optString("filename") == filename }
                if (slot == null) {
                    slot = JSONObject().put("filename", filename)
                    // For example, "3" gets id 3, while "slot1" gets no id.
                    filename.toIntOrNull()?.let { slot.put("id", it) } // numeric filenames also get an id
                    slots.put(slot)
                }
                slot.put("hash", marks.getValue(name))
                    .put("size", data.size)
                    .put("lastModified", Instant.ofEpochMilli(nowMs).toString())
                cloud.update(before, slots)
                val after = cloud.entity()
                val landed = after?.let {
                    committedSlot(before, it, filename, marks.getValue(name), data.size.toLong())
                }
                if (after == null || landed == null) {
                    // Someone else moved the record while we wrote — the verification is the defense.
                    throw CloudChanged(done, files.keys.filter { it !in done })
                }
                // The re-read record is the base for the next file's revision check.
                base = after
                // done holds the local clock at upload, while committed holds the slot time as the
                // server reports it.
                done[name] = nowMs
                committed[name] = CloudFile(name, landed.modifiedMs, UbisoftCloud.version(landed))
            }
        } finally {
            // Never reuse a listing past its op.
            listed = null
        }
        // This holds only files that landed; an empty files map returns an empty map without
        // uploading.
        return done
    }

    override val contentDigests: Boolean
        get() = false

    companion object {
        const val SUFFIX = ".save"

        /** What [put] accepts as landed. */
        internal fun committedSlot(
            before: UbisoftCloud.Entity, after: UbisoftCloud.Entity,
            filename: String, hash: String, size: Long,
        ): UbisoftCloud.Slot? {
            // This maps filename to version for every slot but ours, so an added, removed or
            // changed slot makes the maps differ. Duplicate filenames keep the last slot.
            fun others(filename: String, entity: UbisoftCloud.Entity) =
                entity.slots.filter { it.filename != filename }.associate { it.filename to UbisoftCloud.version(it) }

            // Every other slot must survive exactly as it was, and ours must carry this file's metadata.
            return if (others(filename, before) != others(filename, after)) null
            else after.slots.find { it.filename == filename && it.hash == hash && it.size == size }
        }
    }
}
