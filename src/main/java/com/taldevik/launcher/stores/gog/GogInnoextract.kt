/*
 * Builds the innoextract command line for a GOG setup and runs it through GuestCommand.run,
 * passing the log name, cancel flag and line callback through unchanged and returning its exit
 * code as given.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context

import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.stores.StoreInstallRoot

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs innoextract through the guest runtime with the store install binds mounted.
 */
object GogInnoextract {
    private const val PROGRAM = "/usr/local/bin/taldevik-innoextract"

    @JvmStatic
    fun extract(
        context: Context,
        setup: String,
        target: String,
        logName: String,
        cancelled: AtomicBoolean,
        onLine: (String) -> Unit,
    ): Int = GuestCommand.run(
        context,
        argv(setup, target),
        logName = logName,
        mounts = StoreInstallRoot.guestBinds(context),
        cancelled = cancelled,
        onLine = onLine,
    )

    /**
     * The setup path comes last, after the -d target; argv("/s/setup.exe", "/g") gives [PROGRAM,
     * --gog, --silent, -d, /g, /s/setup.exe].
     */
    internal fun argv(setup: String, target: String) =
        listOf(PROGRAM, "--gog", "--silent", "-d", target, setup)
}
