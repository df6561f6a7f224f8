package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File

/**
 * Watches the steamapps dirs for Windows games installed inside the session (a SteamCMD download or
 * desktop Steam in the X11 session) and queues each one through [AutoComponents] as soon as its
 * manifest turns installed.
 */
object SessionInstalls {
    private const val TAG = "SessionInstalls"
    private const val POLL_MS = 5000L

    /**
     * Each pattern takes the first match anywhere in the manifest text, and key names match in any
     * letter case.
     */
    private val APPID = Regex("\"appid\"\\s*\"(\\d+)\"", RegexOption.IGNORE_CASE)
    private val NAME = Regex("\"name\"\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val DIR = Regex("\"installdir\"\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val STATE = Regex("\"StateFlags\"\\s*\"(\\d+)\"", RegexOption.IGNORE_CASE)

    class Manifest(val appId: Int, val name: String, val installDir: String, val installed: Boolean,
                   val steamapps: File)

    /** Every steamapps/ directory an installed Windows game can land in: the active Steam root's
     *  steamapps for an x64 session (`SessionPrefs.activeSteamRoot`), the 32-bit Steam's own steamapps
     *  otherwise — plus, either way, the game card's steamapps when one is active. Filtered to ones that
     *  exist. */
    internal fun steamappsDirs(context: Context): List<File> {
        val dirs = if (SessionPrefs.activeSteamClientArch(context) == "x86_64") listOfNotNull(
            File(SessionPrefs.activeSteamRoot(context), "steamapps"),
            GameStorage.x64CardLibrary(context)?.let { File(it, "steamapps") },
        ) else listOfNotNull(
            File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/steamapps"),
            GameStorage.effective(context)?.let { File(it.path, "steamapps") },
        )
        return dirs.filter { it.isDirectory }
    }

    /**
     * Any failure yields null, so callers treat the file as "not a manifest". That covers an
     * unreadable file and an appid too large for Int, where toInt throws.
     */
    internal fun parse(file: File): Manifest? = try {
        val text = file.readText()
        val id = APPID.find(text) ?: return null
        Manifest(
            appId = id.groupValues[1].toInt(),
            name = NAME.find(text)?.groupValues?.get(1).orEmpty(),
            installDir = DIR.find(text)?.groupValues?.get(1).orEmpty(),
            installed = STATE.find(text)?.groupValues?.get(1)?.toIntOrNull() == 4, // StateFlags 4: fully installed
            steamapps = file.parentFile!!,
        )
    } catch (_: Throwable) { null }

    /** Turns an installed manifest into the SteamGame handed to `AutoComponents.queueInSession`; an
     *  empty name falls back to the appid. */
    internal fun gameOf(m: Manifest) = Library.SteamGame(
        appId = m.appId,
        name = m.name.ifEmpty { m.appId.toString() },
        iconHash = null,
        source = m.steamapps.parentFile?.path ?: "steam",
        gameFiles = File(m.steamapps, "common/" + m.installDir),
        platform = "steam",
    )

    /** The first poll records every manifest silently (a game installed *before* the session isn't
     *  "installed inside it"); after that a manifest is reported when a change turns it installed. */
    class Watch(private val dirs: () -> List<File>) {
        // Keyed by manifest path: the lastModified seen at the last parse, plus that parse's
        // result (null if it didn't parse).
        private val seen = HashMap<String, Pair<Long, Manifest?>>()
        private var first = true

        fun poll(): List<Manifest> {
            val fresh = mutableListOf<Manifest>()
            for (dir in dirs()) {
                val files = dir.listFiles {
                    f -> f.isFile && f.name.startsWith("appmanifest_") && f.name.endsWith(".acf")
                } ?: continue
                for (file in files) {
                    val prev = seen[file.path]
                    // An mtime equal to the recorded one skips the file without re-reading it.
                    if (prev != null && prev.first == file.lastModified()) continue // unchanged since last poll
                    val manifest = parse(file)
                    seen[file.path] = file.lastModified() to manifest
                    if (first) continue // baseline only: pre-existing game, not an install this session
                    // Reported only on the transition to installed. A manifest already installed
                    // at its previous parse, then touched again, is not reported twice. A previous
                    // null parse counts as not installed.
                    if (manifest != null && manifest.installed && prev?.second?.installed != true) {
                        fresh += manifest
                    }
                }
            }
            // Cleared only after every dir has been walked. A dir that first appears on a later
            // poll has no baseline, so its already-installed manifests are reported then.
            first = false
            return fresh
        }
    }

    /** Daemon thread: waits up to two minutes for the session to be running (`SessionState.running`),
     *  takes a baseline, then polls every [POLL_MS] while it runs. A failed run is logged, never fatal. */
    fun watch(context: Context) {
        val app = context.applicationContext
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            val tracker = Watch { steamappsDirs(app) }
            try {
                var waited = 0L // wait for the session to come up
                // At most 24 sleeps of 5 s. If the session never comes up, the baseline still runs
                // and the loop below exits at once.
                while (!SessionState.running && waited < 120_000L) { Thread.sleep(POLL_MS); waited += POLL_MS }
                tracker.poll() // baseline pass before events can land
                while (SessionState.running) {
                    for (m in tracker.poll()) {
                        Log.i(TAG, "wincomp: ${m.name} (${m.appId}) finished installing in the session")
                        AutoComponents.queueInSession(app, gameOf(m))
                    }
                    Thread.sleep(POLL_MS)
                }
            } catch (_: InterruptedException) {
            } catch (e: Exception) {
                Log.w(TAG, "install watch: ${e.message}")
            }
        }, "session-installs").apply { isDaemon = true }.start()
    }
}
