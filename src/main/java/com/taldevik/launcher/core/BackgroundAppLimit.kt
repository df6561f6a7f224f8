package com.taldevik.launcher.core

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors

/**
 * Caps how many apps may stay cached in the background while a session runs,
 * and puts the device's own limit back when the session ends.
 *
 * The limit is the `max_cached_processes` key in the `activity_manager`
 * namespace of `device_config`, written through TaldeVik's wireless-debugging
 * shell ([WirelessAdbFix]). This is best effort: when the shell call fails,
 * the failure is logged and the device keeps its own limit. Everything
 * shells out through ONE serialized worker, so apply and restore run in order.
 *
 * The device's own limit is saved once, before the first apply, and is not
 * overwritten by later applies while a limit is still standing.
 */
object BackgroundAppLimit {

    private const val TAG = "BackgroundAppLimit"

    /** The `device_config` key of the cached-app limit. */
    private const val KEY = "max_cached_processes"

    private const val STATE = "background-app-limit"
    private const val APPLIED = "applied"
    private const val PREVIOUS = "previous"

    /** The Settings choice that applies no limit. */
    const val OFF = -1
    /** The Settings choices. */
    val CHOICES = listOf(OFF, 4, 1, 0)

    /** One worker, one queue: the limit calls run one after another. */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "background-app-limit").apply { isDaemon = true }
    }

    /** The shell line that reads the current limit. */
    internal fun readCommand(): String = "device_config get activity_manager $KEY"

    /** The line that sets [limit], which must lie in 0..1024. */
    internal fun setCommand(limit: Int): String {
        // OFF (-1) fails this check, so callers must not pass it as a limit.
        require(limit in 0..1024)
        return "device_config put activity_manager $KEY $limit"
    }

    /** The line that puts a saved previous limit back; a null previous means the key was unset, so delete it and let the DeviceConfig default stand again. */
    internal fun restoreCommand(previous: String?): String {
        return if (previous == null) {
            "device_config delete activity_manager $KEY"
        } else {
            "device_config put activity_manager $KEY $previous"
        }
    }

    /** The trimmed output of `device_config get` when it is a number, otherwise null (no value set). */
    internal fun parse(output: String): String? = output.trim().takeIf { it.toIntOrNull() != null }

    private fun state(context: Context) =
        context.applicationContext.getSharedPreferences(STATE, Context.MODE_PRIVATE)

    /** True while a limit TaldeVik put in place is still standing. */
    fun applied(context: Context): Boolean =
        state(context).getBoolean(APPLIED, false)

    /**
     * Apply [limit] for the session. Best effort: when the shell call fails,
     * this logs why and the device keeps its own limit.
     */
    fun applyAsync(context: Context, limit: Int) {
        // The queued task holds only the application context, never the caller's own context.
        val app = context.applicationContext
        worker.execute {
            runCatching {
                // Only the first apply reads and saves the device's limit. A later apply while a
                // limit still stands keeps that saved value, rather than recording TaldeVik's own
                // earlier limit.
                if (!applied(app)) {
                    // Output that is not a number parses to null, which restore later turns into
                    // deleting the key.
                    val previous = parse(WirelessAdbFix.shell(app, readCommand()))
                    // Commit synchronously so the previous value is saved
                    // before the limit is changed.
                    val recorded = state(app).edit()
                        .putBoolean(APPLIED, true)
                        .putString(PREVIOUS, previous)
                        .commit()
                    // A failed commit throws inside runCatching, so the limit is not set and the
                    // failure is logged.
                    check(recorded) { "previous value not saved" }
                }
                // If this fails after the record was saved, APPLIED stays true, and restore still
                // puts the saved value back.
                WirelessAdbFix.shell(app, setCommand(limit))
            }.onSuccess { Log.i(TAG, "at most $limit cached app(s) while the session runs") }
                .onFailure { Log.w(TAG, "limit not set: ${it.message}") }
        }
    }

    /**
     * Put the limit saved before [applyAsync] back. Runs through the same
     * worker, so it is ordered after a still-pending apply.
     *
     * The saved record is cleared only on success, so a failed restore can be
     * tried again later.
     */
    fun restoreAsync(context: Context) {
        val app = context.applicationContext
        worker.execute {
            // With nothing recorded there is nothing to put back, so a second restore does
            // nothing.
            if (!applied(app)) return@execute
            val previous = state(app).getString(PREVIOUS, null)
            runCatching { WirelessAdbFix.shell(app, restoreCommand(previous)) }
                .onSuccess {
                    state(app).edit().putBoolean(APPLIED, false).remove(PREVIOUS).commit()
                    Log.i(TAG, "cached-app limit put back (${previous ?: "Android's own"})")
                }
                .onFailure { Log.w(TAG, "limit not put back yet: ${it.message}") }
        }
    }

}
