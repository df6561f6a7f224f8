package com.taldevik.launcher.session

import java.io.File

/** Libraries off internal storage: where the guest sees the gaming slot, and where their data lives. */
object SecondaryLibrary {
    /** The guest paths the gaming slot is mounted at, so a game resolves whichever one its library records. */
    val CARD_GUESTS = listOf("/mnt/sdcard", "/media/sdcard", "/run/media/sdcard")

    /**
     * Where a library's game data is written: the library itself, or, when the drive only lets the
     * app write to its own folder, the app's folder on that drive holding the library's name.
     */
    fun contentPath(library: File): File {
        if (library.canWrite()) return library
        val volume = volumeRoot(library) ?: return library
        val own = File(volume, "Android/data")
            .listFiles { f -> f.name.startsWith("com.taldevik.launcher") }?.firstOrNull()
            ?: return library
        return File(own, "files/libraries/${library.name}").takeIf { it.isDirectory } ?: library
    }

    /** The app-private folder that holds the data of the external library at [root]. */
    fun privateRoot(filesDir: File, root: File): File =
        File(filesDir, "libraries/" + root.absolutePath.trim('/').replace('/', '_'))

    private fun volumeRoot(dir: File): File? {
        val parts = dir.absolutePath.split('/').filter { it.isNotEmpty() }
        return when {
            parts.size >= 2 && parts[0] == "storage" -> File("/storage/${parts[1]}")
            parts.size >= 3 && parts[0] == "mnt" && parts[1] == "media_rw" -> File("/mnt/media_rw/${parts[2]}")
            else -> null
        }
    }
}
