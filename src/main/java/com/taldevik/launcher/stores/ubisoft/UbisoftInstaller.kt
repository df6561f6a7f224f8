/*
 * Runs a queued Ubisoft Connect install. run checks sign-in and the catalog product id, opens an
 * install record in the folder, then hands a JSON request and a progress listener to the native
 * installer, sharing the cancelled flag with cancel. On success it picks an executable, builds a
 * sidecar from kept catalog extras plus the native result's chunks and setup, and completes the
 * install record. The companion's resolve maps a configured exe path onto real files
 * case-insensitively, falling back to a bounded name search.
 */
package com.taldevik.launcher.stores.ubisoft

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.amazon.AmazonNative
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Install job for one Ubisoft Connect game: downloads it through [UbisoftNative] into [folder],
 * then registers the install with a [StoreGameSidecar].
 */
class UbisoftInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {

    /**
     * Set by cancel and passed into the native install, so a cancel from another thread is seen
     * both between steps here and inside the download.
     */
    private val cancelled = AtomicBoolean(false)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        // Both this and the product id check throw, so the job fails before any install record is
        // written to the folder.
        val creds = UbisoftAuth.current(app) ?: error("Not signed in to Ubisoft")
        val productId = item.extra["productId"]?.toLongOrNull()
            ?: error("Ubisoft lists no download for ${item.title} on this account")

        StoreInstalls.begin(
            folder = folder,
            store = Store.UBISOFT,
            id = item.id,
            title = item.title,
            cover = item.tallImageUrl ?: item.imageUrl,
            hero = item.imageUrl,
        )
        // Checked after begin so a cancel that arrived during setup stops before the native
        // download starts; returning null reports the job as not finished.
        if (cancelled.get()) return null

        // The language goes into the request as language-country from this locale, for example
        // en-US.
        val locale = StoreLanguage.localeFor(null, app)
        val req = JSONObject()
            .put("ticket", creds.ticket)
            .put("sessionId", creds.sessionId)
            .put("productId", productId)
            .put("manifest", item.extra["manifest"].orEmpty())
            .put("folder", folder.absolutePath)
            .put("language", "${locale.language}-${locale.country}")

        // Starts at -1 so the first sample, even one of 0 bytes, is accepted.
        val lastDownloaded = AtomicLong(-1)
        val stagedInstall = AtomicBoolean(false)
        val listener = object : AmazonNative.InstallListener {
            override fun onStatus(text: String) = handle.stage(DownloadStage.MANIFEST, text)
            override fun onCheck(doneBytes: Long, totalBytes: Long, files: Int, filesTotal: Int) =
                handle.stageProgress(doneBytes, totalBytes, files, filesTotal, true)
            override fun onLog(line: String) = handle.log(line)
            override fun beforeReplace(): Boolean = true
            override fun onSizes(pendingBytes: Long, installedBytes: Long) {
                handle.diskSize(installedBytes)
            }
            override fun onProgress(done: Long, total: Long, file: Int, files: Int) {
                // compareAndSet makes the switch to the download stage happen once, on the first
                // progress sample, even if callbacks arrive on several threads.
                if (stagedInstall.compareAndSet(false, true)) {
                    handle.stage(DownloadStage.DOWNLOAD)
                }
                // Only forward samples that don't go backwards, so the bar stays monotonic.
                while (true) {
                    val prev = lastDownloaded.get()
                    // With prev at 500, a sample of 400 is dropped; a sample of 600 is stored
                    // unless another thread changed the value first, in which case the loop reads
                    // again and retries.
                    if (done < prev) return
                    if (lastDownloaded.compareAndSet(prev, done)) break
                }
                handle.progress(done, total, "Downloading ($file/$files files)")
            }
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {
            }
        }

        val res = UbisoftNative.install(req, listener, cancelled)
        // A cancel reported by the native side, or a failed run after cancel was requested, ends
        // quietly with null instead of raising an error.
        if (res.cancelled || (cancelled.get() && !res.success)) return null
        if (!res.success) error(res.error.ifEmpty { "The Ubisoft install failed" })

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))

        // Resolve the configured exe, or fall back to picking one from the folder.
        val executable = resolve(folder, item.extra[""].orEmpty())
            ?: StoreExe.pick(folder, null, item.title)
        handle.log("ubisoft: exe=$executable")

        // Extras keep only the KEPT keys, plus chunks and setup from the native result when
        // present, each stored as a JSON string.
        val sidecar = StoreGameSidecar(
            store = Store.UBISOFT,
            id = item.id,
            title = item.title,
            exe = executable,
            installVersion = item.extra["manifest"].orEmpty(),
            installedAt = System.currentTimeMillis(),
            cover = item.tallImageUrl ?: item.imageUrl,
            hero = item.imageUrl,
            extra = item.extra.filterKeys { it in KEPT } +
                listOfNotNull(
                    res.result?.optJSONArray("chunks")?.let { "chunks" to it.toString() },
                    res.result?.optJSONObject("setup")?.let { "setup" to it.toString() },
                ),
        )
        // Completion progress arrives as Longs and is narrowed to Int for the stage bar.
        StoreInstalls.complete(app, folder, sidecar) { done, total ->
            handle.stageProgress(done.toInt(), total.toInt())
        }
        // The install folder path is the job's result.
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        // Files are removed only when asked; otherwise the folder is left in place.
        if (deleteFiles) StoreInstalls.discard(app, folder, extraCandidates = emptyList())
    }

    companion object {
        /**
         * Catalog extra keys copied into the sidecar; any other keys are dropped.
         */
        val KEPT = setOf("productId", "spaceId", "manifest", "appId")

        /** Resolve an exe ref (forward or back slashes) to a folder-relative path, matching each
         *  segment case-insensitively. Falls back to a 5-deep name search if the walk misses. */
        fun resolve(folder: File, configured: String): String? {
            val raw = configured.replace('\\', '/').trimStart('/')
            if (raw.isEmpty()) return null
            // Each segment is matched against the children of the previous match; a missing
            // segment returns from resolve straight to the name search. For example Bin\Game.EXE
            // becomes Bin/Game.EXE and can match bin/game.exe.
            val walked = raw.split('/').fold(folder) { parent, segment ->
                parent.listFiles()?.firstOrNull { it.name.equals(segment, true) }
                    ?: return byName(folder, raw.substringAfterLast('/'))
            }
            // A walk that ends on a directory is not accepted and falls through to the name
            // search.
            if (walked.isFile) return walked.relativeTo(folder).invariantSeparatorsPath
            return byName(folder, raw.substringAfterLast('/'))
        }

        /**
         * The top-down walk returns the first case-insensitive file match within five levels, as a
         * slash-separated path relative to folder, or null if none is found.
         */
        private fun byName(folder: File, name: String): String? = folder.walkTopDown()
            .maxDepth(5)
            .firstOrNull { it.isFile && it.name.equals(name, true) }
            ?.relativeTo(folder)?.invariantSeparatorsPath
    }
}
