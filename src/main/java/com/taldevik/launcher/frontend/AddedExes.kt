package com.taldevik.launcher.frontend

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The executables the user enabled as added games, one per game folder, kept as JSON in the
 * app's files dir. [Entry.manual] marks an exe the user picked rather than the automatic top
 * pick.
 */
object AddedExes {
    data class Entry(val folder: String, val exe: String, val manual: Boolean = false)

    private val lock = Any()

    private fun file(context: Context) = File(context.filesDir, "added-exes.json")

    fun list(context: Context): List<Entry> = synchronized(lock) {
        val text = runCatching { String(AtomicFile(file(context)).readFully(), Charsets.UTF_8) }.getOrNull()
            ?: return emptyList()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val folder = o.optString("folder")
            val exe = o.optString("exe")
            if (folder.isEmpty() || exe.isEmpty()) null else Entry(folder, exe, o.optBoolean("manual"))
        }
    }

    fun find(context: Context, folder: String): Entry? = list(context).firstOrNull { it.folder == folder }

    /** Adds or replaces the entry of [entry]'s folder. */
    fun put(context: Context, entry: Entry) = synchronized(lock) {
        save(context, list(context).filter { it.folder != entry.folder } + entry)
    }

    fun remove(context: Context, folder: String) = synchronized(lock) {
        save(context, list(context).filter { it.folder != folder })
    }

    private fun save(context: Context, entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach {
            array.put(JSONObject().put("folder", it.folder).put("exe", it.exe).put("manual", it.manual))
        }
        val atomic = AtomicFile(file(context))
        val out = atomic.startWrite()
        try {
            out.write(array.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(out)
        } catch (e: Exception) {
            atomic.failWrite(out)
            throw e
        }
    }
}
