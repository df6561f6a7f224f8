package com.taldevik.launcher.frontend

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Steam's hidden flag is the cloud-storage value `user-collections.hidden`, whose hidden set
 * is its `added` ids minus its `removed` ids. [read] parses that set. [write] is its inverse:
 * one edit of that single entry, keeping every unrelated entry, plus a marker for the key in
 * the sidecar `cloud-storage-namespace-1.modified.json`.
 */
object SteamHidden {
    private const val KEY = "user-collections.hidden"

    private fun file(root: File): File? =
        AddedGames.accountConfig(root)?.let { File(it, "cloudstorage/cloud-storage-namespace-1.json") }

    /**
     * Ids may be stored as JSON numbers or numeric strings; anything else yields null.
     */
    private fun id(member: Any?): Long? = when (member) {
        is Int -> member.toLong()
        is Long -> member
        is String -> member.toLongOrNull()
        else -> null
    }

    /**
     * A missing key reads as empty, but a key that is not an array throws. With strict, a
     * non-numeric member also throws; otherwise it is dropped.
     */
    private fun ids(collection: JSONObject, key: String, strict: Boolean): List<Long> {
        if (!collection.has(key)) return emptyList()
        val array = collection.optJSONArray(key) ?: error(key)
        return (0 until array.length()).mapNotNull {
            id(array.get(it)) ?: if (strict) error(key) else null
        }
    }

    fun read(root: File): Set<Long> = readOrNull(root) ?: emptySet()

    /**
     * Null means the cloud file could not be read or its `hidden` entry is malformed, including
     * a live entry whose `value` is missing or unparsable. A missing entry, or one tombstoned
     * `is_deleted`, reads as empty.
     */
    fun readOrNull(root: File): Set<Long>? = runCatching {
        // Any top-level element that is not an array throws, so the whole read yields null.
        val array = JSONArray(file(root)?.readText() ?: return null)
        val entry = (0 until array.length())
            .map(array::getJSONArray)
            .firstOrNull { it.optString(0) == KEY }
        val hidden = entry?.optJSONObject(1)
        if (entry != null && hidden == null) return null
        if (hidden == null || hidden.optBoolean("is_deleted")) emptySet()
        else JSONObject(hidden.optString("value")).let {
            // Both lists are read leniently: added [10, 20, "x"] with removed [20] gives {10}.
            ids(it, "added", false).toSet() -
                ids(it, "removed", false).toSet()
        }
    }.getOrNull()

    class Saved(val hidden: Set<Long>, val queued: Boolean)

    /**
     * now is in seconds, not milliseconds.
     */
    fun write(root: File, appId: Long, hidden: Boolean, now: Long = System.currentTimeMillis() / 1000): Saved? = runCatching {
        val cloud = file(root) ?: return null
        val array = JSONArray(cloud.readText())
        val index = (0 until array.length()).firstOrNull {
            array.getJSONArray(it).optString(0) == KEY
        }
        // A present entry that is not an object, or id lists that do not parse, abort the
        // write instead of replacing the entry.
        val entry = index?.let { array.getJSONArray(it).optJSONObject(1) }
        if (index != null && entry == null) return null
        val wire = entry ?: JSONObject().put("key", KEY)
        // A tombstoned entry, or one without a value, starts from an empty collection.
        val text = when {
            wire.optBoolean("is_deleted") || !wire.has("value") ->
                JSONObject().put("id", "hidden")
            else -> wire.optString("value").let {
                JSONObject(it)
            }
        }
        // The app leaves both lists and rejoins exactly one, so repeated writes never duplicate
        // it. Hiding 9 with added [5], removed [7, 9] gives added [5, 9], removed [7].
        val added = ids(text, "added", true).filterNot { it == appId }
        val removed = ids(text, "removed", true).filterNot { it == appId }
        text.put("added", JSONArray(if (hidden) added + appId else added))
        text.put("removed", JSONArray(if (hidden) removed else removed + appId))
        // Clearing is_deleted revives a tombstoned entry under the new value.
        wire.put("value", text.toString()).put("timestamp", now).put("is_deleted", false)
        // Advance the entry's version when it holds a number; otherwise leave it as it is.
        wire.opt("version")?.toString()?.toLongOrNull()?.let { wire.put("version", (it + 1).toString()) }
        if (index == null) array.put(JSONArray().put(KEY).put(wire))
        // The new content goes to a sibling file that is renamed over the original. If the rename
        // fails, the old file stays and the result is null.
        val temporary = File(cloud.parentFile, cloud.name + ".tmp")
        temporary.writeText(array.toString())
        if (!temporary.renameTo(cloud)) {
            temporary.delete()
            return null
        }
        // The cloud file is already replaced here, so queued false only means the sidecar marker
        // is missing.
        Saved(ids(text, "added", true).toSet() - ids(text, "removed", true).toSet(),
            markModified(File(cloud.parentFile, "cloud-storage-namespace-1.modified.json")))
    }.getOrNull()

    /**
     * Returns true when the key is already listed or was just added. An existing sidecar that does
     * not parse is left untouched and gives false.
     */
    private fun markModified(file: File): Boolean {
        val array = if (file.exists()) runCatching { JSONArray(file.readText()) }.getOrNull() ?: return false
        else JSONArray()
        if ((0 until array.length()).any { array.optString(it) == KEY }) return true
        val temporary = File(file.parentFile, file.name + ".tmp")
        val ok = runCatching {
            temporary.writeText(array.put(KEY).toString())
            temporary.renameTo(file)
        }.getOrDefault(false)
        if (!ok) temporary.delete()
        return ok
    }
}
