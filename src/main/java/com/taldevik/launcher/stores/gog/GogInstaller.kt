package com.taldevik.launcher.stores.gog

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.itch.ItchStaging
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Installs a GOG game from its offline Windows installer: the installer's parts are downloaded
 * (resuming what is already there), then unpacked into the game folder with innoextract in the
 * guest.
 */
class GogInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    private val cancelled = AtomicBoolean(false)

    private fun scratch(): File = StoreInstallRoot.scratchDir(app, Store.GOG, item.id)

    override fun run(handle: DownloadQueue.JobHandle): String? {
        val token = GogAuth.token(app) ?: error("Sign in to GOG again.")
        val prior = StoreGameSidecar.read(folder)
        StoreInstalls.begin(folder, Store.GOG, item.id, item.title, item.tallImageUrl ?: item.imageUrl, item.imageUrl)

        handle.stage(DownloadStage.MANIFEST)
        val product = GogApi.get("${GogApi.API}/products/${item.id}?expand=downloads", token)
            ?: error("GOG could not list the game's installers.")
        // A patch (GogMaintenance's PATCH) runs the chosen patch installer; otherwise the newest full installer.
        val patchId = item.extra["patchId"]
        val windows = GogOfflineDownload.listFrom(product, if (patchId != null) "patches" else "installers")
            .filter { it.os == "windows" && (patchId == null || it.id == patchId) }
        if (windows.isEmpty()) error(if (patchId != null) "GOG no longer offers the chosen patch." else "GOG offers no Windows installer for ${item.title}.")
        val wanted = StoreLanguage.localeFor(item.extra["installLanguage"], app).language
        val installer = windows.firstOrNull { Locale.forLanguageTag(it.language).language == wanted }
            ?: windows.firstOrNull { it.language == "en" } ?: windows.first()
        handle.log("gog: installing ${installer.name} ${installer.version} (${installer.language})")
        if (cancelled.get()) return null

        val scratch = scratch().apply { mkdirs() }
        val total = installer.files.sumOf { it.size }.coerceAtLeast(installer.size)
        handle.stage(DownloadStage.DOWNLOAD)
        val parts = ArrayList<File>()
        var before = 0L
        for (part in installer.files) {
            val file = fetch(part, token, scratch, before, total, handle) ?: return null
            parts += file
            before += part.size
        }
        if (cancelled.get()) return null

        handle.stage(DownloadStage.INSTALL, "Unpacking the installer…")
        val setup = parts.firstOrNull { it.name.endsWith(".exe", true) } ?: error("The GOG installer has no setup program.")
        folder.mkdirs()
        // The scratch folder is in the cache, which the guest sees as /tmp.
        val cache = app.cacheDir.absolutePath + "/"
        val code = GogInnoextract.extract(
            app,
            if (setup.absolutePath.startsWith(cache)) "/tmp/" + setup.absolutePath.removePrefix(cache) else StoreInstallRoot.guestPathForXodus(app, setup),
            StoreInstallRoot.guestPathForXodus(app, folder),
            "gog-innoextract",
            cancelled,
        ) { line -> handle.log("gog: $line") }
        if (cancelled.get()) return null
        if (code != 0) error("Unpacking the GOG installer failed (exit $code).")
        // innoextract writes the game's own files under app/.
        File(folder, "app").takeIf { it.isDirectory }?.let { app -> ItchStaging.merge(app, folder); app.delete() }
        StoreInstalls.deleteTree(File(folder, "tmp"))

        handle.stage(DownloadStage.INSTALL, "Registering…")
        val task = playTask(folder, item.id)
        val exe = StoreExe.pick(folder, task?.optString("path"), item.title)
        if (exe.isEmpty()) error("No program to start was found in ${folder.name}.")
        val args = task?.optString("arguments").orEmpty().split(' ').filter { it.isNotBlank() }
        StoreInstalls.complete(
            app, folder,
            StoreGameSidecar(
                store = Store.GOG, id = item.id, title = item.title, exe = exe,
                args = prior?.args?.ifEmpty { null } ?: args, env = prior?.env.orEmpty(),
                installVersion = installer.version, installedAt = System.currentTimeMillis(),
                cover = item.tallImageUrl ?: item.imageUrl, hero = item.imageUrl, logo = item.logoUrl,
                extra = item.extra + mapOf("installer" to installer.id, "language" to installer.language),
                achievements = true,
            ),
        ) { d, t -> handle.stageProgress(d, t) }
        StoreInstalls.deleteTree(scratch)
        return folder.path
    }

    /** The installer's primary play task from goggame-<id>.info, or null. */
    private fun playTask(folder: File, id: String): JSONObject? {
        val info = File(folder, "goggame-$id.info").takeIf { it.isFile }
            ?: folder.listFiles { f -> f.name.startsWith("goggame-") && f.name.endsWith(".info") }?.firstOrNull()
            ?: return null
        val tasks = runCatching { JSONObject(info.readText()).optJSONArray("playTasks") }.getOrNull() ?: return null
        val all = (0 until tasks.length()).mapNotNull { tasks.optJSONObject(it) }
            .filter { it.optString("type") == "FileTask" }
        return all.firstOrNull { it.optBoolean("isPrimary") } ?: all.firstOrNull()
    }

    /** Downloads one installer part into [dir], resuming a partial copy; null when cancelled. */
    private fun fetch(
        part: GogOfflineDownload.File, token: String, dir: File,
        before: Long, total: Long, handle: DownloadQueue.JobHandle,
    ): File? {
        val link = GogApi.get(if (part.downlink.startsWith("http")) part.downlink else "${GogApi.API}${part.downlink}", token)
            ?.optString("downlink")?.ifEmpty { null } ?: error("GOG gave no download address.")
        val name = URL(link).path.substringAfterLast('/').ifBlank { "part-${part.id}" }
        val target = File(dir, name)
        if (part.size > 0 && target.length() == part.size) {
            handle.progress(before + part.size, total)
            return target
        }
        val have = target.length()
        val conn = URL(StoreHosts.url(link)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 30_000
            conn.readTimeout = 60_000
            if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
            val code = conn.responseCode
            if (code !in 200..299) error("The GOG download failed (HTTP $code).")
            val resumed = code == HttpURLConnection.HTTP_PARTIAL && have > 0
            var done = if (resumed) have else 0L
            conn.inputStream.use { input ->
                FileOutputStream(target, resumed).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        if (cancelled.get()) return null
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        done += read
                        handle.progress(before + done, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        return target
    }

    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) StoreInstalls.discard(app, folder, listOf(scratch()))
    }
}
