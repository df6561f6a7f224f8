package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * Downloads the Steam client in the background and reports its progress
 * through the onboarding STEAM step, folding the result into the onboarding
 * facts.
 *
 * Two legs of the maintenance script: the --cache download, then the install
 * when one is pending; each reports onto its own slice of the progress.
 */
object SteamClientPrefetch {
    /** Marker file present once the Steam client has been cached. */
    private const val CACHED = "root/.local/share/Steam/package/taldevik-cached"

    /**
     * Returned in place of an error message so the worker ends the step without a failure.
     */
    private const val CANCELLED = "cancelled"

    /**
     * Written by the starting caller and read by running() from any thread.
     */
    @Volatile
    private var thread: Thread? = null

    /** The running script, so cancel() can end it. */
    private val lock = Any()
    private var process: Process? = null
    /**
     * Guarded by lock together with process, so a cancel and a process registration cannot
     * interleave.
     */
    private var cancelled = false

    fun running(): Boolean = thread?.isAlive == true

    fun installPending(context: Context): Boolean =
        SteamDownloadMonitor.clientInstallPending(LinuxRuntime.rootDir(context))

    fun pending(context: Context): Boolean =
        installPending(context) || !File(LinuxRuntime.rootDir(context), CACHED).isFile

    /** Stop the download. Idempotent — killing the script lets the worker
     *  wind down on its own. */
    fun cancel() {
        // Under the lock, a script started concurrently is either destroyed here or sees the flag
        // in script().
        synchronized(lock) {
            cancelled = true
            process?.destroy()
        }
    }

    private fun isCancelled(): Boolean = synchronized(lock) { cancelled }

    /**
     * Start the download when the client isn't cached or installed yet.
     * Does nothing while a prefetch or a session is running, or before the
     * runtime is installed.
     */
    @Synchronized
    fun start(context: Context, label: (Int) -> String, failedLabel: String) {
        // The whole check runs under @Synchronized, so two concurrent calls cannot both launch a
        // worker.
        if (running() || SessionState.running ||
            !LinuxRuntime.isInstalled(context) || !pending(context)
        ) return
        // The worker keeps the application context rather than the caller's.
        val app = context.applicationContext
        // Reset so an earlier cancel does not abort this run.
        synchronized(lock) { cancelled = false }
        val t = Thread({
            Onboarding.report(Onboarding.Step.STEAM, label(-1), -1)
            // An exception becomes its message, or its class name when there is none.
            val error = runCatching { run(app, label) }.getOrElse { it.message ?: it.javaClass.simpleName }
            // Cleared so a later cancel() does not destroy a finished process.
            synchronized(lock) { process = null }
            // Success needs nothing left pending on disk, not just a clean exit.
            if (error == null && !pending(app)) {
                Onboarding.finish(Onboarding.Step.STEAM)
            } else if (SessionState.running || error == CANCELLED || isCancelled()) {
                // A cancel or a running session ends the step without a failure.
                Onboarding.finish(Onboarding.Step.STEAM)
            } else {
                Onboarding.fail(Onboarding.Step.STEAM, error ?: failedLabel)
            }
            // Read from disk after the outcome, so the fact holds even after a failure or cancel.
            val ready = !pending(app)
            Onboarding.facts.update { it.copy(steam = ready) }
            Onboarding.settle()
        }, "steam-client-prefetch")
        t.start()
        thread = t
    }

    private fun run(context: Context, label: (Int) -> String): String? {
        if (isCancelled()) return CANCELLED
        val root = LinuxRuntime.rootDir(context)
        LinuxRuntime.writeAccounts(context)
        SessionFiles.stage(context, root)
        // The cache leg owns 0–90 when an install leg follows, else 0–100;
        // the install leg takes 90–100.
        val installNeeded = installPending(context)
        // With an install pending, 50% of the download reports as 45.
        val cache = script(context, listOf("--cache"), label, 0, if (installNeeded) 90 else 100)
        if (cache == CANCELLED || !installNeeded) return cache
        return script(context, emptyList(), label, 90, 100)
    }

    /** One leg of the maintenance script, parsing its own "of MB" lines onto
     *  the given slice of the run's progress. */
    private fun script(
        context: Context,
        args: List<String>,
        label: (Int) -> String,
        from: Int,
        to: Int,
    ): String? {
        // env -i drops the inherited environment, so the script sees only these variables.
        val cmd = listOf(
            "/usr/bin/env", "-i", "HOME=/root", "USER=root",
            "PATH=/usr/local/bin:/usr/bin:/bin", "LANG=C.UTF-8",
            "XDG_DATA_HOME=/root/.local/share",
            "/usr/local/bin/taldevik-steam-install",
        ) + args
        // Checked before spawning so a cancel that already happened starts nothing.
        if (isCancelled()) return CANCELLED
        val proc = ProtonExtras.guestProcess(context, cmd).start()
        // Checked again under the lock: a cancel between the check above and start() would
        // otherwise miss this process.
        synchronized(lock) {
            if (cancelled) {
                proc.destroy()
                return CANCELLED
            }
            process = proc
        }
        proc.inputStream.bufferedReader().use { reader ->
            for (line in reader.lineSequence()) {
                Log.i(TAG, line)
                // With from 90 and to 100, a line at 50% reports 90 + 50 × 10 / 100 = 95.
                parse(line)?.let { (percent, mb) ->
                    Onboarding.report(
                        Onboarding.Step.STEAM,
                        label(mb),
                        from + percent * (to - from) / 100,
                    )
                }
            }
        }
        // A zero exit gives null; any other code becomes the error message.
        return proc.waitFor().takeIf { it != 0 }?.let { "taldevik-steam-install exited $it" }
    }

    private const val TAG = "SteamClientPrefetch"
    private val DOWNLOADING =
        Regex("""downloading Steam: .*, (\d+) of (\d+) MB""")

    /**
     * Progress out of one maintenance-script line: the percentage (0–100)
     * and the total in MB. A line without a positive total gives null
     * instead of dividing by zero.
     */
    internal fun parse(line: String): Pair<Int, Int>? {
        val match = DOWNLOADING.find(line) ?: return null
        // Long keeps done × 100 from overflowing; for example, 150 of 600 MB gives 25.
        val done = match.groupValues[1].toLongOrNull() ?: return null
        val total = match.groupValues[2].toLongOrNull()?.takeIf { it > 0 } ?: return null
        // Clamped so a done count above the total still reads as 100.
        return ((done * 100 / total).toInt().coerceIn(0, 100) to total.toInt())
    }
}
