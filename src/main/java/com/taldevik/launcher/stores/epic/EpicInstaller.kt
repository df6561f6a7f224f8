/*
 * Runs one Epic game install as a download-queue job. It checks for a sign-in token, opens the
 * install record and fetches the manifest JSON, then hands that JSON with a storage and worker
 * config to EpicNative.install, whose listener callbacks feed stage, progress and size updates
 * into the job handle. After a successful native run it picks an executable, asks the native side
 * for launch arguments and writes the finished sidecar through StoreInstalls.complete. The
 * cancelled flag is set by cancel(), checked between steps and passed into the native install. A
 * cancelled run returns null, a failed one throws, and a finished one returns the folder path.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.StoreDownloadTier
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Installs one Epic game through the native installer ([EpicNative.install])
 *  and registers the product once the files are in place.
 *  Chunks are kept in a `.chunks` directory inside the install folder. */
class EpicInstaller(
    private val app: Context,
    val item: CatalogItem,
    val folder: File,
) : DownloadQueue.DownloadJob {
    /**
     * Shared by cancel() and run(), and handed to EpicNative.install, so a cancel can be seen
     * during the native work as well as at the checks between steps.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * A missing extra becomes an empty string, so the API calls below receive "" and never null.
     */
    private val namespace: String = item.extra["namespace"].orEmpty()
    private val catalogItemId: String = item.extra["catalogItemId"].orEmpty()

    /**
     * Used both in the install config, but only for removable storage, and in cancel()'s discard
     * list, so both must resolve to the same directory for this item.
     */
    private fun scratch(): File = StoreInstallRoot.scratchDir(app, Store.EPIC, item.id)

    private fun installLocale() = StoreLanguage.localeFor(item.extra["installLanguage"], app)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        // Without a valid token this throws before StoreInstalls.begin, so no install record is
        // created.
        val token = EpicCredentialStore.getValidAccessToken(app)
            ?: throw IllegalStateException("Not signed in to Epic Games")
        // The install record is created as soon as the job starts.
        StoreInstalls.begin(folder, Store.EPIC, item.id, item.title,
            item.tallImageUrl ?: item.imageUrl, item.imageUrl)
        // From here on the install record exists, so an early return leaves it for
        // cancel(deleteFiles) to clean up.
        if (cancelled.get()) return null

        handle.stage(DownloadStage.MANIFEST, "Reading the build list…")
        val manifestJson = EpicApiClient.getManifestApiJson(token, namespace, catalogItemId, item.id)
            ?: throw IllegalStateException("The manifest could not be fetched")
        if (cancelled.get()) return null

        // Worker counts come from the current download tier.
        val tier = StoreDownloadTier.current(app)
        // The single input to the native installer, built once per run.
        val config = JSONObject()
            .put("info", JSONObject(manifestJson))
            .put("gameDir", folder.absolutePath)
            // Removable storage gets a separate scratch directory; otherwise none.
            .put("scratchDir", if (StoreInstallRoot.isRemovable(app, folder)) scratch().absolutePath else "")
            .put("storageLabel", StoreInstallRoot.labelFor(app, folder))
            .put("tags", JSONArray(EpicInstallTags.tagsFor(installLocale())))
            .put("maxWorkers", tier.networkWindow.coerceIn(1, 128))
            .put("processWorkers", tier.processWorkers)
            .put("caBundle", "")
        // Set by the first onInstall call and never cleared, so all later onProgress calls are
        // ignored.
        val installing = AtomicBoolean(false)
        // The native callbacks may arrive from several threads, so the written
        // counter is published only forward. Once install begins, late
        // download callbacks are ignored.
        val shown = AtomicLong(-1)
        // Holds the "size_<id>" entry, written early by onSizes and again from the final metadata.
        val prefetchPrefs = EpicPrefs.get(app)
        val listener = object : EpicNative.InstallListener {
            override fun onStatus(text: String) {
                handle.stage(DownloadStage.MANIFEST, text)
            }

            override fun onCheck(checkedBytes: Long, totalBytes: Long, checkedFiles: Int, committedFiles: Int) {
                handle.stage(DownloadStage.MANIFEST, "Checking files…")
                handle.stageProgress(checkedBytes, totalBytes, checkedFiles, committedFiles)
            }

            // A disk size of zero or less still reaches handle.diskSize but is not stored in the
            // preferences.
            override fun onSizes(download: Long, disk: Long) {
                handle.diskSize(disk)
                // Store the on-disk size early so it can be shown before the install completes.
                if (disk > 0L) {
                    prefetchPrefs.edit().putLong("size_" + item.id, disk).apply()
                }
            }

            // With shown at 500, a late callback with 400 is dropped and one with 600 is
            // published. If another thread changes shown first, compareAndSet fails and the loop
            // checks again against the new value. Equal values are published again. The -1 start
            // lets a first report of 0 through.
            override fun onProgress(bytes: Long, total: Long, committedFiles: Int, totalFiles: Int) {
                if (installing.get()) return
                // Publish only forward-moving counters.
                while (true) {
                    val seen = shown.get()
                    if (bytes < seen) break
                    if (shown.compareAndSet(seen, bytes)) {
                        handle.progress(bytes, total,
                            "Downloading chunks ($committedFiles/$totalFiles files)")
                        break
                    }
                }
            }

            // Moves the job to the INSTALL stage on every call and passes true as the extra
            // stageProgress flag.
            override fun onInstall(bytes: Long, total: Long, committedFiles: Int, totalFiles: Int) {
                installing.set(true)
                handle.stage(DownloadStage.INSTALL)
                handle.stageProgress(bytes, total, committedFiles, totalFiles, true)
            }

            override fun onLog(text: String) {
                handle.log("epic: $text")
            }

            // Called by the native side before it replaces installed files; the
            // record is switched to "updating" first. A failure is logged.
            override fun beforeReplace(): Boolean = try {
                StoreInstalls.markUpdating(folder)
                true
            } catch (e: Exception) {
                handle.log("epic: the install record could not be switched to updating (${e.javaClass.simpleName})")
                false
            }

            // The outcome returned by install() is used instead.
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, metaJson: String) {}
        }
        val outcome = EpicNative.install(config, listener, cancelled)
        // A run counts as cancelled when the native side says so, or when the flag is set and the
        // install did not succeed. A success that races a late cancel still goes on to
        // registration.
        if (outcome.cancelled || (cancelled.get() && !outcome.success)) return null
        if (!outcome.success) {
            // An empty native error is replaced with a generic message.
            throw IllegalStateException(outcome.error.ifEmpty { "Native Epic install failed" })
        }
        // A missing result becomes an empty object, so every optString or optBoolean below falls
        // back to its default.
        val meta = outcome.result ?: JSONObject()

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val picked = StoreExe.pick(folder, meta.optString("launchExe"), item.title)
        // When no exe is found, the sidecar below records "game.exe" in its place.
        if (picked.isEmpty()) {
            handle.log("epic: no exe found in ${folder.name}; pick one in Steam settings › Added games")
        }

        // Epic's AdditionalCommandLine custom attribute is passed into the native launch args.
        val creds = EpicCredentialStore.load(app)
        // The native launch.args call consumes this attribute; a missing attribute is sent as an
        // empty string.
        val additional = EpicApiClient.getCustomAttribute(token, namespace, catalogItemId, "AdditionalCommandLine").orEmpty()
        val launchArgsConfig = JSONObject()
            .put("displayName", creds?.displayName.orEmpty())
            .put("accountId", creds?.accountId.orEmpty())
            .put("namespace", namespace)
            .put("locale", EpicInstallTags.launchLocale(installLocale()))
            .put("appName", item.id)
            .put("deploymentId", meta.optString("deploymentId"))
            .put("additional", additional)
        // A null reply or a missing "args" array gives an empty list, and empty entries are
        // dropped.
        val launchArgs = EpicNative.call("launch.args", launchArgsConfig)
            ?.optJSONArray("args")?.let { arr ->
                List(arr.length()) { i -> arr.optString(i) }.filter { it.isNotEmpty() }
            }
            .orEmpty()

        // Insertion order is kept. deploymentId is added only when present, while both prereq keys
        // are always written, possibly empty.
        val extra = LinkedHashMap<String, String>().apply {
            this["appName"] = item.id
            this["namespace"] = namespace
            this["catalogItemId"] = catalogItemId
            if (meta.optString("deploymentId").isNotEmpty()) this["deploymentId"] = meta.optString("deploymentId")
            // An existing language choice on the catalog item takes precedence over the app's
            // preferred code.
            this["installLanguage"] = (item.extra["installLanguage"]
                ?: StoreLanguage.preferredCode(app))
            this["prereqPath"] = meta.optString("prereqPath")
            this["prereqName"] = meta.optString("prereqName")
            if (meta.optBoolean("prereqRead", false)) this["listRead"] = "1"
        }
        StoreInstalls.complete(
            app, folder,
            StoreGameSidecar(
                store = Store.EPIC,
                id = item.id, title = item.title,
                exe = picked.ifEmpty { "game.exe" },
                installVersion = meta.optString("buildVersion"),
                installedAt = System.currentTimeMillis(),
                hero = item.imageUrl,
                cover = item.tallImageUrl ?: item.imageUrl,
                logo = item.logoUrl,
                args = launchArgs,
                extra = extra,
            ),
        ) { d, c -> handle.stageProgress(d, c) }

        // Replaces the early onSizes value with the final on-disk size, but only when that size is
        // positive.
        meta.optLong("diskBytes", 0).takeIf { it > 0 }?.let { disk ->
            prefetchPrefs.edit()
                .putLong("size_" + item.id, disk)
                .apply()
        }
        return folder.path
    }

    /**
     * The flag is set before any files are removed, so a run in progress stops at its next check
     * or inside the native install.
     */
    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) {
            StoreInstalls.discard(
                app, folder,
                // The chunk directory inside the install folder and the separate scratch.
                extraCandidates = listOf(File(folder, ".chunks"), scratch()),
            )
        }
    }
}
