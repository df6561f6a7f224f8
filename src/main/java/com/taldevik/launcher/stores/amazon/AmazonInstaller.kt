/*
 * Runs one Amazon game install as a download-queue job. run gets a valid access token and the
 * entitlement's download spec. It marks the folder as begun and passes a JSON request to the
 * native engine, whose listener callbacks drive the job handle's stages and progress. On success
 * it stores the reported size, picks the executable and completes the sidecar. The cancelled flag
 * is shared by cancel, the check after begin and the engine call.
 */
package com.taldevik.launcher.stores.amazon

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.StoreDownloadTier
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** Installs one Amazon game through the store engine ([AmazonNative.install]) and registers it. */
class AmazonInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    /**
     * Set by cancel from another thread and also read by the native engine, which is handed this
     * same flag.
     */
    private val cancelled = AtomicBoolean(false)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        val token = AmazonCredentialStore.getValidAccessToken(app)
            ?: throw IllegalStateException("Not signed in to Amazon Games")
        val entitlement = item.extra["entitlementId"].orEmpty()
        val spec = AmazonApiClient.getGameDownload(token, entitlement)
            ?: throw IllegalStateException("Amazon Games gave no download for ${item.title}")
        StoreInstalls.begin(folder, Store.AMAZON, item.id, item.title, item.tallImageUrl ?: item.imageUrl, item.imageUrl)
        // A cancel that lands while the token or spec is being fetched ends the job here, before
        // any download starts.
        if (cancelled.get()) return null

        val tier = StoreDownloadTier.current(app)
        val request = JSONObject()
            .put("accessToken", token)
            .put("downloadUrl", spec.downloadUrl)
            .put("versionId", spec.versionId)
            .put("gameDir", folder.absolutePath)
            .put("maxWorkers", tier.networkWindow.coerceIn(1, 64))
            .put("processWorkers", tier.processWorkers)
        // Holds the highest byte count shown so far, so reports that arrive out of order never
        // move the bar back.
        val shown = AtomicLong(-1)
        val engaged = AtomicBoolean(false)
        val outcome = AmazonNative.install(request, object : AmazonNative.InstallListener {
            override fun onStatus(text: String) = handle.stage(DownloadStage.MANIFEST, text)
            override fun onCheck(doneBytes: Long, totalBytes: Long, files: Int, filesTotal: Int) {
                handle.stage(DownloadStage.VERIFY)
                handle.stageProgress(doneBytes, totalBytes, files, filesTotal, true)
            }
            override fun onSizes(pendingBytes: Long, totalBytes: Long) = handle.diskSize(totalBytes)
            override fun onProgress(done: Long, total: Long, files: Int, filesTotal: Int) {
                // Only the first progress report switches the stage to DOWNLOAD, and later ones
                // skip the stage call.
                if (engaged.compareAndSet(false, true)) handle.stage(DownloadStage.DOWNLOAD)
                while (true) {
                    val last = shown.get()
                    // For example, with 500 shown, a late 400 returns here and a 600 replaces it.
                    // The compare-and-set loop retries when another thread updated the value in
                    // between.
                    if (done < last) return
                    if (shown.compareAndSet(last, done)) break
                }
                handle.progress(done, total, "Downloading ($files/$filesTotal files)")
            }
            override fun onLog(line: String) = handle.log("amazon: $line")
            // Marks the folder as updating before the engine replaces files. If marking throws,
            // the engine is told false.
            override fun beforeReplace(): Boolean = try {
                StoreInstalls.markUpdating(folder); true
            } catch (e: Exception) {
                false
            }
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {}
        }, cancelled)

        // A failed engine run after a cancel counts as a cancel, so the job ends with null instead
        // of an error.
        if (outcome.cancelled || (cancelled.get() && !outcome.success)) return null
        if (!outcome.success) throw IllegalStateException(outcome.error.ifEmpty { "The Amazon install failed" })

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val result = outcome.result ?: JSONObject()
        // The size is kept under "size_" plus the item id, and only when the engine reports a
        // positive total.
        result.optLong("totalBytes").takeIf { it > 0 }?.let {
            AmazonPrefs.get(app).edit().putLong("size_${item.id}", it).apply()
        }
        val exe = StoreExe.pick(folder, result.optString("launchExe").ifEmpty { null }, item.title)
        // Launch arguments and environment from an earlier sidecar are carried over, so an update
        // keeps the user's settings.
        val prior = StoreGameSidecar.read(folder)
        StoreInstalls.complete(
            app, folder,
            StoreGameSidecar(
                store = Store.AMAZON, id = item.id, title = item.title, exe = exe,
                args = prior?.args.orEmpty(), env = prior?.env.orEmpty(),
                installVersion = spec.versionId, installedAt = System.currentTimeMillis(),
                cover = item.tallImageUrl ?: item.imageUrl, hero = item.imageUrl, logo = item.logoUrl,
                extra = item.extra,
            ),
        ) { d, t -> handle.stageProgress(d, t) }
        return folder.path
    }

    /**
     * Only sets the flag; the running engine and run see it. With deleteFiles, the folder is
     * discarded as well.
     */
    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) StoreInstalls.discard(app, folder, emptyList())
    }
}
