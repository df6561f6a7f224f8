package com.taldevik.launcher.stores.ea

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.ConcurrentHashMap

/**
 * EA version polling: compares the offer's `gameVersion` (see [EaApi.Offer]) with the
 * install version recorded in the sidecar. An update is a fresh install over the same
 * games directory.
 */
object EaUpdates {
    /** gameKey → new EA version, observed for installed EA games whose version drifted. */
    val available: SnapshotStateMap<String, String> = mutableStateMapOf()

    /**
     * Offer id to the time of its last check in ms. It is concurrent because worker threads remove
     * entries while callers read and write them.
     */
    private val checked = ConcurrentHashMap<String, Long>()

    /** Once per id per [RECHECK_MS], unless [force] is set. */
    fun check(context: Context, game: InstalledStoreGame, force: Boolean = false) {
        val app = context.applicationContext
        val offerId = game.sidecar.id
        val now = System.currentTimeMillis()
        // A missing entry counts as 0, so the first check for an id always runs.
        if (!force && now - (checked[offerId] ?: 0L) < RECHECK_MS) return
        // Stamped before the lookup starts, so repeat calls within the window start no second
        // thread.
        checked[offerId] = now
        Thread({
            val token = EaAuth.accessToken(app)
            // A missing token, a thrown lookup or an empty result all leave offer null.
            val offer = token?.let { runCatching { EaApi.offers(it, listOf(offerId)) }.getOrNull()?.firstOrNull() }
            // A failed lookup may be retried right away.
            if (offer == null) checked.remove(offerId)
            else {
                val remote = offer.gameVersion
                val installed = game.sidecar.installVersion
                StoresState.post {
                    // An empty version on either side clears the entry instead of flagging an
                    // update.
                    if (remote.isNotEmpty() && installed.isNotEmpty() && remote != installed)
                        available[game.key] = remote
                    else available.remove(game.key)
                }
            }
        }, "ea-update-check").start()
    }

    /**
     * Update = fresh install of the current catalog item into the games directory
     * the installed game lives in.
     */
    fun start(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // The games directory is two levels above the game folder. Nothing is installed if either
        // parent is missing.
        val gamesDir = game.folder.parentFile?.parentFile ?: return
        val fresh = EaLibrary.game(app, game.sidecar.id)?.let { EaLibrary.toCatalogItem(app, it) }
            ?: CatalogItem(
                Store.EA, game.sidecar.id, game.sidecar.title, game.sidecar.hero, game.sidecar.cover,
                owned = true, extra = game.sidecar.extra,
            )
        // Not in the library any more: fall back to an item built from the sidecar.
        available.remove(game.key)
        // The entry is already removed when the install starts.
        StoresState.install(app, fresh, gamesDir)
    }

    /**
     * 30 * 60,000 = 1,800,000 ms, that is 30 minutes.
     */
    private const val RECHECK_MS = 30 * 60_000L
}
