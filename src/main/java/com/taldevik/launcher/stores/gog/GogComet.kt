/*
 * Runs one achievement-engine process for GOG games inside the Linux guest and ties it to a launch
 * generation, which is the session id captured by begin and cleared by end. prepare checks the
 * session, the game and the credentials, publishes the client allow-list and stages the engine
 * files. It then starts the process, writes the credentials to its stdin and waits up to five
 * seconds for a ready line. A reader thread turns the engine's marker lines into status reports,
 * unlock notifications and achievement refreshes. Process state is changed under one lock, and the
 * reader acts only while the process it reads is still the current one.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.NativeGuest
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.AchievementNotifications
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the Comet achievements engine for GOG games inside the Linux guest. Credentials are
 * handed to the engine over stdin, never over argv.
 */
object GogComet {
    private const val TAG = "GogComet"
    private const val DIR = "/usr/local/lib/taldevik-comet"
    private const val BIN = "$DIR/comet"
    private val lock = Any()
    /**
     * Volatile because the reader thread compares it with its own process without taking the lock;
     * null means no engine is running.
     */
    @Volatile private var process: Process? = null
    /**
     * Set from the engine's ready line; -1 until then, and only values above 1 are kept.
     */
    private var pid = -1
    /**
     * Start time of pid captured at ready; signals and reuse act on pid only while /proc still
     * reports this value, so a recycled pid is left alone.
     */
    private var started: String? = null
    private var account = ""
    private var session: String? = null
    /**
     * Replaced whole by publishPolicy and read by the reader thread to map an unlock's client id
     * to its game.
     */
    @Volatile private var gamesByClient: Map<String, StoreGameSidecar> = emptyMap()
    /** True between [begin] and [end] of the current launch generation. */
    private var accepting = false
    /**
     * Session id captured by begin; prepare and end compare against it.
     */
    private var generation: String? = null
    var status by mutableStateOf("off")
        private set

    /**
     * Defaults to on when the preference was never written.
     */
    fun enabled(context: Context) = GogPrefs.get(context).getBoolean("achievements", true)

    fun setEnabled(context: Context, on: Boolean) {
        GogPrefs.get(context).edit().putBoolean("achievements", on).apply()
        // Turning achievements off only stores the flag; it does not stop a running engine.
        if (on) AddonPack.COMET.ensure(context)
    }

    /**
     * Copies the addon files into the guest root under DIR unless the guest copy carries the same
     * version text. Returns false when the addon is not installed yet, after requesting it.
     */
    private fun stage(context: Context): Boolean {
        // ensure is called only for its effect; its result is discarded and false is returned.
        if (!AddonPack.COMET.installed(context)) return AddonPack.COMET.ensure(context).let { false }
        val source = AddonPack.COMET.dir(context)
        val target = File(LinuxRuntime.rootDir(context), DIR.removePrefix("/"))
        val bundled = File(source, "version").readText()
        // A missing or unreadable guest version file reads as null, which never matches, so the
        // files are copied.
        if (runCatching { File(target, "version").readText() }.getOrNull() == bundled) return true
        target.mkdirs()
        // The version file is written only after every file is copied, so an interrupted copy is
        // redone on the next call.
        source.listFiles().orEmpty().filter { it.isFile && it.name !in setOf("version", ".complete") }.forEach { file ->
            val temporary = File(target, "${file.name}.staged")
            file.inputStream().use { input -> temporary.outputStream().use { input.copyTo(it) } }
            // Executable for every user, not just the owner.
            temporary.setExecutable(true, false)
            check(temporary.renameTo(File(target, file.name)))
        }
        File(target, "version").writeText(bundled)
        return true
    }

    /**
     * Called both under the lock and from the reader thread; the status field is only written
     * through StoresState.post.
     */
    private fun report(value: String) {
        StoresState.post { status = value }
        Log.i(TAG, value)
        SessionEvents.record("gog.achievements", mapOf("status" to value))
    }

    /** Stops any running engine and opens a new launch generation for the current session. */
    fun begin(): Boolean = synchronized(lock) {
        // The engine from an earlier launch is stopped before the new generation opens, so its
        // output cannot reach the new session.
        stopLocked()
        accepting = true
        generation = SessionState.sessionId
        AchievementNotifications.begin(generation)
    }

    /** Stops the engine and applies [change] while holding the service lock. */
    fun replaceAccount(change: () -> Unit) = synchronized(lock) {
        stopLocked()
        AchievementNotifications.begin(generation)
        change()
    }

    fun stop() = synchronized(lock) { stopLocked() }

    /** Ends the launch generation only when [expected] is still the current one. */
    fun end(expected: String?) = synchronized(lock) {
        // An end for an older generation does nothing, so a late call cannot close a newer launch.
        if (generation != expected) return@synchronized
        accepting = false
        stopLocked()
        AchievementNotifications.end(expected)
        generation = null
    }

