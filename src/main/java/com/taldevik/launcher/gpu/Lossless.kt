package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Lossless Scaling's frame generation (LSFG) needs the user's own copy of `Lossless.dll`, which
 * comes with the Lossless Scaling app installed through Steam in the guest. [sync] copies it to
 * the app's files, where the compositor loads it.
 */
object Lossless {
    private const val DLL = "Lossless.dll"
    private const val STEAM_DIR = "steamapps/common/Lossless Scaling"

    /** [ready] when the DLL is in place. */
    data class State(val ready: Boolean, val path: String?) {
        companion object {
            val NONE = State(false, null)
        }
    }

    fun file(context: Context): File = File(context.filesDir, "lsfg/$DLL")

    fun state(context: Context): State =
        file(context).takeIf { it.isFile && it.length() > 0 }?.let { State(true, it.path) } ?: State.NONE

    /** Copies a newer DLL from any Steam library in the guest. */
    fun sync(context: Context) {
        val root = LinuxRuntime.rootDir(context)
        val homes = listOf("root/.local/share/Steam", "root/.steam/steam", "root/.steam/debian-installation")
        val source = homes.map { File(root, "$it/$STEAM_DIR/$DLL") }.firstOrNull { it.isFile } ?: return
        val target = file(context)
        if (target.isFile && target.length() == source.length() && target.lastModified() >= source.lastModified()) return
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        source.copyTo(part, overwrite = true)
        part.renameTo(target)
    }
}
