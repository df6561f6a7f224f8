/*
 * Finds newer uploads for installed itch.io games and keeps them as a map from installed game key
 * to ItchUpdate, both in Compose state and as JSON in the itch preferences. check sweeps every
 * installed itch.io game on a background thread, at most once per throttle window and with a pause
 * between requests; checkGame checks one game on demand and reports the result in a toast. Both
 * decide through evaluate and write back on the main thread through StoresState.post, saving the
 * whole map after each change. restore loads the saved map once per process at the start of the
 * first sweep. start re-installs a game with the update's upload id, and applied drops its entry
 * afterwards.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Newer uploads for installed itch.io games. Found updates are kept in memory and in the itch
 * preferences, so the prompt survives restarts; applying one re-installs the game through
 * [StoresState.install] with the new upload id.
 */
object ItchUpdates {
    /**
     * Six hours: 6 × 3,600,000 = 21,600,000 ms.
     */
    private const val THROTTLE_MS = 6 * 3_600_000L
    /**
     * Time of the last sweep in which every game's uploads were read.
     */
    private const val KEY_AT = "updates_checked_at"
    private const val KEY_FOUND = "updates_found"
    /**
     * Pause between per-game requests in a sweep; three games wait 2 seconds in total.
     */
    private const val GAP_MS = 1_000L

    /** installed game key → the available update. Mutated on the main thread. */
    val available = mutableStateMapOf<String, ItchUpdate>()

    /** The key of the single in-flight single-game check (main thread). */
    var checkingKey by mutableStateOf<String?>(null)
        private set

    /**
     * Single-flight guard for check; cleared in its finally block.
     */
    private val running = AtomicBoolean(false)
    /**
     * Makes restore read the preferences only once per process.
     */
    private val restored = AtomicBoolean(false)

    /**
     * The update for an install of upload [uploadId] at [version]: the same upload changed, or,
     * when it is gone, the newest Windows upload. Null when up to date or nothing can be told.
     */
    internal fun evaluate(uploads: JSONArray?, uploadId: String, version: String): ItchUpdate? {
        // Without uploads or a recorded upload id there is nothing to compare.
        if (uploads == null || uploadId.isBlank()) return null
        val same = ItchUploads.byId(uploads, uploadId)
        if (same != null) {
            val now = ItchUploads.updatedAt(same)
            // An update only when the upload's date differs from the installed version: "A"
            // installed and "B" listed gives an update, while a blank date gives none.
            return if (now.isNotBlank() && now != version)
                ItchUpdate(uploadId, now, ItchUploads.filename(same), replaced = false) else null
        }
        // The installed upload is gone: offer the newest Windows upload as a replacement, or
        // nothing when there is none.
        val next = ItchUploads.newestWindows(uploads) ?: return null
        return ItchUpdate(next.optString("id"), ItchUploads.updatedAt(next), ItchUploads.filename(next), replaced = true)
    }

    internal fun encode(found: Map<String, ItchUpdate>): String {
        val json = JSONObject()
        // Each key maps to an object of the four fields; a null filename is stored as an empty
        // string.
        for ((key, u) in found) json.put(key, JSONObject()
            .put("uploadId", u.uploadId).put("version", u.version)
            .put("filename", u.filename ?: "").put("replaced", u.replaced))
        return json.toString()
    }

    internal fun decode(raw: String?): Map<String, ItchUpdate> {
        // A missing or malformed value yields an empty map rather than an error.
        val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return emptyMap()
        val out = LinkedHashMap<String, ItchUpdate>()
        for (key in json.keys()) {
            val e = json.optJSONObject(key) ?: continue
            val id = e.optString("uploadId")
            // Entries without an upload id are skipped; a filename saved as empty comes back as an
            // empty string, not null.
            if (id.isBlank()) continue
            out[key] = ItchUpdate(id, e.optString("version"), e.optString("filename"), e.optBoolean("replaced"))
        }
        return out
    }

    private fun restore(app: Context) {
        if (!restored.compareAndSet(false, true)) return
        val found = decode(ItchPrefs.get(app).getString(KEY_FOUND, null))
        // Restored entries never overwrite ones already in memory, which a check in this process
        // may have set.
        StoresState.post { found.forEach { (k, u) -> if (k !in available) available[k] = u } }
    }

    private fun save(app: Context) {
        // Called from post blocks on the main thread, where available is mutated; toMap snapshots
        // it.
        ItchPrefs.get(app).edit().putString(KEY_FOUND, encode(available.toMap())).apply()
    }

