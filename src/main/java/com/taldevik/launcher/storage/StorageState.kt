package com.taldevik.launcher.storage

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.files.FileOps
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import java.util.Locale

/**
 * Shared storage state: the last scan report, the cleanup lock and the
 * per-item cleanup actions.
 *
 * Nothing is cleaned while a game session ([SessionState.running]) is running.
 * All deletes run on background threads, never on the main one.
 */
object StorageState {

    private const val TAG = "StorageState"

    /** Full scan result; null until the first one. */
    var report: StorageReport? by mutableStateOf(null)
        private set

    var scanning by mutableStateOf(false)
        private set
    var cleaning by mutableStateOf(false)
        private set

    /**
     * Batch store-game deletion is running (each entry is removed by
     * [StoresState.uninstall], one at a time). Keeps [busy] true for its whole
     * duration.
     */
    var storeBatch by mutableStateOf(false)
        private set

    /**
     * Measured store-game sizes, keyed by [sizeKey]. Filled in asynchronously
     * for folders the scan left unmeasured, so rows already on screen update.
     */
    val storeSizes: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /** Last known storage numbers for the storage card; survives across launches. */
    var saved by mutableStateOf<StorageSummary?>(null)
        private set

    /** Bytes freed by the last clean (free-space delta); null = nothing has been cleaned yet. */
    var lastFreed by mutableStateOf<Long?>(null)

    /** Current step reported by a running Flatpak action; null when none is reported. */
    var progress by mutableStateOf<String?>(null)
        private set

    /**
     * Why the last per-item action failed; null when it succeeded or nothing
     * has happened yet.
     */
    var lastError by mutableStateOf<String?>(null)

    /** Set by [requestOpen] when some screen wants the storage sheet opened. */
    var openPending = false

    /** Bumped by every [requestOpen], so a repeated request is noticed too. */
    var openRequests by mutableIntStateOf(0)
        private set

    private val main = Handler(Looper.getMainLooper())

    /** A forced refresh arrived while a scan or cleanup was running. */
    private var refreshAgain = false

    /** Application context of the last cleanup, used for component deletion in [cleanItem]. */
    @Volatile private var appContext: Context? = null

    /** Items removed by the one-button safe cleanup. */
    val SAFE = setOf(
        CleanItem.OLD_TOOLS, CleanItem.LEFTOVERS, CleanItem.LOGS, CleanItem.SYSTEM_CACHES,
    )

    /** The low-space warning has been dismissed. */
    @Volatile var lowSpaceDismissed = false

    /** Free space below which the low-space warning shows (10 GiB). */
    const val LOW_SPACE_BYTES = 10L shl 30

    /** Free bytes on the private filesystem; Long.MAX_VALUE on error - the warning must not fire then. */
    fun freeBytes(context: Context): Long =
        runCatching { StatFs(context.filesDir.path).availableBytes }
            .getOrDefault(Long.MAX_VALUE)

    /**
     * freeBytes returns Long.MAX_VALUE on error, so this is false when free space cannot be read.
     */
    fun lowOnSpace(context: Context): Boolean = freeBytes(context) < LOW_SPACE_BYTES

    /** Whether the low-space warning should show: enabled, not dismissed, no session running and space low. */
    fun shouldWarnLowSpace(warningEnabled: Boolean, dismissed: Boolean, sessionRunning: Boolean, freeBytes: Long): Boolean =
        if (!warningEnabled) false else !dismissed && !sessionRunning && freeBytes < LOW_SPACE_BYTES

    /**
     * Key for a store game's measured size: folder, installed version, install
     * time and the sidecar file's timestamp, so a reinstall is measured again.
     */
    private fun sizeKey(usage: StoreGameUsage): String {
        // The sidecar's timestamp is part of the key, so a reinstall into the same folder gets a
        // new key and is measured again.
        val game = usage.game
        return "${game.folder.path}|${game.sidecar.installVersion}" +
            "|${game.sidecar.installedAt}" +
            "|${StoreGameSidecar.file(game.folder).lastModified()}"
    }

    /** A store game's size: the scanned figure, else the measured one, else unknown (-1). */
    fun storeBytes(usage: StoreGameUsage): Long {
        // A negative size means the scan left the folder unmeasured.
        if (usage.bytes >= 0) return usage.bytes
        return storeSizes[sizeKey(usage)] ?: -1L
    }

