package com.taldevik.launcher.stores.gog

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import java.util.concurrent.ConcurrentHashMap

/**
 * Updates, repairs and patches of installed GOG games. A game is installed from GOG's offline
 * Windows installer, so an update or repair runs the newest installer over the game's folder, a
 * patch runs one of the product's patch installers, and a refresh re-registers what is there.
 */
object GogMaintenance {
    /** Where a game's update check stands. */
    enum class State { UNKNOWN, CHECKING, UP_TO_DATE, AVAILABLE, FAILED }

    /** The last update check of one game: its state, the newest version, why it failed. */
    class Check(val state: State, val version: String = "", val reason: String? = null)

    /** Update checks by GOG product id. */
    val checks = mutableStateMapOf<String, Check>()

    private val checkedAt = ConcurrentHashMap<String, Long>()
    private const val RECHECK_MS = 6 * 60 * 60 * 1000L

    /** One build of a game, as a proposal names it. */
    class Build(val version: String, val build: String = "")

    /**
     * What an operation would do: the build installed now ([before]), the one after ([target]),
     * the patch it applies, what it fetches and writes, and whether whole files are fetched.
     */
    class Proposal(
        val operation: GogOperation,
        val before: Build,
        val target: Build,
        val patch: GogOfflineDownload? = null,
        val downloadBytes: Long = 0L,
        val diskBytes: Long = 0L,
        val fullFiles: Boolean = true,
        internal val installer: GogOfflineDownload? = null,
    )

    private fun product(context: Context, id: String) =
        GogApi.get("${GogApi.API}/products/$id?expand=downloads", GogAuth.token(context) ?: error("Sign in to GOG again."))
            ?: error("GOG could not list the game's installers.")

    private fun newestInstaller(product: org.json.JSONObject, language: String?): GogOfflineDownload? {
        val windows = GogOfflineDownload.listFrom(product, "installers").filter { it.os == "windows" }
        return windows.firstOrNull { it.language == language } ?: windows.firstOrNull { it.language == "en" } ?: windows.firstOrNull()
    }

    /** Checks for a newer installer than the one [game] was installed from (at most every few hours unless [force]). */
    fun check(context: Context, game: InstalledStoreGame, force: Boolean = false) {
        val id = game.sidecar.id
        val now = System.currentTimeMillis()
        if (!force && now - (checkedAt[id] ?: 0L) < RECHECK_MS) return
        checkedAt[id] = now
        val app = context.applicationContext
        StoresState.post { checks[id] = Check(State.CHECKING, checks[id]?.version.orEmpty()) }
        Thread({
            val result = runCatching {
                val installer = newestInstaller(product(app, id), game.sidecar.extra["language"])
                    ?: error("GOG offers no Windows installer.")
                val installed = game.sidecar.installVersion
                if (installer.version.isNotEmpty() && installer.version != installed) Check(State.AVAILABLE, installer.version)
                else Check(State.UP_TO_DATE, installer.version)
            }.getOrElse {
                checkedAt.remove(id)
                Check(State.FAILED, reason = it.message)
            }
            StoresState.post { checks[id] = result }
        }, "gog-update-check").start()
    }

    /** Works out what [operation] would do to [game]; [patch] is the patch a PATCH applies. */
    fun prepare(
        context: Context,
        game: InstalledStoreGame,
        operation: GogOperation,
        patch: GogOfflineDownload?,
    ): Proposal {
        val before = Build(game.sidecar.installVersion, game.sidecar.extra["installer"].orEmpty())
        if (operation == GogOperation.REFRESH) return Proposal(operation, before, before, fullFiles = false)
        if (operation == GogOperation.PATCH) {
            val p = patch ?: error("No GOG patch was chosen.")
            return Proposal(operation, before, Build(p.version, p.id), p, p.size, p.size, fullFiles = false)
        }
        val installer = newestInstaller(product(context, game.sidecar.id), game.sidecar.extra["language"])
            ?: error("GOG offers no Windows installer.")
        val size = installer.files.sumOf { it.size }.coerceAtLeast(installer.size)
        return Proposal(operation, before, Build(installer.version, installer.id), null, size, size, true, installer)
    }

    /** The patches GOG offers for [game]'s product. */
    fun patches(context: Context, game: InstalledStoreGame): List<GogOfflineDownload> =
        GogOfflineDownload.listFrom(product(context, game.sidecar.id), "patches").filter { it.os == "windows" }

    /** Queues [proposal] for [game]: the installer (or patch) runs over its folder. */
    fun apply(context: Context, game: InstalledStoreGame, proposal: Proposal) {
        val app = context.applicationContext
        val item = itemFor(game, proposal.operation, proposal.patch)
        if (proposal.operation == GogOperation.REFRESH) {
            StoresState.notifyLibraryChanged(app)
            return
        }
        val entry = DownloadEntry(
            Store.GOG, game.sidecar.id, game.sidecar.title, game.sidecar.cover,
            bytesTotal = proposal.downloadBytes,
            location = StoreInstallRoot.labelFor(app, game.folder),
        )
        // Remembered like an install, so a restart relaunches it through [restore].
        SavedQueue.remember(app, item, game.folder.parentFile?.parentFile)
        DownloadQueue.enqueue(app, entry) { GogInstaller(app, item, game.folder) }
    }

    private fun itemFor(game: InstalledStoreGame, operation: GogOperation, patch: GogOfflineDownload?): CatalogItem =
        CatalogItem(
            Store.GOG, game.sidecar.id, game.sidecar.title, game.sidecar.hero, game.sidecar.cover,
            owned = true,
            extra = game.sidecar.extra + mapOf("gogOperation" to operation.name, "folder" to game.folder.path) +
                (patch?.let { mapOf("patchId" to it.id) } ?: emptyMap()) +
                (game.sidecar.extra["language"]?.let { mapOf("installLanguage" to it) } ?: emptyMap()),
        )

    /**
     * Finishes an operation a restart interrupted (its journal is still in the folder): it is
     * queued again. Returns a message when there is nothing to recover.
     */
    fun recoverPatch(context: Context, game: InstalledStoreGame): String? {
        if (!GogFiles.journal(game.folder).exists()) return "Nothing to recover for ${game.sidecar.title}."
        val proposal = prepare(context, game, GogOperation.REPAIR, null)
        apply(context, game, proposal)
        return null
    }

    /**
     * Relaunches a saved maintenance operation (an item carrying "gogOperation"). Throws when it
     * can't be relaunched; the queue then shows it as failed.
     */
    fun restore(context: Context, item: CatalogItem) {
        val game = StoresState.installedGame(Store.GOG, item.id)
            ?: throw IllegalStateException("GOG maintenance of ${item.title} can't be resumed")
        val operation = runCatching { GogOperation.valueOf(item.extra["gogOperation"].orEmpty()) }.getOrDefault(GogOperation.REPAIR)
        val patch = item.extra["patchId"]?.let { id -> patches(context, game).firstOrNull { it.id == id } }
        apply(context, game, prepare(context, game, operation, patch))
    }
}