    private fun uploadsFor(app: Context, key: String, game: InstalledStoreGame): JSONArray? {
        // The "gameId" extra, else the sidecar id; the download key id is sent when present.
        val gameId = game.sidecar.extra["gameId"].orEmpty().ifEmpty { game.sidecar.id }
        return ItchApi.uploads(key, gameId, game.sidecar.extra["downloadKeyId"].orEmpty())
    }

    /** Re-checks every installed itch.io game, at most once per [THROTTLE_MS]. Single-flight. */
    fun check(context: Context) {
        val app = context.applicationContext
        // A call while a sweep runs returns at once.
        if (!running.compareAndSet(false, true)) return
        Thread({
            try {
                restore(app)
                val p = ItchPrefs.get(app)
                // A sweep within six hours of the last complete one stops here, after restore has
                // already shown the saved updates.
                if (System.currentTimeMillis() - p.getLong(KEY_AT, 0L) < THROTTLE_MS) return@Thread
                val key = ItchAuth.key(app)
                if (key.isBlank()) return@Thread
                val installed = StoresState.installed.toList()
                    .filter { it.sidecar.store == Store.ITCH && it.sidecar.isInstalled }
                val found = LinkedHashMap<String, ItchUpdate?>()
                var anyFailed = false
                for ((i, game) in installed.withIndex()) {
                    if (i > 0) Thread.sleep(GAP_MS)
                    val uploads = uploadsFor(app, key, game)
                    // A failed game is left out of found, so its earlier entry in available stays,
                    // and the sweep counts as incomplete.
                    if (uploads == null) { anyFailed = true; continue }
                    found[game.key] = evaluate(uploads, game.sidecar.extra["uploadId"].orEmpty(), game.sidecar.installVersion)
                }
                StoresState.post {
                    // A null result removes the entry, so a game now up to date loses its prompt.
                    found.forEach { (k, u) -> if (u != null) available[k] = u else available.remove(k) }
                    save(app)
                }
                // Only a sweep with no failures moves the throttle clock, so a partial sweep is
                // retried on the next check.
                if (!anyFailed) p.edit().putLong(KEY_AT, System.currentTimeMillis()).apply()
                StoresState.logLine("itch.io: checked ${installed.size} installed games, ${found.values.count { it != null }} with updates")
            } finally { running.set(false) }
        }, "itch-updates").start()
    }

    /** Checks one installed game; [checkingKey] holds its key meanwhile. */
    fun checkGame(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // Read and set on the caller's thread; while one game is being checked, calls for any game
        // are ignored.
        if (checkingKey != null) return
        checkingKey = game.key
        Thread({
            try {
                val key = ItchAuth.key(app)
                // Without an API key the check counts as a failed sync.
                val uploads = if (key.isBlank()) null else uploadsFor(app, key, game)
                val result = evaluate(uploads, game.sidecar.extra["uploadId"].orEmpty(), game.sidecar.installVersion)
                StoresState.post {
                    // A failed read leaves available and the saved map untouched; only the toast
                    // reports it.
                    if (uploads != null) {
                        if (result != null) available[game.key] = result else available.remove(game.key)
                        save(app)
                    }
                    val status = when {
                        uploads == null -> app.getString(R.string.stores_sync_failed)
                        result != null -> app.getString(R.string.stores_itch_updates_found, 1)
                        else -> app.getString(R.string.upd_current_status)
                    }
                    Toast.makeText(app, status, Toast.LENGTH_SHORT).show()
                }
                StoresState.logLine("itch.io: checked ${game.sidecar.title}, " +
                    if (uploads == null) "sync failed" else if (result != null) "update available" else "up to date")
            } finally {
                // Cleared in finally, so an exception in the check never blocks later checks.
                StoresState.post { checkingKey = null }
            }
        }, "itch-update-check").start()
    }

    /** Installs [update] over [game], into the library root two levels above its folder. */
    fun start(context: Context, game: InstalledStoreGame, update: ItchUpdate) {
        val app = context.applicationContext
        // A game being uninstalled gets no update.
        if (game.key in StoresState.uninstalling) return
        // A folder without a grandparent leaves the update unstarted.
        val root = game.folder.parentFile?.parentFile ?: return
        // The sidecar's extras with uploadId replaced, so the install fetches the new upload.
        StoresState.install(
            app,
            CatalogItem(
                Store.ITCH, game.sidecar.id, game.sidecar.title, game.sidecar.hero, game.sidecar.cover,
                owned = true,
                extra = game.sidecar.extra + ("uploadId" to update.uploadId),
            ),
            root,
        )
    }

    /** Forgets the update for [key] once it is installed. */
    fun applied(context: Context, key: String) {
        val app = context.applicationContext
        // On the main thread, like every change to available, followed by saving the map.
        StoresState.post {
            available.remove(key)
            save(app)
        }
    }
}