    /**
     * Measures every store folder the scan left unmeasured, one at a time on a
     * background thread, then runs again for anything that appeared meanwhile.
     * Stops when nothing is left to measure.
     */
    private fun measureStoreGames(app: Context) {
        val r = report ?: return
        if (measuringStores) return
        val pending = r.storeGames.filter { it.bytes < 0 && sizeKey(it) !in storeSizes }
            .map { sizeKey(it) to it.game.folder }
        if (pending.isEmpty()) return
        measuringStores = true
        Thread({
            val started = SystemClock.elapsedRealtime()
            for ((key, folder) in pending) {
                // A folder that fails to measure is stored as 0. Its key is then present in
                // storeSizes, so the rerun after this batch does not try it again and the loop
                // ends.
                val bytes = runCatching { StorageScan.measure(folder) }.getOrDefault(0L)
                // Each size is posted on its own, so rows fill in one by one as folders are
                // measured.
                main.post { storeSizes[key] = bytes }
            }
            Log.i(
                TAG, "measured ${pending.size} store games on removable storage " +
                    "in ${SystemClock.elapsedRealtime() - started} ms",
            )
            main.post {
                // measuringStores is only read and written on the main thread. Clearing it and
                // rerunning here picks up folders that a publish added while this batch was
                // running.
                measuringStores = false
                measureStoreGames(app)
            }
        }, "storage-store-sizes").start()
    }

    private var measuringStores = false

    private fun publish(app: Context, result: StorageReport) {
        report = result
        val summary = StorageSummary.of(result)
        saved = summary
        Thread({
            runCatching {
                StorageSummary.file(app.filesDir).writeText(summary.toJson())
            }.onFailure { Log.w(TAG, "could not keep the storage summary", it) }
        }, "storage-summary").start()
        // Drop sizes of games that are no longer in the report.
        storeSizes.keys.retainAll(result.storeGames.mapTo(HashSet()) { sizeKey(it) })
        measureStoreGames(app)
    }

    /** Asks the storage screen to open the sheet. */
    fun requestOpen() {
        openPending = true
        // openPending may already be true. The counter still changes on every request, so
        // observers of it react to a repeat.
        openRequests++
    }

    /**
     * Starts a background scan. Without [force] it returns while the current
     * report is still fresh; while a scan or cleanup runs, a forced refresh is
     * remembered and run afterwards. The report is updated only via [publish].
     */
    fun refresh(context: Context, force: Boolean = false) {
        // Show the last persisted summary until the first scan finishes.
        val prev = report
        // The persisted summary is read only once, before any report or summary exists. This read
        // happens on the caller's thread.
        if (prev == null && saved == null) {
            saved = runCatching {
                StorageSummary.fromJson(StorageSummary.file(context.applicationContext.filesDir).readText())
            }.getOrNull()
        }
        // A forced refresh that arrives while busy is deferred and replayed by the scan's or
        // cleanup's own completion. A non-forced one is dropped.
        if (scanning || cleaning) {
            if (force) refreshAgain = true
            return
        }
        // Without force, a report younger than FRESH_MS (5 minutes) is kept and no scan starts.
        if (!force && prev != null && System.currentTimeMillis() - prev.at < FRESH_MS) return

        // This is cleared before the scan starts, so a forced refresh that arrives during this
        // scan sets it again and triggers one more scan afterwards.
        refreshAgain = false
        val app = context.applicationContext
        scanning = true
        Thread({
            val result = runCatching { StorageScan.scan(app) }
                .onFailure { Log.w(TAG, "storage scan failed", it) }
                .getOrNull()
            main.post {
                if (result != null) publish(app, result)
                scanning = false
                // The scanning flag is cleared first, so this deferred forced refresh is not
                // deferred again.
                if (refreshAgain) refresh(app, force = true)
            }
        }, "storage-scan").start()
    }

    /** How long a report counts as fresh. */
    private const val FRESH_MS = 5 * 60 * 1000L

    /** A cleanup or a store batch is running. */
    val busy: Boolean get() = cleaning || storeBatch

