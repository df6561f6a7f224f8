package com.taldevik.launcher.session

import java.io.File

/**
 * Tells whether Steam in the guest is downloading, so the session may keep running in the
 * background: a game download or shader update in progress, or network traffic still flowing.
 */
class SteamDownloadMonitor {
    private var lastRx = -1L

    /**
     * One poll; [rxBytes] is the app's received-bytes counter. Busy when a download is running
     * (not paused) or more than [BUSY_RX_BYTES] arrived since the previous poll.
     */
    fun poll(
        root: File,
        rxBytes: Long,
        clientArch: String?,
        libraryMounts: Map<String, File>,
    ): Boolean {
        val downloads = SteamDownloads.read(root, libraryMounts, clientArch)
        val running = downloads.any { !it.paused }
        val rx = if (lastRx >= 0 && rxBytes >= lastRx) rxBytes - lastRx else 0L
        lastRx = rxBytes
        return running || rx > BUSY_RX_BYTES
    }

    companion object {
        private const val BUSY_RX_BYTES = 256L * 1024

        /** The Steam homes in the runtime: the arm64 client's, then the x86_64 client's. */
        val STEAM_HOMES = listOf("root/.local/share/Steam", "root/.taldevik-x64/.local/share/Steam")

        /** A content-log update line: app id, what is updated, and the action. */
        val CONTENT_UPDATE = Regex("""AppID (\d+) (\w+) update ?: ?(.*)""")

        private val VALUE = Regex("\"([^\"]+)\"\\s+\"([^\"]*)\"")

        /** The `appmanifest_*.acf` files of every Steam library: both homes and the mounted ones. */
        fun manifests(root: File, mounts: Map<String, File>): List<File> {
            val libraries = STEAM_HOMES.map { File(root, "$it/steamapps") } +
                mounts.values.map { File(it, "steamapps") }
            return libraries.distinct().flatMap { dir ->
                dir.listFiles { f -> f.name.startsWith("appmanifest_") && f.name.endsWith(".acf") }
                    ?.toList().orEmpty()
            }
        }

        /** The first value of [key] in VDF [text]; keys match case-insensitively. */
        fun value(text: String, key: String): String? =
            VALUE.findAll(text).firstOrNull { it.groupValues[1].equals(key, ignoreCase = true) }
                ?.groupValues?.get(2)

        /** Steam's bootstrapper has a client package staged that it has not finished installing. */
        fun clientInstallPending(root: File): Boolean = STEAM_HOMES.any { home ->
            val dir = File(root, home)
            val staged = File(dir, "package").listFiles { f -> f.name.endsWith(".zip.vz") || f.name.endsWith(".installed") }
            !staged.isNullOrEmpty() && staged.none { it.name.endsWith(".installed") }
        }
    }
}
