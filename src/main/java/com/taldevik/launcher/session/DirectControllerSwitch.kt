package com.taldevik.launcher.session

import android.content.Context

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.runtime.LinuxRuntime

import java.io.File
import java.util.concurrent.Executors

/**
 * The live signal behind the Direct controller override switch.
 *
 * The session's `dev` folder holds a mode file whose value is `1` when the
 * direct controller path is on and `0` when it is off. A missing or
 * unreadable file means the state is unknown.
 */
object DirectControllerSwitch {
    const val FILE = "dd-directcontroller.mode"

    /**
     * One worker thread runs the writes in submission order, so the last set() call decides the
     * file's value.
     */
    private val queue = Executors.newSingleThreadExecutor { Thread(it, "dd-directcontroller") }

    fun file(context: Context): File = File(LinuxRuntime.sessionRoot(context), "dev/$FILE")

    /**
     * The live choice, or null when no usable signal exists.
     */
    fun state(context: Context): Boolean? = runCatching {
        // Any content other than a trimmed "1" or "0", or any read error, yields null.
        when (file(context).takeIf { it.isFile }?.readText()?.trim()) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }.getOrNull()

    /**
     * Writes the value to the live mode file *best-effort*, off the calling
     * thread, and stores it for the running game's scope when there is one.
     */
    fun set(context: Context, on: Boolean) {
        // Only the application context is handed to the queued task, which may run after the
        // caller returns.
        val app = context.applicationContext
        queue.execute {
            // This only overwrites an existing file and never creates one. Write failures are
            // ignored.
            runCatching { file(app).takeIf { it.isFile }?.writeText(if (on) "1\n" else "0\n") }
            // Without a valid scope there is no game row to store against.
            val scope = NoSteamLaunch.scopeOf(SessionState.program, SessionState.programArgs) {
                NoSteamLaunch.battleNetTitleScope(app, it)
            }
            if (!scope.isNullOrEmpty() && GameEnvironment.validScope(scope)) {
                runCatching { GameEnvironmentStore.setGameDirectController(app, scope, on) }
            }
        }
    }

    /** Removes any stale value so it cannot survive an ended session. */
    fun clear(context: Context) {
        // The delete result is ignored, so a file that is already missing is not an error.
        file(context).delete()
    }
}