    fun bytes(report: StorageReport, item: CleanItem): Long = when (item) {
        CleanItem.OLD_TOOLS -> report.unusedTools
            .filter { it.reason != ToolReason.CUSTOM }.sumOf { it.bytes }
        // Leftovers are split by safe, so only the safe part is counted under LEFTOVERS, the item
        // listed in SAFE.
        CleanItem.LEFTOVERS -> report.leftovers.filter { it.safe }.sumOf { it.bytes }
        CleanItem.LEFTOVERS_UNSURE -> report.leftovers.filter { !it.safe }.sumOf { it.bytes }
        CleanItem.LOGS -> report.logBytes
        CleanItem.UNUSED_CUSTOM -> report.unusedTools
            .filter { it.reason == ToolReason.CUSTOM }.sumOf { it.bytes }
        CleanItem.UNUSED_COMPONENTS -> report.unusedComponents.sumOf { it.bytes }
        CleanItem.SHADERS -> report.installedShaders
        CleanItem.SYSTEM_CACHES -> report.systemCacheBytes
    }

    /** What one-button cleaning will yield: only the safe items. */
    fun safeBytes(report: StorageReport): Long = SAFE.sumOf { bytes(report, it) }

    /**
     * Cleans the given items on a fresh scan and reports the freed bytes
     * (free-space delta) to [onDone]; null when nothing was done.
     */
    fun clean(context: Context, items: Set<CleanItem>, onDone: (freed: Long?) -> Unit) {
        // When refused, onDone runs at once on the caller's thread with null. Otherwise it runs
        // later on the main thread.
        if (busy || SessionState.running) return onDone(null)
        val app = context.applicationContext
        appContext = app
        cleaning = true
        Thread({
            // Rescan first: the report decides what to touch, and it may be stale.
            val before = freeBytes(app)
            val scanned = runCatching { StorageScan.scan(app) }
                .onFailure { Log.w(TAG, "storage scan before cleanup failed", it) }
                .getOrNull()
            // The session is checked again after the scan, because a game may have started while
            // scanning. In that case nothing is deleted, but freed is still the measured delta.
            if (scanned != null && !SessionState.running) for (item in items) {
                runCatching { cleanItem(scanned, item) }
                    .onFailure { Log.w(TAG, "could not clean $item", it) }
            }
            // The free-space delta counts everything that changed meanwhile, so it is clamped at
            // 0. Example: 5 GiB free before and 7 GiB after gives 2 GiB. When the scan failed, the
            // result is null rather than 0.
            val freed = if (scanned != null) (freeBytes(app) - before).coerceAtLeast(0) else null
            Log.i(TAG, "cleaned ${items.joinToString()} and freed $freed bytes")
            finish(app, freed, onDone)
        }, "storage-clean").start()
    }

    /**
     * Deletes one unused tool version. Re-scans and acts only on the freshly
     * scanned entry with the same key, and only if it is still unused.
     */
    fun removeTool(context: Context, tool: ToolUsage, onDone: (freed: Long?) -> Unit) {
        // This check uses the caller's copy. The fresh scan below decides whether the tool is
        // actually deleted.
        if (tool.state != ToolState.UNUSED || busy || SessionState.running) return onDone(null)
        val app = context.applicationContext
        cleaning = true
        Thread({
            val before = freeBytes(app)
            val scanned = runCatching { StorageScan.scan(app) }.getOrNull()
            val obsolete = scanned?.tools?.firstOrNull { it.key == tool.key }
            val freed = if (obsolete?.state == ToolState.UNUSED && !SessionState.running) {
                runCatching { deleteTool(obsolete) }
                    .onFailure { Log.w(TAG, "could not remove ${tool.key}", it) }
                (freeBytes(app) - before).coerceAtLeast(0)
            } else {
                Log.w(TAG, "kept ${tool.key}: it is in use now or could not be checked")
                null
            }
            finish(app, freed, onDone)
        }, "storage-remove-tool").start()
    }

    /**
     * Runs one per-item action on a fresh scan under the cleanup lock; the
     * freed bytes are counted only when [action] returns true. [onDone] gets
     * the freed bytes, or null.
     */
    private fun act(
        context: Context,
        name: String,
        action: (app: Context, scanned: StorageReport) -> Boolean,
        onDone: (freed: Long?) -> Unit = {},
    ) {
        if (busy || SessionState.running) return onDone(null)
        val app = context.applicationContext
        appContext = app
        cleaning = true
        lastError = null
        Thread({
            val before = freeBytes(app)
            val scanned = runCatching { StorageScan.scan(app) }.getOrNull()
            // The action runs only after a successful scan with no session running. A thrown
            // exception counts as not done, and its message becomes lastError.
            val done = scanned != null && !SessionState.running &&
                runCatching { action(app, scanned) }
                    .onFailure {
                        Log.w(TAG, "$name failed", it)
                        // This runs on the worker thread, so the state write is posted to main.
                        main.post { lastError = it.message }
                    }
                    .getOrDefault(false)
            val freed = if (done) (freeBytes(app) - before).coerceAtLeast(0) else null
            Log.i(TAG, "$name: freed $freed bytes")
            // Progress is cleared before finish, so a stale Flatpak step does not outlive the
            // action.
            main.post { progress = null }
            finish(app, freed, onDone)
        }, "storage-$name").start()
    }

