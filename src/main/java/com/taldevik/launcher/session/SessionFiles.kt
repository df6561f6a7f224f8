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
