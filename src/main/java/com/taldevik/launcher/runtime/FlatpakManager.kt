package com.taldevik.launcher.runtime

import android.content.Context

/** The guest's Flatpak apps (the user installation under /root/.local/share/flatpak). */
object FlatpakManager {
    data class App(val id: String, val name: String)

    /** The installed apps, by the guest's `flatpak list`. */
    fun installedApps(context: Context): List<App> {
        val rows = mutableListOf<App>()
        val status = GuestCommand.run(
            context,
            listOf("/usr/bin/flatpak", "list", "--user", "--app", "--columns=application,name"),
            tag = "flatpak",
            onLine = { line ->
                val columns = line.split('\t')
                if (columns.size >= 2 && columns[0].contains('.')) rows += App(columns[0].trim(), columns[1].trim())
            },
        )
        if (status != 0) throw IllegalStateException("flatpak list exited $status")
        return rows
    }

    /** Installs the app [id] from Flathub; returns a failure message, or null. */
    fun install(context: Context, id: String, progress: (String, Int) -> Unit): String? =
        run(context, listOf("install", "--user", "-y", "--noninteractive", "flathub", id), progress)

    /** Removes the app [id]; returns a failure message, or null. */
    fun uninstall(context: Context, id: String, progress: (String, Int) -> Unit): String? =
        run(context, listOf("uninstall", "--user", "-y", "--noninteractive", id), progress)

    /** Removes runtimes and data nothing uses any more; returns a failure message, or null. */
    fun prune(context: Context, progress: (String, Int) -> Unit): String? =
        run(context, listOf("uninstall", "--user", "--unused", "-y", "--noninteractive"), progress)

    private fun run(context: Context, args: List<String>, progress: (String, Int) -> Unit): String? {
        var last = ""
        val status = GuestCommand.run(
            context,
            listOf("/usr/bin/flatpak") + args,
            tag = "flatpak",
            mergeStderr = true,
            onLine = { line ->
                if (line.isNotBlank()) {
                    last = line.trim()
                    val percent = Regex("(\\d{1,3})%").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: -1
                    progress(last, percent)
                }
            },
        )
        return if (status == 0) null else last.ifEmpty { "flatpak exited $status" }
    }
}