    /** "Clear shaders" for one game, matched by app id and architecture. */
    fun clearShaders(context: Context, appId: Int, x64: Boolean = false) = act(context, "shaders-$appId", { _, scanned ->
        scanned.games.firstOrNull { it.appId == appId && it.x64 == x64 }?.shaderDirs
            ?.takeIf { it.isNotEmpty() }
            ?.map { FileOps.delete(it) }?.all { it } ?: false
    })

    /** "Reset prefix": matched by app id, architecture and prefix path. */
    fun resetPrefix(context: Context, game: GameUsage) = act(context, "prefix-${game.appId}", { _, scanned ->
        val prefix = scanned.games.firstOrNull {
            it.appId == game.appId && it.x64 == game.x64 &&
                it.prefixDir?.path == game.prefixDir?.path
        }?.prefixDir ?: error("prefix not found")
        check(FileOps.delete(prefix)) { "cannot delete $prefix" }
        true
    })

    /** "Delete data" for one leftover. */
    fun removeLeftover(context: Context, leftover: Leftover) = act(context, "leftover-${leftover.appId}", { _, scanned ->
        val current = scanned.leftovers.firstOrNull {
            it.appId == leftover.appId &&
                it.prefix?.path == leftover.prefix?.path &&
                it.shaders?.path == leftover.shaders?.path
        } ?: return@act false
        deleteLeftover(current)
        true
    })

    /**
     * Whether a kept prefix may be removed: a launcher-owned one is kept while
     * a store game lives inside it or any download is active.
     */
    internal fun keptRemovable(report: StorageReport, prefix: KeptPrefix): Boolean {
        if (prefix.owner == PrefixOwner.LAUNCHER) {
            // The trailing "/" keeps a sibling such as ".../pfx2" from matching prefix ".../pfx".
            if (report.storeGames.any { it.game.folder.path.startsWith(prefix.dir.path + "/") }) return false
            // Any active download keeps every launcher-owned prefix, not just the one holding that
            // download.
            if (DownloadQueue.anyActive()) return false
        }
        return true
    }

    /** "Reset prefix" for a kept prefix; its shaders are removed too unless it is shared or game-owned. */
    fun resetKept(context: Context, prefix: KeptPrefix) = act(context, "kept-${prefix.dir.name}", { _, scanned ->
        val kept = scanned.kept.firstOrNull { it.dir.path == prefix.dir.path && it.owner == prefix.owner }
            ?: return@act false
        if (!keptRemovable(scanned, kept)) return@act false
        val sharesParent = kept.owner == PrefixOwner.SHARED || kept.owner == PrefixOwner.GAME
        // Shared and game-owned prefixes keep their shader cache. Only the prefix folder itself is
        // deleted.
        val shaders = kept.shaders?.takeIf { !sharesParent }
        (listOf(kept.dir) + listOfNotNull(shaders)).forEach {
            // The prefix is deleted before its shaders. A failed delete throws, the shaders are
            // left, and act reports the failure through lastError.
            check(FileOps.delete(it)) { "cannot delete $it" }
        }
        true
    })

    /**
     * Batch store-game deletion. Each entry goes through [StoresState.uninstall],
     * one at a time; when the batch ends the library is notified and storage
     * is rescanned.
     */
    fun uninstallStoreGames(context: Context, games: List<StoreGameUsage>) {
        // With an empty list nothing happens, not even a library notification.
        if (busy || SessionState.running || games.isEmpty()) return
        storeBatch = true
        uninstallNext(context.applicationContext, games)
    }

