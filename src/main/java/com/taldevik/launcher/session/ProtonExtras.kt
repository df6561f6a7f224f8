package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONArray
import java.io.File

/**
 * Extra Proton builds offered besides Valve's: the projects that publish them on GitHub, their
 * release assets, which are installed in the guest, version ordering, and the user's "no thanks".
 */
object ProtonExtras {
    /** A project publishing Proton builds: its releases, the asset names it ships, and the folder prefix of an installed build. */
    data class Tool(val id: String, val repo: String, val prefix: String, val assetPattern: Regex)

    /** One downloadable build. */
    data class Asset(
        val tag: String,
        val name: String,
        val url: String,
        val sha512: String?,
        val size: Long,
        val releaseName: String,
    )

    /** Releases as fetched; [complete] when every page arrived. */
    class ReleaseFetch(val releases: JSONArray, val complete: Boolean)

    val tools: List<Tool> = listOf(
        Tool("taldevik", "taldevik/proton", "proton-taldevik-", Regex("^proton-taldevik-.*\\.tar\\.(xz|zst|gz)$")),
        Tool("bionic", "taldevik/proton", "proton-bionic-", Regex("^proton-bionic-.*\\.tar\\.(xz|zst|gz)$")),
    )

    private const val PREFS = "protonExtras"
    private const val PAGES = 5

    /** The user turned the offer down. */
    fun declined(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("declined", false)

    /** Installed builds of [tool]: folder names in the compatibility tools folder. */
    fun installedAll(context: Context, tool: Tool): List<String> {
        val dir = File(LinuxRuntime.rootDir(context), "${SteamDownloadMonitor.STEAM_HOMES[0]}/compatibilitytools.d")
        return dir.listFiles { f -> f.isDirectory && f.name.startsWith(tool.prefix) }
            ?.map { it.name }?.sortedWith(::compareVersions).orEmpty()
    }

    /** All releases of [tool]'s project, page by page; null when the first page fails. */
    fun releasesForRemoval(tool: Tool): ReleaseFetch? {
        val all = JSONArray()
        for (page in 1..PAGES) {
            val text = runCatching {
                Downloader.downloadString("https://api.github.com/repos/${tool.repo}/releases?per_page=100&page=$page")
            }.getOrNull()
            if (text == null) return if (page == 1) null else ReleaseFetch(all, false)
            val batch = runCatching { JSONArray(text) }.getOrNull() ?: return ReleaseFetch(all, false)
            for (i in 0 until batch.length()) all.put(batch.get(i))
            if (batch.length() < 100) return ReleaseFetch(all, true)
        }
        return ReleaseFetch(all, false)
    }

    /** Whether [tag] no longer exists in [tool]'s project (a 404 for it). */
    fun releaseGone(tool: Tool, tag: String): Boolean = runCatching {
        val conn = java.net.URL("https://api.github.com/repos/${tool.repo}/releases/tags/$tag")
            .openConnection() as java.net.HttpURLConnection
        try {
            conn.requestMethod = "HEAD"
            conn.responseCode == 404
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(false)

    /** [tool]'s assets in [releases]; [skipDrafts] leaves out drafts. */
    fun assets(tool: Tool, releases: JSONArray, skipDrafts: Boolean): List<Asset> =
        (0 until releases.length()).mapNotNull { releases.optJSONObject(it) }
            .filter { !skipDrafts || !it.optBoolean("draft") }
            .flatMap { r ->
                val list = r.optJSONArray("assets") ?: JSONArray()
                val names = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                names.filter { tool.assetPattern.containsMatchIn(it.optString("name")) }.map { a ->
                    val name = a.optString("name")
                    val sha = names.firstOrNull { it.optString("name") == "$name.sha512sum" }
                        ?.optString("browser_download_url")
                    Asset(r.optString("tag_name"), name, a.optString("browser_download_url"), sha,
                        a.optLong("size"), r.optString("name"))
                }
            }

    /**
     * Orders version-bearing names: runs of digits compare as numbers, other characters as text,
     * so "dxvk-2.10" is newer than "dxvk-2.9".
     */
    fun compareVersions(a: String, b: String): Int {
        val x = PART.findAll(a).map { it.value }.toList()
        val y = PART.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            val p = x[i]
            val q = y[i]
            val c = if (p[0].isDigit() && q[0].isDigit()) {
                p.trimStart('0').length.compareTo(q.trimStart('0').length).takeIf { it != 0 }
                    ?: p.trimStart('0').compareTo(q.trimStart('0'))
            } else p.compareTo(q)
            if (c != 0) return c
        }
        return x.size.compareTo(y.size)
    }

    private val PART = Regex("\\d+|\\D+")

    /** A process running [command] in the guest, as root, with output and errors merged. */
    fun guestProcess(context: Context, command: List<String>): ProcessBuilder =
        ProcessBuilder(
            LinuxRuntime.command(context, LinuxRuntime.sessionRoot(context), null, LinuxRuntime.sharedStorage(context),
                null, command, true),
        ).redirectErrorStream(true)
}
