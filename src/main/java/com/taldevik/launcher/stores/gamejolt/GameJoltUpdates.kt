package com.taldevik.launcher.stores.gamejolt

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
import org.json.JSONObject

/**
 * Detection of newer builds for installed Game Jolt games. Keeps an in-memory
 * map of found updates plus a persisted copy of it, so the update prompt
 * survives restarts.
 *
 * Applying an update re-adds the game through [StoresState.install] with the
 * new build id, so progress, queueing and errors work like first installs.
 */
object GameJoltUpdates {

    private const val THROTTLE_MS = 6 * 3_600_000L
    private const val KEY_AT = "updates_checked_at"
    private const val KEY_FOUND = "updates_found"
    private const val GAP_MS = 1_000L

    /** Bumped by [clear]; results from checks started before the bump are dropped. */
    @Volatile
    private var generation = 0

    /** installed game key → the available update. Mutated on the main thread. */
    val available = mutableStateMapOf<String, GameJoltUpdate>()

    /** The key of the single in-flight single-game check (main thread). */
    var checkingKey by mutableStateOf<String?>(null)
        private set

    private val running = AtomicBoolean(false)
    private val restored = AtomicBoolean(false)

    /**
     * Pure update decision. Only installable builds count. When builds of the
     * installed [packageId] exist, the installed [buildId] still being among
     * them means no update; otherwise the first one newer than the install
     * (by stamp, then by id) is offered. When the package has no installable
     * builds left, the first installable build is offered as a replacement
     * if its id differs. No builds or no recorded build id → no update.
     */
    internal fun evaluate(
        builds: List<GameJoltBuild>?,
        buildId: String,
        packageId: String,
        version: String,
    ): GameJoltUpdate? {
        if (builds == null || buildId.isBlank()) return null
        val installable = builds.filter { it.installable }
        val samePackage = installable.filter { it.packageId == packageId }
        if (samePackage.isNotEmpty()) {
            if (samePackage.any { it.id == buildId }) return null
            // List order decides: this offers the first newer build in the order returned, not
            // necessarily the newest one.
            val next = samePackage.firstOrNull { newer(it, buildId, version) } ?: return null
            return GameJoltUpdate(next.id, next.stamp, next.filename, replaced = false)
        }
        // The installed package has no installable builds, so any package's first installable
        // build is offered as a replacement unless it is the installed build itself.
        val first = installable.firstOrNull() ?: return null
        return if (first.id != buildId) GameJoltUpdate(first.id, first.stamp, first.filename, replaced = true) else null
    }

    /** Whether [build] is newer than the install: by stamp, or by id when the stamps are equal. */
    private fun newer(build: GameJoltBuild, buildId: String, version: String): Boolean {
        // A stamp or version that doesn't parse counts as 0. For example, stamp "1700" against
        // version "" gives 1700 > 0, so the build is newer. With equal stamps, id "42" beats
        // installed id "41".
        val stamp = build.stamp.toLongOrNull() ?: 0L
        val installed = version.toLongOrNull() ?: 0L
        if (stamp != installed) return stamp > installed
        return (build.id.toLongOrNull() ?: 0L) > (buildId.toLongOrNull() ?: 0L)
    }

    /** JSON persistence of the found-updates map. */
    internal fun encode(found: Map<String, GameJoltUpdate>): String {
        val json = JSONObject()
        for ((key, update) in found) {
            json.put(key, JSONObject()
                .put("buildId", update.buildId)
                .put("stamp", update.stamp)
                .put("filename", update.filename)
                .put("replaced", update.replaced))
        }
        return json.toString()
    }