    private fun uninstallNext(app: Context, remaining: List<StoreGameUsage>) {
        // Titles being downloaded right now are skipped when they reach the
        // front of the batch, not pulled out from under their installer.
        val rest = remaining.dropWhile { DownloadQueue.isActive(it.game.key) }
        val next = rest.firstOrNull()
        // A session starting mid-batch stops the batch and keeps the remaining games. The library
        // is still notified and storage rescanned.
        if (next == null || SessionState.running) {
            storeBatch = false
            StoresState.notifyLibraryChanged(app)
            refresh(app, force = true)
            return
        }
        // The next uninstall starts only from the previous one's callback, so the entries run
        // strictly one at a time.
        StoresState.uninstall(app, next.game) { uninstallNext(app, rest.drop(1)) }
    }

    /** "Clear cache" for one system file family. */
    fun clearSystemCache(context: Context, kind: SystemCache) =
        act(context, "cache-$kind", { _, scanned ->
            val files = scanned.systemCaches.firstOrNull { it.kind == kind }?.files.orEmpty()
            // Individual delete results are ignored. The action counts as done whenever the family
            // had any files.
            files.forEach { FileOps.delete(it) }
            // For an empty or unknown family nothing is counted as freed.
            files.isNotEmpty()
        })

    /** Removes one source checkout and, if there is one, its worktree record. */
    fun removeCheckout(context: Context, dir: File) = act(context, "checkout-${dir.name}", { app, scanned ->
        val scannedCheckout = scanned.checkouts.firstOrNull { it.dir.path == dir.path }
            ?: return@act false
        // The record is looked up before the delete, while the checkout folder is still on disk.
        val parentRepo = SystemCaches.worktreeRecord(LinuxRuntime.rootDir(app), scannedCheckout.dir)
        check(FileOps.delete(scannedCheckout.dir)) { "cannot delete ${scannedCheckout.dir}" }
        parentRepo?.let { FileOps.delete(it) }
        true
    })

    /** Batch removal of folders picked from the report. */
    fun removeDirs(context: Context, dirs: List<File>) = act(context, "remove-${dirs.size}", { _, scanned ->
        // Only folders the fresh scan still lists as removable are deleted;
        // anything else is kept.
        val rootOwned = (scanned.games.flatMap { game ->
            game.shaderDirs + listOfNotNull(game.prefixDir)
        } + scanned.leftovers.flatMap { leftover ->
            listOfNotNull(leftover.prefix, leftover.shaders)
        } + scanned.kept.filter { keptRemovable(scanned, it) }.flatMap {
                prefix -> listOfNotNull(prefix.dir, prefix.shaders)
        }).mapTo(HashSet()) { it.path }
        var skipped = 0
        // Duplicate paths are dropped so a folder is not deleted twice. Every path missing from
        // the fresh scan's removable set increments skipped.
        val delete = dirs.distinctBy { it.path }.filter {
            (it.path in rootOwned).also { safe -> if (!safe) skipped++ }
        }
        if (skipped > 0) Log.w(TAG, "kept $skipped folders that are no longer safe to remove")
        // The first failed delete throws and the remaining folders are left. The action then
        // counts as failed, so freed is null.
        delete.forEach { d -> check(FileOps.delete(d)) { "cannot delete $d" } }
        delete.isNotEmpty()
    })

    /** Deletes one component entry, unless the fresh scan shows it in use. */
    fun removeComponent(context: Context, usage: ComponentUsage) = act(context, "component", { app, scanned ->
        val current = scanned.components.firstOrNull {
            it.packageFile == usage.packageFile &&
                it.protonId == usage.protonId &&
                it.comp == usage.comp &&
                it.version == usage.version
        } ?: return@act false
        // inUse is checked on the fresh entry. The check short-circuits, so nothing is deleted for
        // a component in use.
        !current.inUse && deleteComponent(app, current)
    })

    /** "Uninstall" for a Flatpak app; a failure message is surfaced as [lastError]. */
    fun uninstallFlatpak(context: Context, id: String) =
        act(context, "flatpak-$id", { app, scanned ->
            if (scanned.flatpakApps.none { it.id == id }) return@act false
            // A non-null return is a failure message. It is shown as lastError, and the action
            // counts as not done.
            FlatpakManager.uninstall(app, id) { step, _ -> main.post { progress = step } }
                ?.let { main.post { lastError = it } } == null
        })

    /** "Remove unused" Flatpak data; a failure message is surfaced as [lastError]. */
    fun pruneFlatpak(context: Context) =
        act(context, "flatpak-prune", { app, _ ->
            FlatpakManager.prune(app) { step, _ -> main.post { progress = step } }
                ?.let { main.post { lastError = it } } == null
        })

