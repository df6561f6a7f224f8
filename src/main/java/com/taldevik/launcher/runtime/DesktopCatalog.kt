package com.taldevik.launcher.runtime

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Packages unpacked into the Linux runtime on top of the base image: the desktop (for "lxqt"
 * sessions) and the seed packages a catalog lists (e.g. Proton for Steam). Each installed package
 * leaves a marker under `var/lib/taldevik/packages/` holding its version; an install in progress
 * leaves `<id>.partial` holding its entry, so an interrupted one can be resumed.
 */
object DesktopCatalog {
    private const val TAG = "DesktopCatalog"
    private const val MARKERS = "var/lib/taldevik/packages"
    const val DESKTOP = "desktop-kde"
    const val PROTON = "proton-arm64"

    /** A package: [url] is a tar archive unpacked at [target] in the guest, pinned by [sha256] when given. */
    data class Entry(
        val id: String,
        val version: String,
        val url: String,
        val sha256: String,
        val size: Long,
        val target: String = "/",
    ) {
        internal fun toJson(): JSONObject = JSONObject().put("id", id).put("version", version).put("url", url)
            .put("sha256", sha256).put("size", size).put("target", target)

        companion object {
            internal fun from(json: JSONObject) = Entry(
                json.getString("id"), json.optString("version"), json.getString("url"),
                json.optString("sha256"), json.optLong("size"), json.optString("target", "/"),
            )
        }
    }

    /** Where the desktop package is fetched; a setting can point it elsewhere, as [LinuxRuntimeInstaller.catalogUrl]. */
    @Volatile internal var desktopUrl = "https://releases.example/download/desktop-kde-r3/desktop-kde.tar.zst"

    /** The desktop package this build installs. */
    fun desktopEntry(context: Context): Entry = Entry(DESKTOP, "r3", desktopUrl, "", 0L)

    private fun marker(root: File, id: String) = File(root, "$MARKERS/$id")
    private fun partial(root: File, id: String) = File(root, "$MARKERS/$id.partial")

    fun desktopInstalled(root: File): Boolean = marker(root, DESKTOP).isFile

    fun desktopInstalled(context: Context): Boolean = desktopInstalled(LinuxRuntime.rootDir(context))

    /** Whether Steam sessions still need the Proton seed package. */
    fun protonSeedNeeded(context: Context): Boolean = !marker(LinuxRuntime.rootDir(context), PROTON).isFile

    /** The installs that were cut off. */
    fun interrupted(context: Context): List<Entry> =
        File(LinuxRuntime.rootDir(context), MARKERS).listFiles { f -> f.name.endsWith(".partial") }.orEmpty()
            .mapNotNull { file -> runCatching { Entry.from(JSONObject(file.readText())) }.getOrNull() }

    /** Installs every interrupted package again; returns the first failure, or null. */
    fun resumeInterrupted(
        context: Context,
        cancellation: Downloader.Cancellation,
        progressListener: LinuxRuntimeInstaller.ProgressListener?,
    ): String? {
        for (entry in interrupted(context)) {
            install(context, entry, cancellation, progressListener)?.let { return it }
        }
        return null
    }

    /** Reads a catalog: a JSON array of entries. Null when it cannot be fetched or read. */
    fun fetch(url: String, cancel: Downloader.Cancellation?): List<Entry>? {
        val text = Downloader.downloadString(url, cancel) ?: return null
        return runCatching {
            val array = JSONArray(text)
            List(array.length()) { Entry.from(array.getJSONObject(it)) }
        }.onFailure { Log.w(TAG, "unreadable catalog $url: ${it.message}") }.getOrNull()
    }

    /** Downloads and unpacks [entry]; returns why it failed, or null when it is installed. */
    fun install(
        context: Context,
        entry: Entry,
        cancel: Downloader.Cancellation,
        listener: LinuxRuntimeInstaller.ProgressListener?,
    ): String? {
        val root = LinuxRuntime.rootDir(context)
        if (!LinuxRuntime.hasRootfs(context)) return "the Linux runtime is not installed"
        FileUtils.writeString(partial(root, entry.id), entry.toJson().toString())
        val archive = File(context.cacheDir, "${entry.id}-${entry.version}.pack")
        try {
            listener?.onProgress(LinuxRuntimeInstaller.Step.DOWNLOADING, entry.id, 0)
            val downloaded = Downloader.downloadFile(
                entry.url, archive, true, entry.sha256.takeIf { it.isNotEmpty() }, cancel,
            ) { fraction ->
                listener?.onProgress(LinuxRuntimeInstaller.Step.DOWNLOADING, entry.id, (fraction * 100).toInt().coerceIn(0, 100))
            }
            if (cancel.asBoolean) return "cancelled"
            if (!downloaded) return Downloader.lastFailure() ?: "download failed"
            val target = File(root, entry.target.removePrefix("/"))
            if (!LinuxRuntimeInstaller.extract(context, archive, target, listener)) {
                return LinuxRuntimeInstaller.installError() ?: "unpack failed"
            }
            FileUtils.writeString(marker(root, entry.id), entry.version)
            partial(root, entry.id).delete()
            archive.delete()
            return null
        } catch (e: Exception) {
            Log.e(TAG, "install ${entry.id}", e)
            return e.message ?: e.javaClass.simpleName
        }
    }
}
