package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.util.zip.CRC32

/**
 * The Epic Games Launcher that runs in the guest: where [EpicClientInstaller] puts it,
 * which launcher and runtime versions are unpacked, and what the guest's
 * `taldevik-epic` reports while it runs.
 */
object EpicClient {
    const val NAME = "Epic Games Launcher"

    /** The launcher's shortcut id: the non-Steam shortcut id of its command and name. */
    val shortcutAppId: Long =
        CRC32().also { it.update("\"/usr/local/bin/taldevik-epic\"$NAME".toByteArray()) }.value or 0x80000000L

    /** The unpacked launcher and runtime versions; null where none is ready. */
    class Status(val version: String?, val runtimeVersion: String?) {
        val installed: Boolean get() = version != null && runtimeVersion != null
    }

    @Volatile
    private var cached: Status? = null

    /** The client root in the guest: `app/<version>` and `runtime/<version>`, each marked
     *  ready by the guest with `.taldevik-ready`. */
    fun stateDir(context: Context): File =
        File(LinuxRuntime.rootDir(context), "root/.local/share/taldevik-epic")

    /** Where the launcher and runtime archives are downloaded before they are unpacked. */
    fun downloadsDir(context: Context): File = File(stateDir(context), "downloads")

    /** The installed versions, read from the ready markers (newest ready one of each). */
    fun read(context: Context): Status {
        val root = stateDir(context)
        fun ready(kind: String): String? =
            File(root, kind).listFiles()
                ?.filter { File(it, ".taldevik-ready").isFile }
                ?.maxByOrNull { File(it, ".taldevik-ready").lastModified() }
                ?.name
        return Status(ready("app"), ready("runtime")).also { cached = it }
    }

    /** The last status read, reading it once when none was. */
    fun status(context: Context): Status = cached ?: read(context)

    /** Called once an install finished: re-reads the status. */
    fun installed(context: Context): Status = read(context)

    /** [file] as the guest sees it; null when the guest cannot reach it. */
    fun guestPath(context: Context, file: File): String? = AddedGames.guestPath(context, file)

    /** The launcher's icon for [version], as the guest unpacked it. */
    fun icon(context: Context, version: String?): File =
        File(stateDir(context), "app/${version.orEmpty()}/icon.png")

    /** The guest's run state folder, written by `taldevik-epic run`. */
    private fun runDir(context: Context): File = File(stateDir(context), "run")

    /** Whether a launcher window has the focus in the guest. */
    fun launcherFocused(context: Context): Boolean = File(runDir(context), "focused").isFile

    /** Whether the launcher has a game running. */
    fun playing(context: Context): Boolean = File(runDir(context), "playing").isFile
}
