package com.taldevik.launcher.session

import java.io.File
import java.io.RandomAccessFile

/** Pure read-side model for the Steam download bar. */
object SteamDownloads {
    // ACF StateFlags bits: the download/update is still required, the app is
    // fully installed, or the update is paused.
    private const val UPDATE_REQUIRED = 0x2L
    private const val FULLY_INSTALLED = 0x4L
    private const val UPDATE_PAUSED = 0x200L
    private const val TAIL_BYTES = 256L * 1024

    /**
     * The live picture, recomputed from scratch from the app manifests (see
     * [SteamDownloadMonitor.manifests]) and the newest content log. A
     * non-null [client] restricts the log to that client's Steam home.
     */
    fun read(
        runtimeRoot: File,
        mounts: Map<String, File> = emptyMap(),
        client: String? = null,
    ): List<SteamDownload> {
        // Filled during the manifest pass so shader rows can reuse the manifest name. A shader app
        // with no manifest falls back to its appid.
        val names = mutableMapOf<String, String>()
        val installs = SteamDownloadMonitor.manifests(runtimeRoot, mounts).mapNotNull { manifest ->
            val text = runCatching { manifest.readText() }.getOrNull() ?: return@mapNotNull null
            val appId = SteamDownloadMonitor.value(text, "appid")
                ?: manifest.name.removePrefix("appmanifest_").removeSuffix(".acf")
            val name = SteamDownloadMonitor.value(text, "name") ?: appId
            names[appId] = name
            fromManifest(appId, name, text)
        }.let(::onePerApp)
        // A known client reads only its own Steam home's content log.
        val homes = when (client) {
            null -> SteamDownloadMonitor.STEAM_HOMES
            "x86_64" -> listOf(SteamDownloadMonitor.STEAM_HOMES[1])
            else -> listOf(SteamDownloadMonitor.STEAM_HOMES[0])
        }
        val logs = homes.map { File(runtimeRoot, "$it/logs/content_log.txt") }
            .filter { it.isFile }
        // The newest log wins when both homes have one. With no log there are no shader rows.
        val log = logs.maxByOrNull { it.lastModified() }
        val shaders = log?.let { runningShaderUpdates(it.tail()) }.orEmpty()
        // Shader rows are appended without merging with install rows, so one appid can show both a
        // download row and a shader row.
        return installs + shaders.map {
            SteamDownload(it, names[it] ?: it, done = 0, total = 0, shader = true)
        }
    }

    /**
     * Keeps one row per appid, preferring the reading with the most bytes
     * downloaded.
     */
    internal fun onePerApp(downloads: List<SteamDownload>): List<SteamDownload> =
        downloads.groupBy { it.appId }.values.map { readings -> readings.maxBy { it.done } }

    internal fun fromManifest(id: String, name: String, text: String): SteamDownload? {
        val flags = SteamDownloadMonitor.value(text, "StateFlags")?.toLongOrNull() ?: 0L
        // Only a StateFlags value of exactly FULLY_INSTALLED is skipped. A value combining it with
        // other bits, such as 6, still goes on to the checks below.
        if (flags == FULLY_INSTALLED) return null
        val done = SteamDownloadMonitor.value(text, "BytesDownloaded")?.toLongOrNull() ?: 0L
        val total = SteamDownloadMonitor.value(text, "BytesToDownload")?.toLongOrNull() ?: 0L
        // Bytes already at total = nothing to show.
        if (total > 0 && done >= total) return null
        // A missing StateFlags reads as 0, so a nonzero BytesToDownload alone is enough to show a
        // row.
        val updating = (flags and UPDATE_REQUIRED) != 0L || total > 0
        return if (updating)
            SteamDownload(id, name, done, total,
                paused = (flags and UPDATE_PAUSED) != 0L)
        else null
    }

    /**
     * Only the newest client session is consulted (everything from the last
     * "Client version:" marker on); a shader is shown only when its most
     * recent transition in that session is a running update.
     */
    internal fun runningShaderUpdates(lines: Sequence<String>): List<String> {
        val latest = mutableMapOf<String, Boolean>() // appid -> active?
        lines.forEach { line ->
            if (line.contains("Client version:")) latest.clear()
            val m = SteamDownloadMonitor.CONTENT_UPDATE.find(line) ?: return@forEach
            if (m.groupValues[2] != "Shader") return@forEach
            val action = m.groupValues[3]
            latest[m.groupValues[1]] =
                action.contains("Running Update") && !action.contains("Stopping")
        }
        return latest.filterValues { it }.keys.toList()
    }

    /** Last [TAIL_BYTES] bytes as lines; when the file is longer, the leading
     *  line may be partial, so it is dropped. */
    private fun File.tail(): Sequence<String> = runCatching {
        RandomAccessFile(this, "r").use { f ->
            val start = (f.length() - TAIL_BYTES).coerceAtLeast(0)
            f.seek(start)
            // Never more than TAIL_BYTES, so the Int conversion cannot overflow.
            val bytes = ByteArray((f.length() - start).toInt())
            f.readFully(bytes)
            // ISO_8859_1 maps each byte to one char, so a multibyte sequence cut at the seek point
            // cannot make decoding fail.
            String(bytes, Charsets.ISO_8859_1).lineSequence()
                .drop(if (start > 0) 1 else 0)
                .toList()
                .asSequence()
        }
    }.getOrDefault(emptySequence())
}
