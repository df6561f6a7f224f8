package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Windows runtime components (Visual C++ runtimes, .NET, DirectX parts …) installed into the
 * games' Wine prefix: a catalog fetched from the component index, the downloaded installers kept
 * under `files/wincomponents`, what is installed, and each game's picks.
 */
object WinComponents {
    private const val INDEX_URL = "https://raw.githubusercontent.com/taldevik/wincomponents/main/index.json"
    private const val PREFS = "wincomponents"

    /** Whether a component can be installed here. */
    enum class Support { READY, NEEDS_INSTALLER, UNSUPPORTED }

    enum class Phase { DOWNLOADING, INSTALLING, DONE, FAILED }

    /** An install in progress; [fraction] is 0..1, or -1 when unknown. */
    data class Progress(val id: String, val phase: Phase, val fraction: Float = -1f)

    /** Why a component was picked automatically: the finding's origin and its details. */
    data class AutoReason(val origin: String, val args: List<String>)

    /** A game's picks: chosen by hand and chosen automatically (with their reasons). */
    data class Selection(
        val picked: Set<String> = emptySet(),
        val auto: Map<String, AutoReason> = emptyMap(),
    )

    data class Component(
        val id: String,
        val name: String,
        val description: String,
        val revision: Int,
        val size: Long,
        val url: String,
        val sha256: String?,
        val requires: List<String>,
        val support: Support,
    )

    private fun dir(context: Context) = File(context.filesDir, "wincomponents").apply { mkdirs() }
    private fun installedFile(context: Context) = File(LinuxRuntime.rootDir(context), "etc/taldevik/wincomponents.json")

    /** The catalog, from the index when reachable, else the cached copy. */
    fun fetch(context: Context): List<Component> {
        val cache = File(dir(context), "index.json")
        runCatching {
            val text = Downloader.downloadString(INDEX_URL)
            if (!text.isNullOrBlank()) cache.writeText(text)
        }
        val array = runCatching { JSONArray(cache.readText()) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            Component(
                o.getString("id"), o.optString("name", o.getString("id")), o.optString("description"),
                o.optInt("revision"), o.optLong("size"), o.optString("url"),
                o.optString("sha256").ifBlank { null },
                o.optJSONArray("requires")?.let { r -> (0 until r.length()).map { r.getString(it) } }.orEmpty(),
                runCatching { Support.valueOf(o.optString("support", "READY")) }.getOrDefault(Support.READY),
            )
        }
    }

    private fun installedJson(context: Context): JSONObject =
        runCatching { JSONObject(installedFile(context).readText()) }.getOrDefault(JSONObject())

    /** Ids of the installed components. */
    fun installedIds(context: Context): List<String> = installedJson(context).keys().asSequence().toList()

    /** The installed revision of [id], or null when it is not installed. */
    fun installed(context: Context, id: String): Int? =
        installedJson(context).takeIf { it.has(id) }?.optInt(id)

    /** Ids whose installer has been downloaded. */
    fun downloadedIds(context: Context): List<String> =
        dir(context).listFiles { f -> f.isDirectory }?.map { it.name }.orEmpty()

    /** The game's picks. */
    fun picks(context: Context, game: String): Selection {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("picks.$game", null)
            ?: return Selection()
        return runCatching {
            val o = JSONObject(raw)
            val picked = o.optJSONArray("picked")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            val auto = o.optJSONObject("auto")?.let { a ->
                a.keys().asSequence().associateWith { id ->
                    val r = a.getJSONObject(id)
                    AutoReason(r.optString("origin"), r.optJSONArray("args")?.let { x ->
                        (0 until x.length()).map { x.getString(it) }
                    }.orEmpty())
                }
            }.orEmpty()
            Selection(picked.toSet(), auto)
        }.getOrDefault(Selection())
    }

    /**
     * Installs [c] and what it requires from [catalog]; [onProgress] hears each step. Returns
     * null on success, else what went wrong.
     */
    fun install(
        context: Context,
        c: Component,
        catalog: Map<String, Component>,
        onProgress: (Progress) -> Unit,
    ): String? {
        for (req in c.requires) {
            if (installed(context, req) != null) continue
            val dep = catalog[req] ?: return "missing $req"
            install(context, dep, catalog, onProgress)?.let { return it }
        }
        if (c.support == Support.UNSUPPORTED) return "${c.name} is not supported"
        val folder = File(dir(context), c.id).apply { mkdirs() }
        val installer = File(File(folder, "r${c.revision}").apply { mkdirs() }, c.url.substringAfterLast('/').ifBlank { "${c.id}.exe" })
        if (!installer.isFile) {
            onProgress(Progress(c.id, Phase.DOWNLOADING, 0f))
            val ok = runCatching {
                Downloader.downloadFile(c.url, installer, true, c.sha256) { f -> onProgress(Progress(c.id, Phase.DOWNLOADING, f)) }
            }.getOrDefault(false)
            if (!ok) {
                onProgress(Progress(c.id, Phase.FAILED))
                return "could not download ${c.name}"
            }
        }
        onProgress(Progress(c.id, Phase.INSTALLING))
        val sessionRoot = LinuxRuntime.sessionRoot(context)
        val cmd = LinuxRuntime.command(
            context, sessionRoot, null, null,
            listOf("/usr/local/bin/taldevik-wincomponent", c.id, "/tmp/wincomponents/${c.id}/${installer.name}"),
        )
        val staged = File(context.cacheDir, "wincomponents/${c.id}").apply { mkdirs() }
        installer.copyTo(File(staged, installer.name), overwrite = true)
        val rc = runCatching {
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            p.inputStream.bufferedReader().readText()
            p.waitFor()
        }.getOrDefault(-1)
        staged.deleteRecursively()
        if (rc != 0) {
            onProgress(Progress(c.id, Phase.FAILED))
            return "${c.name}: installer exited with $rc"
        }
        val json = installedJson(context).put(c.id, c.revision)
        installedFile(context).apply { parentFile?.mkdirs() }.writeText(json.toString())
        onProgress(Progress(c.id, Phase.DONE, 1f))
        return null
    }
}
