package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Files the app puts into the guest: helper programs staged into the runtime root before guest
 * commands run, stand-ins some games expect, and the folder of session logs.
 */
object SessionFiles {
    private const val TAG = "SessionFiles"

    /** The guest helpers bundled with the app, staged under the runtime root by [stage]. */
    private const val GUEST_ASSETS = "linuxfs"

    /** A `"key" { ... }` block of a VDF text file: where its key starts and where its block ends. */
    data class VdfBlock(val keyStart: Int, val end: Int)

    /** The folder holding one sub-folder per session. */
    fun logDirectory(context: Context): File = File(LinuxRuntime.logDir(context), "sessions")

    /** Copies the bundled guest helpers into [root], keeping files that are already current. */
    fun stage(context: Context, root: File) {
        copyAssets(context, GUEST_ASSETS, root)
    }

    /** Stages the Ubisoft Connect service the guest starts once an account is stored. */
    fun ensureUbisoftService(context: Context) {
        copyAssets(context, "$GUEST_ASSETS-ubisoft", LinuxRuntime.rootDir(context))
    }

    /** Stages the stand-in file the DiRT games look for, after a runtime install. */
    fun ensureDirtStandIn(context: Context) {
        copyAssets(context, "$GUEST_ASSETS-dirt", LinuxRuntime.rootDir(context))
    }

    /** Steam's folder of startup movie overrides, where a Steam session finds its boot movie. */
    fun startupMovieDir(context: Context): File =
        File(SessionPrefs.activeSteamRoot(context), "config/uioverrides/movies")

    /**
     * Puts the boot movie choice where the Steam session plays it from, before the session starts:
     * the chosen movie of the library (every one of them when shuffling) in Steam's override
     * folder, none when the movie is skipped or none is chosen. Movies Steam put there itself stay.
     */
    fun placeStartupMovie(context: Context) {
        val dir = startupMovieDir(context)
        val library = BootMovieLibrary.list(context).filter { it.source != "steam" }
        val wanted = when {
            SessionPrefs.skipBootMovie(context) -> emptyList()
            SessionPrefs.bootMovieShuffle(context) -> library
            else -> library.filter { it.id == BootMovie.choice(context) }
        }
        library.filter { it !in wanted }.forEach { File(dir, File(it.filePath).name).delete() }
        for (entry in wanted) {
            val source = File(entry.filePath)
            val target = File(dir, source.name)
            if (target.length() != source.length()) runCatching { source.copyTo(target, overwrite = true) }
                .onFailure { Log.w(TAG, "could not place the boot movie ${source.name}: $it") }
        }
        SessionPrefs.setBootMovieApplyNext(context, false)
    }

    private fun copyAssets(context: Context, path: String, target: File) {
        val assets = context.assets
        val names = runCatching { assets.list(path) }.getOrNull() ?: return
        if (names.isEmpty()) {
            // A file, not a folder.
            runCatching {
                val bytes = assets.open(path).use { it.readBytes() }
                if (target.isFile && target.length() == bytes.size.toLong() && target.readBytes().contentEquals(bytes)) return
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
                target.setExecutable(true, false)
            }.onFailure { Log.w(TAG, "could not stage $path: $it") }
            return
        }
        names.forEach { copyAssets(context, "$path/$it", File(target, it)) }
    }
}
