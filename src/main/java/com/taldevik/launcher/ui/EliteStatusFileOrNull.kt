/*
 * Locates the Elite status file from the runtime root directory and the Steam library mounts, and
 * turns any exception into null.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStatusFiles
import com.taldevik.launcher.session.SessionState
import java.io.File

/** Null when the status file cannot be located. */
internal fun eliteStatusFileOrNull(context: Context): File? =
    runCatching {
        // The mounts are read from SessionState on each call.
        GameStatusFiles.eliteStatusFile(
            LinuxRuntime.rootDir(context),
            SessionState.steamLibraryMounts,
        )
    }.getOrNull()