    internal fun decode(raw: String?): Map<String, GameJoltUpdate> {
        // A null or malformed stored string yields an empty map, so the stored prompts are simply
        // lost.
        val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return emptyMap()
        val out = LinkedHashMap<String, GameJoltUpdate>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val entry = json.optJSONObject(key) ?: continue
            val buildId = entry.optString("buildId")
            // Entries without a build id cannot be installed and are dropped.
            if (buildId.isBlank()) continue
            out[key] = GameJoltUpdate(buildId, entry.optString("stamp"),
                entry.optString("filename"), entry.optBoolean("replaced"))
        }
        return out
    }

    /** Restore the persisted found-updates map once, before (and independent of)
     *  the throttled refresh. Keys already in [available] are kept. */
    private fun restore(app: Context) {
        // This runs at most once per process, however often check is called.
        if (!restored.compareAndSet(false, true)) return
        val gen = generation
        val found = decode(GameJoltPrefs.get(app).getString(KEY_FOUND, null))
        StoresState.post {
            // A clear between reading prefs and this post discards the restored entries.
            if (gen != generation) return@post
            // Entries already written by a check that finished first take precedence over the
            // persisted ones.
            found.forEach { (key, update) -> if (key !in available) available[key] = update }
        }
    }

    private fun save(app: Context) {
        GameJoltPrefs.get(app).edit()
            .putString(KEY_FOUND, encode(available.toMap())).apply()
    }

    /** The slice of an installed game (install version, build id, package id)
     *  sampled before the network call; a result is only applied if the live
     *  game still matches it. */
    private fun snapshot(game: InstalledStoreGame): Triple<String, String, String> = Triple(
        game.sidecar.installVersion,
        game.sidecar.extra["buildId"] ?: "",
        game.sidecar.extra["packageId"] ?: "",
    )

    /** Re-check every installed Game Jolt game for newer builds, throttled to
     *  once per [THROTTLE_MS]. Single-flight. */
    fun check(context: Context) {
        val app = context.applicationContext
        // Single-flight: a call while a check runs returns at once, and the finally block re-arms
        // it.
        if (!running.compareAndSet(false, true)) return
        val gen = generation
        Thread({
            try {
                restore(app)
                val p = GameJoltPrefs.get(app)
                // If no check time is stored, the default of 0 lets the check run. 6 h is
                // 21,600,000 ms.
                if (System.currentTimeMillis() - p.getLong(KEY_AT, 0L) < THROTTLE_MS) return@Thread
                // Without a session, the check stops without recording a time, so the next call
                // after sign-in checks right away.
                if (GameJoltAuth.cookies(app).isBlank()) return@Thread
                val installed = StoresState.installed.toList()
                    .filter { it.sidecar.store == Store.GAMEJOLT && it.sidecar.isInstalled }

                val checked = LinkedHashMap<String, GameJoltUpdate>()
                val checkedKeys = HashSet<String>()
                val baseline = HashMap<String, Triple<String, String, String>>()
                var anyFailed = false
                for ((i, game) in installed.withIndex()) {
                    // Requests are spaced one second apart; five games spend 4 s sleeping.
                    if (i > 0) Thread.sleep(GAP_MS)
                    val extra = game.sidecar.extra
                    baseline[game.key] = snapshot(game)
                    val gameId = extra["gameId"].orEmpty().ifEmpty { game.sidecar.id }
                    val builds = GameJoltBuilds.load(app, gameId)
                    // A failed load keeps the key out of checkedKeys, so the merge leaves any
                    // earlier prompt for that game untouched instead of clearing it.
                    if (builds == null) { anyFailed = true; continue }
                    checkedKeys.add(game.key)
                    evaluate(builds, extra["buildId"].orEmpty(), extra["packageId"].orEmpty(), game.sidecar.installVersion)
                        ?.let { checked[game.key] = it }
                }
                // Once cleared, the results are dropped without posting.
                if (gen != generation) return@Thread
                // Merge into the live map key by key: apply only keys that were
                // actually evaluated and whose install is unchanged since the
                // snapshot; a clean result removes the key.
                StoresState.post {
                    if (gen != generation) return@post
                    for (key in checkedKeys) {
                        val live = StoresState.installed.firstOrNull { it.key == key } ?: continue
                        // A game reinstalled or switched to another build during the check no
                        // longer matches its snapshot, so its stale result is skipped and its
                        // existing entry is left as is.
                        if (baseline[key] != snapshot(live)) continue
                        val result = checked[key]
                        if (result != null) available[key] = result else available.remove(key)
                    }
                    save(app)
                }
                // Don't record the check time if any game failed to load, so
                // the next call retries instead of waiting for the throttle.
                if (!anyFailed && gen == generation)
                    // A clear during the check means no time is recorded here.
                    p.edit().putLong(KEY_AT, System.currentTimeMillis()).apply()
                StoresState.logLine(
                    "Game Jolt: checked ${installed.size} installed games, ${checked.size} with updates")
            } finally { running.set(false) }
        }, "gamejolt-updates").start()
    }

    /** Check just one installed game, off the main thread; [checkingKey] holds
     *  the game's key while it runs. A failed build load reports a sync
     *  failure rather than up-to-date. */
    fun checkGame(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // Only one single-game check runs at a time; further requests are ignored until
        // checkingKey is reset.
        if (checkingKey != null) return
        checkingKey = game.key
        val gen = generation
        val baseline = snapshot(game)
        Thread({
            try {
                val gameId = game.sidecar.extra["gameId"].orEmpty().ifEmpty { game.sidecar.id }
                val builds = GameJoltBuilds.load(app, gameId)
                // This evaluates against the sampled baseline rather than the live game, so the
                // result matches the snapshot it is compared with later.
                val result = evaluate(builds, baseline.second, baseline.third, baseline.first)
                StoresState.post {
                    if (gen != generation) return@post
                    val live = StoresState.installed.firstOrNull { it.key == game.key }
                    // When the load fails, the map and disk are left unchanged and only the toast
                    // reports the failure.
                    if (builds != null && live != null && snapshot(live) == baseline) {
                        if (result != null) available[game.key] = result else available.remove(game.key)
                        save(app)
                    }
                    val status = when {
                        builds == null -> app.getString(R.string.stores_sync_failed)
                        result != null -> app.getString(R.string.stores_itch_updates_found, 1)
                        else -> app.getString(R.string.upd_current_status)
                    }
                    Toast.makeText(app, status, Toast.LENGTH_SHORT).show()
                }
                StoresState.logLine("Game Jolt: checked ${game.sidecar.title}, " +
                    if (builds == null) "sync failed" else if (result != null) "update available" else "up to date")
            } finally {
                // Post the reset so it orders after the result writes above.
                StoresState.post { checkingKey = null }
            }
        }, "gamejolt-update-check").start()
    }

    /** Apply an update: re-add the game with the update's build id through the
     *  existing install pipeline, into the folder two levels above the game's. */
    fun start(context: Context, game: InstalledStoreGame, update: GameJoltUpdate) {
        val app = context.applicationContext
        // No update is started for a game that is being uninstalled.
        if (game.key in StoresState.uninstalling) return
        // Without a grandparent folder there is nowhere to install, so nothing happens.
        val root = game.folder.parentFile?.parentFile ?: return
        StoresState.install(
            app,
            CatalogItem(
                Store.GAMEJOLT, game.sidecar.id, game.sidecar.title,
                imageUrl = game.sidecar.hero, tallImageUrl = game.sidecar.cover,
                isFree = game.sidecar.extra["paid"] != "1",
                owned = true,
                extra = game.sidecar.extra + ("buildId" to update.buildId),
            ),
            root,
        )
    }

    /** Forget a detected update for [key] and persist the change. */
    fun applied(context: Context, key: String) {
        val app = context.applicationContext
        StoresState.post {
            available.remove(key)
            save(app)
        }
    }

    /** Purge the found updates and the throttle time, in memory and on disk.
     *  The generation bump makes checks still in flight drop their results. */
    fun clear(context: Context) {
        val app = context.applicationContext
        // The bump comes first so that checks already past their own generation test still see it
        // at their posted merge.
        generation++
        GameJoltPrefs.get(app).edit().remove(KEY_AT).remove(KEY_FOUND).apply()
        // The map is cleared through post because it is only mutated on the main thread.
        StoresState.post { available.clear() }
    }
}