    /**
     * Builds the client-id-to-game map for installed GOG games that have achievements, and writes
     * the ids as a JSON array. When achievements are disabled, the map is empty and the file holds
     * an empty array.
     */
    private fun publishPolicy(context: Context): File {
        val root = File(context.filesDir, "gog-achievements")
        root.mkdirs()
        gamesByClient = if (!enabled(context)) emptyMap() else StoreInstallRoot.gameFolders(context).mapNotNull { folder ->
            val game = StoreGameSidecar.read(folder)?.takeIf { it.store == Store.GOG && it.achievements } ?: return@mapNotNull null
            // The stored client_id_<id> preference wins over clientId in goggame-<id>.info. Only
            // all-digit ids are kept: "2071" is used, while "" or "abc" drops the game.
            val metadataId = GogPrefs.get(context).getString("client_id_${game.id}", null)
                ?: runCatching { org.json.JSONObject(File(folder, "goggame-${game.id}.info").readText()).optString("clientId") }.getOrNull()
            metadataId?.takeIf { it.matches(Regex("[0-9]+")) }?.let { it to game }
        }.toMap()
        // The allow-list is replaced atomically through a temporary file.
        val policy = File(root, "clients.json")
        val temporary = File(root, "clients.json.tmp")
        temporary.writeText(org.json.JSONArray(gamesByClient.keys.toList()).toString())
        check(temporary.renameTo(policy))
        return policy
    }

