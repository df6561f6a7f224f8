/*
 * Downloads and installs one EA catalog title as a download-queue job, then records it as an
 * installed game. run signs in, fetches a download URL and a game version, opens the install
 * record with StoreInstalls.begin, hands a JSON config to the native engine, relays its callbacks
 * to the job handle, and on success builds a sidecar with sidecarFor before calling
 * StoreInstalls.complete. The cancelled flag is shared by cancel, run and the native engine, so a
 * cancel from another thread stops the engine and makes run return null instead of a path.
 */
package com.taldevik.launcher.stores.ea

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
import com.taldevik.launcher.stores.download.StoreDownloadTier
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Installs one EA title: resolves the download URL (with one 401 retry after a sign-in
 * refresh), runs the native installer, then registers the install and writes its sidecar.
 */
class EaInstaller(private val app: Context, private val item: CatalogItem, internal val folder: File) : DownloadQueue.DownloadJob {

    /**
     * Set by cancel, passed into EaNative.install, and read by run after begin and after the
     * engine returns.
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * Returns the install folder path on success and null when cancelled; every failure surfaces
     * as IllegalStateException.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        var token = EaAuth.accessToken(app) ?: throw IllegalStateException("Not signed in to EA")

        val downloadUrl = try {
            EaApi.downloadUrl(token, item.id)
        } catch (e: EaApiException) {
            // Only a 401 gets a retry, and only once: a second failure from the retried call
            // propagates unchanged, while any other status fails the job with the API message.
            if (e.status != 401) throw IllegalStateException(e.message)
            token = EaAuth.refreshNow(app, token) ?: throw IllegalStateException("The EA sign-in has expired")
            EaApi.downloadUrl(token, item.id)
        }

        // Library metadata for the title; the offer's version wins, the library's is the fallback.
        val meta = EaLibrary.game(app, item.id)
        // Any failure of the offers call is swallowed by runCatching; a missing or empty offer
        // version falls back to the library version, and then to an empty string.
        val gameVersion = runCatching { EaApi.offers(token, listOf(item.id)).firstOrNull()?.gameVersion }
            .getOrNull().orEmpty().ifEmpty { meta?.version.orEmpty() }

        val art = item.tallImageUrl ?: item.imageUrl
        StoreInstalls.begin(folder, Store.EA, item.id, item.title, art, item.imageUrl)
        // A cancel requested during sign-in or URL lookup returns null here, before the native
        // engine starts.
        if (cancelled.get()) return null

        val tier = StoreDownloadTier.current(app)
        handle.log("ea: \"${item.title}\" tier=${tier.id} window=${tier.networkWindow}")

        val config = JSONObject()
            .put("url", downloadUrl)
            .put("gameDir", folder.absolutePath)
            .put("maxWorkers", tier.networkWindow.coerceIn(1, 64))
            .put("processWorkers", tier.processWorkers)
            .put("caBundle", "")

        val lastProgressBytes = AtomicLong(-1)
        val progressEngaged = AtomicBoolean(false)
        val outcome = EaNative.install(config, object : AmazonNative.InstallListener {
            override fun onStatus(text: String) = handle.stage(DownloadStage.MANIFEST, text)
            override fun onCheck(done: Long, total: Long, files: Int, filesTotal: Int) {
                // Surface the verify phase explicitly so the UI is not silent.
                handle.stage(DownloadStage.MANIFEST, "Checking files…")
                handle.stageProgress(done, total, files, filesTotal, true)
            }
            override fun onSizes(pendingBytes: Long, totalBytes: Long) = handle.diskSize(totalBytes)
            override fun onProgress(done: Long, total: Long, files: Int, filesTotal: Int) {
                // compareAndSet makes the switch to the DOWNLOAD stage happen exactly once, on the
                // first progress callback, even if callbacks arrive on several threads.
                if (progressEngaged.compareAndSet(false, true)) handle.stage(DownloadStage.DOWNLOAD)
                // Only ever move the shown byte count forward.
                while (true) {
                    val last = lastProgressBytes.get()
                    if (done < last) return
                    if (lastProgressBytes.compareAndSet(last, done)) break
                }
                handle.progress(done, total, "Downloading ($files/$filesTotal files)")
            }
            override fun onLog(line: String) = handle.log("ea: $line")
            // The return value tells the engine whether the record could be switched to updating;
            // any exception yields false and a log line.
            override fun beforeReplace(): Boolean = try {
                StoreInstalls.markUpdating(folder); true
            } catch (e: Exception) {
                handle.log("ea: the install record could not be switched to updating (${e.javaClass.simpleName})"); false
            }
            // Completion is read from the returned outcome instead, so this callback does nothing.
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {}
        }, cancelled)

        // A cancelled outcome, or a set flag with an unsuccessful outcome, counts as a cancel and
        // returns null; a success that races a cancel still goes on to register the install.
        if (outcome.cancelled || (cancelled.get() && !outcome.success)) return null
        // A null or empty error text falls back to the fixed message.
        if (!outcome.success) throw IllegalStateException(outcome.error.orEmpty().ifEmpty { "The EA install failed" })

        val result = outcome.result ?: JSONObject()
        // Cache the byte total the engine reports for this install.
        result.optLong("totalBytes").takeIf { it > 0 }?.let {
            EaPrefs.get(app).edit().putLong("size_${item.id}", it).apply()
        }
        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val sidecar = sidecarFor(app, item, folder, meta, gameVersion, art) { handle.log("ea: $it") }
        // Progress values from complete are narrowed to Int before being shown.
        StoreInstalls.complete(app, folder, sidecar) { i, t -> handle.stageProgress(i.toInt(), t.toInt()) }
        return folder.path
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        // Without deleteFiles only the flag is set and the files stay on disk.
        if (deleteFiles) StoreInstalls.discard(app, folder, emptyList())
    }

    companion object {
        /** Picks the download locale from a game's available list. */
        fun locale(context: Context, available: List<String>): String {
            val preferred = StoreLanguage.localeFor(null, context)
            val code = "${preferred.language}_${preferred.country}"
            return available.firstOrNull { it.equals(code, true) }
                ?: available.firstOrNull { it.substringBefore('_').equals(preferred.language, true) }
                ?: available.firstOrNull { it.equals("en_US", true) }
                ?: "en_US"
        }

