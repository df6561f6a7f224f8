/*
 * Saves the library's game list to one JSON file in the files dir and reads it back as SteamGame
 * entries. Both calls take the same lock, so within this process a load never overlaps a save. The
 * write goes through AtomicFile, so a failed save leaves the previous list in place. Only the
 * fields written here survive a round trip; hero, logo, icon, icon hash, status and the rest come
 * back at their defaults.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The library as it was last listed, kept in the files dir so sessions and the agent can read
 * the games without scanning Steam and the games folders again.
 */
object LibraryCache {
    /**
     * Shared by save and load so a reader in this process never sees a half-written list.
     */
    private val lock = Any()

    private fun file(context: Context) = File(context.filesDir, "library-cache.json")

    fun save(context: Context, games: List<Library.SteamGame>) = synchronized(lock) {
        // Nulls are stored as "" and a missing steamAppId as 0; load turns both back into null.
        val array = JSONArray()
        for (g in games) {
            array.put(
                JSONObject()
                    .put("appId", g.appId)
                    .put("name", g.name)
                    .put("source", g.source)
                    .put("library", g.library)
                    .put("lastPlayed", g.lastPlayed)
                    .put("gameFiles", g.gameFiles?.path ?: "")
                    .put("storeId", g.storeId ?: "")
                    .put("art", g.art?.path ?: "")
                    .put("launchOptions", g.launchOptions)
                    .put("guestDir", g.guestDir)
                    .put("guestExe", g.guestExe)
                    .put("steamAppId", g.steamAppId ?: 0)
                    .put("soundtrack", g.soundtrack),
            )
        }
        // AtomicFile writes to a side file and only replaces the kept file in finishWrite.
        val atomic = AtomicFile(file(context))
        val out = atomic.startWrite()
        try {
            out.write(array.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(out)
        } catch (e: Exception) {
            // Drops the partial write and rethrows, so the old cache stays readable and the caller
            // sees the error.
            atomic.failWrite(out)
            throw e
        }
    }

    /** The games last saved; empty when nothing was saved yet. */
    fun load(context: Context): List<Library.SteamGame> = synchronized(lock) {
        val text = runCatching { String(AtomicFile(file(context)).readFully(), Charsets.UTF_8) }.getOrNull()
            ?: return emptyList()
        // Text that is not a JSON array also counts as nothing saved.
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            // Elements that are not objects are skipped, and a stored steamAppId of 0 reads back
            // as null.
            Library.SteamGame(
                appId = o.optInt("appId"),
                name = o.optString("name"),
                source = o.optString("source", "steam"),
                library = o.optString("library", "steam"),
                lastPlayed = o.optLong("lastPlayed"),
                gameFiles = o.optString("gameFiles").takeIf { it.isNotEmpty() }?.let(::File),
                storeId = o.optString("storeId").takeIf { it.isNotEmpty() },
                art = o.optString("art").takeIf { it.isNotEmpty() }?.let(::File),
                launchOptions = o.optString("launchOptions"),
                guestDir = o.optString("guestDir"),
                guestExe = o.optString("guestExe"),
                steamAppId = o.optInt("steamAppId").takeIf { it != 0 },
                soundtrack = o.optBoolean("soundtrack"),
            )
        }
    }
}