    /**
     * Returns a JSON reply with ok, ready and reason. Every failing step returns at once with its
     * own reason, in the order written.
     */
    fun prepare(context: Context, id: String): JSONObject = synchronized(lock) {
        // All three must hold: a generation is open, a session is running, and the generation is
        // the current session.
        if (!accepting || !SessionState.running || generation != SessionState.sessionId) {
            return reply(false, "no-session")
        }
        // The sidecar is read once to find the folder and again, with the same checks, to obtain
        // the value.
        val sidecar = StoreInstallRoot.gameFolders(context).firstOrNull { folder ->
            StoreGameSidecar.read(folder)?.let { it.store == Store.GOG && it.id == id } == true
        }?.let { StoreGameSidecar.read(it) }?.takeIf { it.store == Store.GOG && it.id == id }
            ?: return reply(false, "no-game")
        // Published before the enabled check, so turning achievements off also empties the
        // allow-list and the map.
        val policy = publishPolicy(context)
        if (!enabled(context) || !sidecar.achievements) return reply(false, "off")
        // When no credentials come back, a stored refresh token or an account marked unavailable
        // gives credentials-unavailable; otherwise sign-in-needed.
        val credentials = GogAuth.cometCredentials(context)
            ?: return reply(
                false,
                when {
                    StoreAccounts.isUnavailable(Store.GOG) -> "credentials-unavailable"
                    StoreAccounts.read(context, Store.GOG)?.optString("refresh_token")?.isNotEmpty() == true -> "credentials-unavailable"
                    else -> "sign-in-needed"
                },
            )
        // The session is checked again after the credentials were obtained.
        if (!SessionState.running || generation != SessionState.sessionId) return reply(false, "no-session")
        val accountId = credentials.getString("user_id")
        // An engine is reused only if it is alive, was started for the same account and session,
        // and pid still has its recorded start time. This reply is built directly, so no status is
        // reported.
        process?.takeIf { it.isAlive && account == accountId && session == SessionState.sessionId && identity(pid) == started }?.let {
            return JSONObject().put("ok", true).put("ready", true).put("reason", "ready")
        }
        // Staging that throws, returns false, or leaves no binary in the guest gives
        // not-installed.
        stopLocked()
        runCatching { stage(context) }
            .onFailure { Log.w(TAG, "staging failed", it) }
            .getOrNull()
            ?.takeIf { it && File(LinuxRuntime.rootDir(context), BIN.removePrefix("/")).isFile }
            ?: return reply(false, "not-installed")
        val work = File(context.filesDir, "gog-achievements").apply { mkdirs() }
        // Released by the ready line or when the output ends, so an engine that exits early does
        // not hold prepare for the full five seconds.
        val ready = CountDownLatch(1)
        // Command run inside the guest, with the work folder (data, config, allow-list) bound at its
        // own path; the credentials follow on stdin.
        val toolCommand = listOf(
            "/usr/bin/env",
            "HOME=/root",
            "XDG_DATA_HOME=${work.path}/data",
            "XDG_CONFIG_HOME=${work.path}/config",
            "COMET_LOG=off",
            "COMET_ALLOWED_CLIENTS=${policy.path}",
            BIN, "--credentials-stdin",
        )
        // Both paths bind the work folder into the guest and merge stderr into stdout, so the
        // reader sees every line.
        val builder = if (NativeGuest.forSession(context)) {
            NativeGuest.processBuilder(context, LinuxRuntime.rootDir(context), LinuxRuntime.binds(context, null, null, LinuxRuntime.sharedStorage(context), listOf(work.path)), toolCommand).redirectErrorStream(true)
        } else {
            ProcessBuilder(LinuxRuntime.command(context, null, null, LinuxRuntime.sharedStorage(context), listOf(work.path), toolCommand, false)).redirectErrorStream(true).apply {
                val env = environment()
                // Loader variables inherited from the app process are removed before the proot
                // ones are set; LD_LIBRARY_PATH is set again only when the proot path is not
                // empty.
                env.remove("LD_PRELOAD"); env.remove("LD_AUDIT"); env.remove("LD_LIBRARY_PATH")
                env["PROOT_LOADER"] = LinuxRuntime.prootLoader(context).path
                env["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(context).path
                LinuxRuntime.prootLibraryPath(context).takeIf(String::isNotEmpty)?.let { env["LD_LIBRARY_PATH"] = it }
            }
        }
        val next = try { builder.start() } catch (_: Exception) { stopLocked(); return reply(false, "service-unavailable") }
        // Recorded before the reader starts, so its process === next checks match from the first
        // line.
        process = next; account = accountId; session = SessionState.sessionId
        Thread({
            runCatching {
                next.inputStream.bufferedReader().useLines { lines -> lines.forEach { line ->
                    if (line.startsWith("TALDEVIK_COMET_READY:")) {
                        // For example, "TALDEVIK_COMET_READY:4321" sets pid to 4321 and records
                        // its start time. Values of 0 or 1, or non-numbers, are ignored and do not
                        // release the latch.
                        line.substringAfter(':').toIntOrNull()?.takeIf { it > 1 }?.let { verified ->
                            if (process === next) { pid = verified; started = identity(verified); ready.countDown() }
                        }
                    } else if (line.startsWith("TALDEVIK_COMET_UNLOCKED:")) {
                        if (process === next) {
                            val unlock = runCatching { org.json.JSONObject(line.substringAfter(':')) }.getOrNull()
                            // An unlock is shown only if its client id is in the allow-list map,
                            // parsing succeeds, and the engine's session is still the running one;
                            // otherwise it is dropped without a report.
                            val game = unlock?.optString("client_id")?.let(gamesByClient::get)
                            val display = unlock?.let { AchievementNotifications.parse(it, game?.title.orEmpty()) }
                            val unlockSession = session
                            if (game != null && display != null && unlockSession != null && unlockSession == SessionState.sessionId && SessionState.running) {
                                report("unlocked-locally")
                                AchievementNotifications.unlock(unlockSession, display)
                                SessionEvents.record("achievement.unlocked", mapOf("store" to "gog", "gameId" to game.id, "achievementId" to display.id))
                            }
                        }
                    } else if (line == "TALDEVIK_COMET_PENDING") {
                        if (process === next) report("pending-upload")
                    } else if (line.startsWith("TALDEVIK_COMET_UPLOADED:")) {
                        // Only a positive count counts: ":3" reports uploaded and refreshes
                        // achievements, while ":0" is ignored.
                        if (process === next && line.substringAfter(':').toIntOrNull()?.let { it > 0 } == true) { report("uploaded"); StoresState.post { StoreAchievements.invalidate() } }
                    }
                } }
            }
            // The output ended because the engine exited or the read failed; the failure is
            // reported only if this engine is still current.
            if (process === next) report("service-unavailable")
            ready.countDown()
        }, "gog-comet-output").start()
        try {
            // Closing the writer ends stdin once the credentials JSON is written.
            next.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(credentials.toString()) }
            // A latch released by the output ending still fails here, because pid, start time or
            // liveness are then missing.
            return if (ready.await(5, TimeUnit.SECONDS) && pid > 1 && started != null && next.isAlive) reply(true, "ready")
            else { stopLocked(); reply(false, "service-unavailable") }
        } catch (_: Exception) { stopLocked(); return reply(false, "service-unavailable") }
    }

    private fun reply(ok: Boolean, reason: String): JSONObject { report(reason); return JSONObject().put("ok", ok).put("ready", ok).put("reason", reason) }

    /** Start time field of /proc/<pid>/stat, used to recognise the same engine process again. */
    private fun identity(pid: Int): String? =
        if (pid <= 1) null else runCatching { File("/proc/$pid/stat").readText().substringAfterLast(") ").split(' ')[19] }.getOrNull()

    /**
     * Callers hold the lock. The engine is sent SIGINT and given five seconds, then SIGTERM and
     * destroy; signals go to pid only while its start time matches.
     */
    private fun stopLocked() {
        val current = process ?: return
        if (started != null && identity(pid) == started) {
            android.os.Process.sendSignal(pid, 2)
        }
        if (!current.waitFor(5, TimeUnit.SECONDS)) {
            if (started != null && identity(pid) == started) {
                android.os.Process.sendSignal(pid, 15)
            }
            current.destroy()
        }
        // Clearing process makes the old reader thread ignore any lines that still arrive.
        process = null; pid = -1; started = null; account = ""; session = null; report("stopped")
    }
}