        /**
         * Builds the install sidecar from the game's installerdata.xml and library metadata:
         * the exe, launch arguments, registry entries and EA-specific extras.
         */
        internal fun sidecarFor(
            app: Context,
            item: CatalogItem,
            folder: File,
            meta: EaGame?,
            version: String,
            cover: String?,
            log: (String) -> Unit,
        ): StoreGameSidecar {
            val xml = EaManifest.read(folder)
            if (xml == null) log("no installerdata.xml in ${folder.name}")

            val launcher = xml?.launcher()
            val exeCandidates = listOfNotNull(launcher?.path, meta?.executePath?.takeIf { it.isNotEmpty() })
            // The launcher path is tried before executePath and the first that resolves on disk
            // wins; otherwise StoreExe.pick searches the folder, and if that is empty too the
            // placeholder game.exe is stored.
            val exe = exeCandidates.firstNotNullOfOrNull { EaPaths.relativeOnDisk(folder, EaPaths.relative(it)) }.orEmpty().ifEmpty {
                StoreExe.pick(folder, null, item.title)
            }.let {
                if (it.isEmpty()) {
                    log("no exe found; pick one in Steam settings › Added games")
                    "game.exe"
                } else {
                    log("exe=$it")
                    it
                }
            }

            // Library parameters come before launcher parameters; blank ones are dropped before
            // joining and splitting.
            val args = EaPaths.splitArgs(listOf(meta?.parameters.orEmpty(), launcher?.parameters.orEmpty()).filter { it.isNotBlank() }.joinToString(" "))

            // The install check, executePath and launcher path may each name a registry key.
            val builtRegistry = JSONArray()
            // Candidates that EaPaths.registered does not map to a key are skipped.
            for (candidate in listOfNotNull(meta?.installCheck, meta?.executePath, launcher?.path)) {
                val entry = EaPaths.registered(candidate) ?: continue
                builtRegistry.put(JSONArray().put(entry.key).put(entry.value))
            }
            // Dedup by (key, value), ignoring case.
            val seen = builtRegistry.let { arr ->
                val out = JSONArray()
                // distinctBy keeps the first occurrence of each lowercased key|value pair, so
                // HKLM\Foo with value C and hklm\foo with value c collapse into the first.
                val uniq = (0 until arr.length()).mapNotNull { arr.optJSONArray(it) }
                    .distinctBy { it.optString(0).lowercase() + "|" + it.optString(1).lowercase() }
                uniq.forEach { out.put(it) }
                out
            }

            // linkedMapOf keeps this order and filterValues drops empty entries, so absent extras
            // are left out; the touchup path turns \Support\setup.exe into Support/setup.exe.
            val m = linkedMapOf<String, String>(
                "contentId" to (meta?.contentId ?: (item.extra["contentId"] as String?).orEmpty()),
                "slug" to (meta?.slug ?: (item.extra["slug"] as String?).orEmpty()),
                "multiplayerId" to (meta?.multiplayerId.orEmpty()),
                "masterTitleId" to (meta?.masterTitleId.orEmpty()),
                "locale" to locale(app, meta?.locales.orEmpty()),
                "registry" to seen.toString(),
                "touchup" to xml?.touchupPath.orEmpty().replace('\\', '/').trimStart('/'),
                "touchupArgs" to xml?.touchupParameters.orEmpty(),
                "contentIds" to xml?.contentIds.orEmpty().joinToString(","),
                "displayName" to xml?.title(locale(app, meta?.locales.orEmpty())).orEmpty(),
            ).filterValues { it.isNotEmpty() }

            // installVersion prefers the version passed in and falls back to the one in
            // installerdata.xml.
            return StoreGameSidecar(
                store = Store.EA, id = item.id, title = item.title, exe = exe,
                args = args, installVersion = version.ifEmpty { xml?.version.orEmpty() }, installedAt = System.currentTimeMillis(),
                cover = cover, hero = item.imageUrl, extra = m, logo = item.logoUrl,
            )
        }
    }
}