    /** Deletes a component's package file, or else its unused original version. */
    private fun deleteComponent(app: Context, usage: ComponentUsage): Boolean {
        if (usage.inUse) return false
        val packageFile = usage.packageFile
        if (packageFile != null) {
            // An exception from deletePackage is logged and turned into false.
            return runCatching { ComponentsManager.deletePackage(app, packageFile) }
                .onFailure { Log.w(TAG, "kept $packageFile", it) }
                .isSuccess
        }
        // Without a package file or a proton id, there is nothing to delete.
        val protonId = usage.protonId ?: return false
        return ComponentsManager.deleteUnusedOriginal(app, protonId, usage.comp, usage.version)
    }

    /** Re-scan after cleaning, then publish and release the cleanup lock on the main thread. */
    private fun finish(app: Context, freed: Long?, onDone: (freed: Long?) -> Unit) {
        // The rescan runs on the worker thread. Publishing, releasing the lock and onDone all
        // happen in one main-thread task, so the UI sees the new report and the released lock
        // together.
        val result = runCatching { StorageScan.scan(app) }.getOrNull()
        main.post {
            if (result != null) publish(app, result)
            cleaning = false
            lastFreed = freed
            onDone(freed)
            // A forced refresh that was deferred during the cleanup runs now that cleaning is
            // false.
            if (refreshAgain) refresh(app, force = true)
        }
    }

    private fun cleanItem(report: StorageReport, item: CleanItem) = when (item) {
        CleanItem.OLD_TOOLS -> report.unusedTools
            .filter { it.reason != ToolReason.CUSTOM }
            .forEach { deleteTool(it) }
        CleanItem.LEFTOVERS -> report.leftovers.filter { it.safe }.forEach(::deleteLeftover)
        CleanItem.LEFTOVERS_UNSURE -> report.leftovers.filter { !it.safe }.forEach(::deleteLeftover)
        CleanItem.LOGS -> report.logs.forEach { FileOps.delete(it) }
        CleanItem.UNUSED_CUSTOM -> report.unusedTools
            .filter { it.reason == ToolReason.CUSTOM }
            .forEach { deleteTool(it) }
        // appContext is set by clean before cleanItem can run. removeTool never reaches this path,
        // so it does not need to set it.
        CleanItem.UNUSED_COMPONENTS -> report.unusedComponents.forEach { deleteComponent(appContext!!, it) }
        CleanItem.SHADERS -> report.games.flatMap { it.shaderDirs }
            .forEach { FileOps.delete(it) }
        CleanItem.SYSTEM_CACHES -> report.systemCaches.flatMap { it.files }
            .forEach { FileOps.delete(it) }
    }

    private fun deleteTool(tool: ToolUsage) {
        tool.manifests.forEach { manifest ->
            if (manifest.exists()) {
                // Manifests are removed before the tool's folders. A manifest that cannot be
                // deleted throws and leaves the folders in place.
                check(manifest.delete()) { "cannot delete $manifest" }
            }
        }
        tool.dirs.forEach(FileOps::delete)
    }

    /** Deletes a leftover's prefix, then its shader cache. */
    private fun deleteLeftover(leftover: Leftover) {
        leftover.prefix?.let { FileOps.delete(it) }
        leftover.shaders?.let { FileOps.delete(it) }
    }

    /** Human-readable size: GB from about 1 GB up, MB below, "0 MB" under 1 MB. */
    fun format(bytes: Long): String {
        // Example: 1.5 GiB is shown as "1.50 GB", and 15.26 GiB as "15.3 GB".
        val gb = bytes / (1024.0 * 1024 * 1024)
        return when {
            gb >= 100 -> "%.0f GB".format(Locale.US, gb)
            gb >= 10 -> "%.1f GB".format(Locale.US, gb)
            // Sizes at or above 0.995 GiB would print as "1.00" at two decimals, so they are shown
            // in GB.
            gb >= 0.995 -> "%.2f GB".format(Locale.US, gb)
            // Example: 512 MiB is shown as "512 MB". Anything below 1 MiB, including the unknown
            // size -1, is shown as "0 MB".
            bytes >= 1 shl 20 -> "%.0f MB".format(Locale.US, bytes / (1024.0 * 1024))
            else -> "0 MB"
        }
    }
}
