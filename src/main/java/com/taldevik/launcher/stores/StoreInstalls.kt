package com.taldevik.launcher.stores

import android.content.Context
import android.util.Log
import com.taldevik.launcher.frontend.AddedGames
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * The life of an install's folder: [begin] marks it "installing", [markUpdating] marks an installed
 * copy as being replaced, [complete] writes the finished record and lists the game, [discard]
 * removes a cancelled install's files.
 */
object StoreInstalls {
    private const val TAG = "StoreInstalls"

    /** Folders whose deletion is still running, so a new install into them waits. */
    private val discarding = ConcurrentHashMap<String, CountDownLatch>()

    /**
     * Marks [folder] as holding an install in progress. An installed or updating record is left
     * as it is (the files in it still work); otherwise an "installing" record is written.
     */
    fun begin(folder: File, store: Store, id: String, title: String, cover: String?, hero: String?) {
        awaitDiscard(folder)
        val prior = StoreGameSidecar.read(folder)
        if (prior != null && (prior.isInstalled || prior.state == StoreGameSidecar.STATE_UPDATING)) return
        StoreGameSidecar(
            store = store, id = id, title = title, cover = cover, hero = hero,
            args = prior?.args.orEmpty(), env = prior?.env.orEmpty(),
            state = StoreGameSidecar.STATE_INSTALLING,
        ).write(folder)
    }

    /** Marks the installed copy in [folder] as being replaced. */
    fun markUpdating(folder: File) {
        val prior = StoreGameSidecar.read(folder) ?: return
        prior.copy(state = StoreGameSidecar.STATE_UPDATING).write(folder)
    }

    /**
     * Writes the finished [sidecar] into [folder] and lists the game as installed. [onProgress]
     * gets (step, steps) while the folder is registered.
     */
    fun complete(
        context: Context,
        folder: File,
        sidecar: StoreGameSidecar,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        onProgress?.invoke(0L, 2L)
        val prior = StoreGameSidecar.read(folder)
        val done = sidecar.copy(
            state = StoreGameSidecar.STATE_INSTALLED,
            prefix = sidecar.prefix ?: prior?.prefix,
            runner = sidecar.runner ?: prior?.runner,
            achievements = sidecar.achievements || prior?.achievements == true,
        )
        done.write(folder)
        onProgress?.invoke(1L, 2L)
        val game = InstalledStoreGame(done, folder)
        StoresState.post {
            StoresState.installed.removeAll { it.key == game.key || it.folder.absolutePath == folder.absolutePath }
            StoresState.installed.add(game)
        }
        // The game joins the library as an added game of its folder, started by its exe.
        done.exe?.let { AddedGames.addExe(context, File(folder, it), folder) }
        StoresState.notifyLibraryChanged(context)
        onProgress?.invoke(2L, 2L)
    }

    /**
     * Removes a cancelled or failed install: [folder] when it holds no finished copy, and each of
     * [extraCandidates] (scratch folders) always.
     */
    fun discard(context: Context, folder: File, extraCandidates: List<File> = emptyList()) {
        val prior = StoreGameSidecar.read(folder)
        val keepFolder = prior != null && (prior.isInstalled || prior.state == StoreGameSidecar.STATE_UPDATING)
        val victims = (if (keepFolder) emptyList() else listOf(folder)) + extraCandidates
        victims.forEach { deleteLater(it) }
    }

    /** Deletes [dir] on a background thread; [awaitDiscard] waits for it. */
    fun deleteLater(dir: File) {
        val key = dir.absolutePath
        val latch = CountDownLatch(1)
        discarding[key] = latch
        Thread({
            try {
                deleteTree(dir)
            } finally {
                discarding.remove(key, latch)
                latch.countDown()
            }
        }, "store-discard").start()
    }

    /** Waits for a background deletion of [dir] (or a folder inside it) to finish. */
    fun awaitDiscard(dir: File) {
        val path = dir.absolutePath
        discarding.filterKeys { it == path || it.startsWith("$path/") || path.startsWith("$it/") }
            .values.forEach { runCatching { it.await() } }
    }

    /**
     * Deletes [dir] and everything in it without following symbolic links out of it. True when
     * nothing is left.
     */
    fun deleteTree(dir: File): Boolean {
        if (!dir.exists() && !isLink(dir)) return true
        if (dir.isDirectory && !isLink(dir)) {
            dir.listFiles()?.forEach { deleteTree(it) }
        }
        val ok = dir.delete() || !dir.exists()
        if (!ok) Log.w(TAG, "could not delete ${dir.path}")
        return ok
    }

    private fun isLink(f: File): Boolean =
        runCatching { java.nio.file.Files.isSymbolicLink(f.toPath()) }.getOrDefault(false)
}
