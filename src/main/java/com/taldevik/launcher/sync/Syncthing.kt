package com.taldevik.launcher.sync

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.OrphanReaper
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the bundled Syncthing daemon's whole lifecycle: start/stop, configuration,
 * the pause rules (foreground grace period, Wi-Fi-only, pause during games),
 * the status poll loop, and the plumbing the web-UI proxy needs.
 *
 * State is Compose state, blocking work runs on a single-thread executor, and
 * `evaluate()` turns the current inputs into a start or stop decision.
 */
object Syncthing {
    enum class Phase { OFF, STARTING, RUNNING, STOPPING, FAILED }

    /** The persisted on/off preference, mirrored as Compose state. */
    var enabled by mutableStateOf(false)
        private set

    /** Current lifecycle state, exposed to callers through read-only accessors. */
    var phase: Phase by mutableStateOf(Phase.OFF)
        private set

    /** Last successful status snapshot from the running daemon. */
    var snapshot: SyncSnapshot? by mutableStateOf(null)
        private set

    /** Human-readable cause when [phase] is [Phase.FAILED]. */
    var failure: String? by mutableStateOf(null)
        private set

    /** The ports chosen for the current launch. */
    var ports: SyncthingPorts? by mutableStateOf(null)
        private set

    /** Last four characters of the active API key, for support-safe display only. */
    var apiKeyTail: String? by mutableStateOf(null)
        private set

    /** The user's pause switch, persisted in [SyncPrefs]. */
    var userPaused: Boolean by mutableStateOf(false)
        private set

    /** Why the daemon is paused without the user asking, if any. */
    var autoPause: AutoPause? by mutableStateOf(null)
        private set

    /** Whether sync devices are currently paused through Syncthing's REST API. */
    var devicesPaused: Boolean by mutableStateOf(false)
        private set

    /** True if the user or an automatic rule has asked Syncthing to pause. */
    val pauseRequested: Boolean get() = userPaused || autoPause != null

    /** True when the UI should visibly direct the user's attention to Sync. */
    val needsAttention: Boolean get() = phase == Phase.FAILED || snapshot?.needsAttention == true

    /** One-shot: the shell selects the Sync route on its next composition. */
    var openPending = false

    /** Counter bumped on every request to open Sync. */
    var openRequests by mutableStateOf(0)
        private set

    /** Request shell navigation to Sync without touching inner page state. */
    fun requestOpen() {
        openPending = true
        // Bumped so the shell recomposes even when openPending was already true.
        openRequests++
    }

    // ---- Files -------------------------------------------------------------

    /** Syncthing's home directory (`STHOMEDIR`): config, identity and logs,
     *  in app-private `files` space. */
    fun home(context: Context): File = File(context.filesDir, "syncthing")

    /** Default parent for synced folders, on the app's external storage when
     *  available, otherwise in app-private `files` space. */
    fun folderRoot(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "Sync")

    /** The log file shown on the troubleshooting screen. */
    fun logFile(context: Context): File = File(home(context), "syncthing.log")

    private fun config(context: Context) = File(home(context), "config.xml")

    /** The Unix socket the GUI and REST API listen on. */
    private fun guiSocket(context: Context) = File(home(context), "gui.sock")

    // The daemon binary, shipped in nativeLibraryDir and exec'd directly.
    private fun binary(context: Context) =
        File(context.applicationInfo.nativeLibraryDir, "libsyncthingnative.so")

    /** App data and external storage roots the guard accepts. */
    fun storageRoots(context: Context): List<File> = listOf(
        context.dataDir,
        *context.getExternalFilesDirs(null).mapNotNull { it?.parentFile }.toTypedArray(),
    )

    /** Path guard for folders: the sync root and storage roots, excluding
     *  Syncthing's own home. */
    fun guard(context: Context) =
        SyncthingGuard(folderRoot(context), storageRoots(context), listOf(home(context)))

    // ---- Lifecycle ---------------------------------------------------------

    internal val main = Handler(Looper.getMainLooper())
    /** One worker for every blocking step (process start, HTTP, config writes):
     *  ordering and atomicity for free. */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "syncthing")
    }

    /**
     * Read and written from the main, worker, output and crash-handler threads.
     */
    @Volatile
    private var process: Process? = null

    /** Bumps on every start/stop decision; lets work still in flight (the start
     *  sequence, the poll loop) notice that it has been overtaken and back off
     *  instead of committing past the change. */
    @Volatile
    private var generation = 0

    @Volatile
    private var api: SyncthingApi? = null

    private lateinit var app: Context
    @Volatile
    private var onWifi = true
    internal var foreground = false
    internal var visible = 0

    /** Number of UI watchers; the poll loop runs faster while there are any. */
    private val watchers = AtomicInteger()

    /** Called whenever shell-visible state changes. */
    @Volatile
    var onChange: (() -> Unit)? = null

    fun init(application: Application) {
        Syncthing.app = application.applicationContext
        userPaused = SyncPrefs.userPaused(app)
        enabled = SyncPrefs.enabled(app)
        // If the app process dies on an uncaught exception, take the daemon
        // down first instead of leaving it running.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The daemon is killed before the previous handler runs. Without a previous handler,
        // halt(2) ends the process directly.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { process?.destroyForcibly() }
            previous?.uncaughtException(thread, e) ?: Runtime.getRuntime().halt(2)
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                // Resuming within the grace period cancels the pending leave, so switching between
                // activities keeps the foreground.
                main.removeCallbacks(leaveForeground)
                if (!foreground) {
                    foreground = true
                    evaluate()
                }
            }
            override fun onActivityPaused(a: Activity) {
                // Leave the foreground only after a grace period.
                main.postDelayed(leaveForeground, GRACE_MS)
            }
            override fun onActivityStarted(a: Activity) { visible++ }
            override fun onActivityStopped(a: Activity) { visible-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Ethernet counts as Wi-Fi for the Wi-Fi-only rule.
        onWifi = connectivity?.activeNetwork
            ?.let { connectivity.getNetworkCapabilities(it) }
            ?.let { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }
            // No active network counts as not being on Wi-Fi.
            ?: false
        // If the callback cannot be registered, onWifi keeps this initial reading.
        runCatching {
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    networkChanged(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
                override fun onLost(network: Network) { networkChanged(false) }
            })
        }
        evaluate()
    }

    private fun networkChanged(wifi: Boolean) {
        // Repeated capability callbacks with the same answer cause no pause work.
        if (wifi == onWifi) return
        onWifi = wifi
        worker.execute { api?.let { applyPause(it) } }
    }

    // ---- Decisions ---------------------------------------------------------

    /**
     * Reads the preferences and the foreground state, and converges the
     * service and the daemon on them. Always runs on the main thread.
     */
    fun evaluate() {
        // All decisions run on the main thread, so generation, phase and foreground change on one
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { evaluate() }; return }
        val enabled = SyncPrefs.enabled(app)
        val background = SyncPrefs.runMode(app) == "background"
        // Only "background" mode keeps the service running; otherwise the daemon
        // runs just while the app is in the foreground.
        if (enabled && background) SyncthingService.start(app) else SyncthingService.stop(app)
        // Example: enabled in foreground-only mode, the daemon runs until 60 s after the last
        // activity pauses.
        val want = enabled && (background || foreground)
        if (want) start() else stop()
    }

    /** User toggle from the Sync detail screen. Enabling needs the Linux runtime
     *  to be installed; disabling stops directly. [forget] deletes identity and
     *  settings on the worker, and only once no daemon process remains. */
    fun setEnabled(context: Context, on: Boolean, forget: Boolean = false) {
        if (on && !LinuxRuntime.isInstalled(context)) return
        SyncPrefs.setEnabled(context, on)
        enabled = on
        // Clearing FAILED lets a start that the missing-binary rule blocked try again.
        if (on && phase == Phase.FAILED) phase = Phase.OFF
        evaluate()
        // When evaluate() ran on the main thread, the stop's shutdown is already queued ahead of
        // this task on the single worker. A daemon that survived it keeps its files.
        if (!on && forget) worker.execute {
            if (process != null) return@execute
            home(context).deleteRecursively()
            SyncPrefs.clearIdentity(context)
            SyncPrefs.setPauseApplied(context, false)
        }
    }

    /** The user's pause switch: persisted and pushed to the running daemon at once. */
    fun setPaused(context: Context, paused: Boolean) {
        SyncPrefs.setUserPaused(context, paused)
        userPaused = paused
        changed()
        worker.execute { api?.let { applyPause(it) } }
    }

    /** Re-evaluate after a policy change (Wi-Fi-only, pause-in-game). */
    fun settingsChanged() {
        evaluate()
        worker.execute { api?.let { applyPause(it) } }
    }

    /** Restart the daemon to re-apply config that is read only at startup. */
    fun restart() {
        // stop() bumps the generation and queues shutdown. evaluate() then sees STOPPING and
        // queues a new launch behind it, so the stop's posted result is stale and ignored.
        stop()
        evaluate()
    }

    /** Destructive: wipe the identity, GUI credential, and Syncthing state,
     *  then bring up a brand-new device. Synced folders are not touched. */
    fun reset(context: Context) {
        stop()
        worker.execute {
            // Nothing is deleted and no new start is requested while a daemon process survives.
            // The missing config.xml makes the next launch generate a fresh identity.
            if (process != null) return@execute
            home(context).deleteRecursively()
            SyncPrefs.clearIdentity(context)
            SyncPrefs.setPauseApplied(context, false)
            main.post { evaluate() }
        }
    }

    /** Rotate the REST API key. */
    fun regenerateApiKey() {
        worker.execute {
            val current = api ?: return@execute
            val apiKey = SyncPrefs.randomToken()
            // The new key goes through the current client first. On failure the old key and client
            // stay in use.
            runCatching { current.setApiKey(apiKey) }
                // Carry on with the new key.
                .onSuccess {
                    api = SyncthingApi(current.socket, apiKey)
                    main.post { apiKeyTail = apiKey.takeLast(4); changed() }
                }
                .onFailure { Log.w(TAG, "API key change failed", it) }
        }
    }

    /** Add a folder at [path] shared with [devices], creating the directory.
     *  [id] lets the caller know the exact folder it created. [onDone] gets
     *  whether it worked, on the main thread. */
    fun addFolder(
        context: Context,
        path: File,
        label: String,
        devices: List<String>,
        id: String = newFolderId(),
        onDone: (Boolean) -> Unit,
    ) {
        worker.execute {
            val added = runCatching {
                val current = api ?: error("Syncthing is not running")
                // Refuse paths outside the guarded storage.
                check(guard(context).allows(path.path)) { "${path.path} is outside TaldeVik's storage" }
                path.mkdirs()
                // Starts from the daemon's folder template so other settings keep its defaults.
                // Only id, label, path and devices are overridden.
                val folder = current.defaultFolder()
                folder.put("id", id)
                folder.put("label", label)
                folder.put("path", path.path)
                folder.put("devices", JSONArray(devices.map { JSONObject().put("deviceID", it) }))
                current.addFolder(folder)
            }.onFailure { Log.w(TAG, "add folder failed", it) }.isSuccess
            main.post { onDone(added) }
        }
    }

    /** Random folder ID of the form `xxxxx-xxxxx`. */
    private fun newFolderId(): String {
        val random = SecureRandom()
        // 5 characters from a 36-character alphabet gives 36^5 ≈ 60.5 million per part, about
        // 3.7e15 per ID. nextInt(36) must match FOLDER_ID_CHARS' length.
        fun part() = (1..5).map { FOLDER_ID_CHARS[random.nextInt(36)] }.joinToString("")
        return "${part()}-${part()}"
    }

    /** Stop offering [id]: removes the config entry only. Files already
     *  synced are left alone. */
    fun removeFolder(id: String) {
        worker.execute {
            runCatching { api?.removeFolder(id) }
                .onFailure { Log.w(TAG, "remove $id failed", it) }
        }
    }

    /** Proxy for the full web UI over the GUI socket, with Basic Auth
     *  credentials attached, or null when not running or the proxy could not
     *  be created. */
    fun webUiProxy(context: Context): SyncthingProxy? {
        if (phase != Phase.RUNNING) return null
        // The user name matches the --gui-user passed to generate. NO_WRAP keeps a newline out of
        // the header value.
        val encoded = Base64.encodeToString(
            "taldevik:${SyncPrefs.guiPassword(context)}".toByteArray(),
            Base64.NO_WRAP,
        )
        return runCatching { SyncthingProxy(guiSocket(context), "Basic $encoded") }
            .onFailure { Log.w(TAG, "web UI proxy failed", it) }
            .getOrNull()
    }

    // ---- Implementation ----------------------------------------------------

    /** Watcher count ↔ poll cadence. Returns the detach closure. */
    fun watch(): () -> Unit {
        // The returned closure must be called exactly once; each call decrements again.
        watchers.incrementAndGet()
        return { watchers.decrementAndGet() }
    }

    internal val leaveForeground = Runnable { foreground = false; evaluate() }

    private fun start() {
        // The missing-binary failure sticks until setEnabled(on) resets FAILED to OFF. Other
        // failures retry on the next evaluate().
        if (phase == Phase.STARTING || phase == Phase.RUNNING) return
        if (phase == Phase.FAILED && failure == FAILURE_MISSING) return
        // A new start decision; older in-flight work sees the new generation and backs off.
        val myGeneration = ++generation
        phase = Phase.STARTING
        failure = null
        changed()
        worker.execute { launch(myGeneration) }
    }

    private fun launch(myGeneration: Int) {
        try {
            if (!binary(app).isFile) throw SyncthingFailure(FAILURE_MISSING)
            if (process != null) throw SyncthingFailure(FAILURE_STILL_RUNNING)
            // Kill leftover daemons from an earlier run, matched by binary name.
            val binaryName = binary(app).name
            OrphanReaper.reap("stale Syncthing") { it.substringAfterLast('/') == binaryName }
            home(app).mkdirs()
            folderRoot(app).mkdirs()
            if (!config(app).isFile) generate(app)
            val picked = SyncthingPortPicker.pick()
            val guard = guard(app)
            // Read before the spawn so the daemon starts paused and never syncs before the pause
            // rules apply.
            val startPaused = SyncPrefs.userPaused(app) || autoPauseReason() != null
            // Write ports, GUI socket and pause state into config.xml; stored
            // folder paths are checked against the guard.
            SyncthingConfig.apply(
                config(app),
                picked,
                guiSocket(app),
                folderRoot(app),
                startPaused,
            ) { stored ->
                guard.allows(stored)
            }
            // Records the pause as applied. applyPause() still checks it against the peers.
            if (startPaused) SyncPrefs.setPauseApplied(app, true)
            val apiKey = SyncthingConfig.apiKey(config(app))
                ?: throw SyncthingFailure("config.xml has no API key")
            // A stop or restart may have bumped the generation while config was being prepared.
            // Returning here, before anything is spawned, leaves no child behind, and the stop's
            // own result sets the phase.
            if (myGeneration != generation) return
            rotateLog(app)
            val child = ProcessBuilder(binary(app).path, "serve", "--no-browser", "--no-restart")
                .redirectErrorStream(true)
                .also { environment(app, it.environment()) }
                .start()
            // Stored before pump() starts, so the pump's identity check can match this child, and
            // so shutdown() can find it if a later step throws.
            process = child
            // Shield this child's PID from the reaper while it runs.
            OrphanReaper.keep(HostProcess.pidOf(child))
            // The output is drained from the start. An undrained pipe can fill up and block the
            // daemon before it ever answers a ping.
            pump(myGeneration, child, logFile(app))
            pauseFailures.set(0)
            val client = SyncthingApi(guiSocket(app), apiKey)
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 250 ms for up to 60 s, so about 240 tries. It gives up early if the
            // generation moves on or the child exits.
            while (!client.ping()) {
                if (myGeneration != generation) return
                if (!child.isAlive) throw SyncthingFailure("Syncthing exited during start (${child.exitValue()})")
                if (System.currentTimeMillis() > deadline)
                    throw SyncthingFailure("Syncthing did not answer on ${guiSocket(app).name}")
                Thread.sleep(250)
            }
            // Set on the worker before phase turns RUNNING, so applyPause() calls queued on the
            // worker already reach the new daemon.
            api = client
            main.post {
                if (myGeneration != generation) return@post
                ports = picked
                apiKeyTail = apiKey.takeLast(4)
                devicesPaused = startPaused
                phase = Phase.RUNNING
                changed()
            }
            Thread({ poll(myGeneration, guard) }, "syncthing-status").start()
            Thread({ enforce(myGeneration, guard) }, "syncthing-guard").start()
        } catch (e: Exception) {
            Log.w(TAG, "start failed", e)
            // Any failure after the spawn also takes the child down, so FAILED never coexists with
            // a live daemon that shutdown() could stop.
            shutdown()
            val message = (e as? SyncthingFailure)?.message ?: e.toString()
            main.post {
                // A failure from an overtaken start must not overwrite the phase chosen by a newer
                // decision.
                if (myGeneration != generation) return@post
                phase = Phase.FAILED
                failure = message
                changed()
            }
        }
    }

    private class SyncthingFailure(message: String) : Exception(message)
    private class PolicyFailure(cause: Exception) : Exception(cause)

    /** First run: create `config.xml` + identity with the GUI password piped in
     *  on stdin, not on the command line. */
    private fun generate(context: Context) {
        val log = File(home(context), "generate.log")
        val child = ProcessBuilder(
            binary(context).path, "generate", "--gui-user", "taldevik", "--gui-password", "-",
        ).redirectErrorStream(true)
            .redirectOutput(log)
            .also { environment(context, it.environment()) }
            .start()
        val childPid = HostProcess.pidOf(child)
        OrphanReaper.keep(childPid)
        try {
            // Closing the stream sends EOF after the single password line that "-" tells generate
            // to read.
            child.outputStream.bufferedWriter().use { it.write(SyncPrefs.guiPassword(context) + "\n") }
            // A timeout, a non-zero exit or a missing config.xml all count as failure. The last
            // non-blank log line becomes the message.
            if (!child.waitFor(60, TimeUnit.SECONDS) || child.exitValue() != 0 || !config(context).isFile) {
                child.destroy()
                val tail = runCatching { log.readLines().lastOrNull { it.isNotBlank() } }.getOrNull().orEmpty()
                throw SyncthingFailure("syncthing generate failed: $tail")
            }
        } finally {
            // Deleted in finally, after its tail has been read for the failure message.
            log.delete()
            OrphanReaper.release(childPid)
        }
    }

    /** Strips dynamic-loader overrides from the daemon's environment and
     *  points Syncthing at app-owned directories. */
    private fun environment(context: Context, env: MutableMap<String, String>) {
        // Loader overrides set for the app process must not be inherited by the daemon.
        listOf("LD_PRELOAD", "LD_AUDIT", "LD_LIBRARY_PATH").forEach(env::remove)
        env["STHOMEDIR"] = home(context).path
        env["HOME"] = folderRoot(context).path
        // Updates come with the app, not through Syncthing's own updater.
        env["STNOUPGRADE"] = "1"
        // No default folder; the user chooses where synced data goes.
        env["STNODEFAULTFOLDER"] = "1"
        env["STMONITORED"] = "1"
        // SQLite temporary files go to the app cache.
        env["SQLITE_TMPDIR"] = context.cacheDir.path
        env["STVERSIONEXTRA"] = "TaldeVik"
    }

    /** Keep one previous log as a single rotated `.old` sibling. */
    private fun rotateLog(context: Context) {
        val log = logFile(context)
        // length() is 0 for a missing or empty log, so an earlier `.old` copy is kept rather than
        // replaced by nothing.
        if (log.length() <= 0) return
        log.renameTo(File(log.parentFile, "syncthing.old.log"))
    }

    /** Drain stdout+stderr into the log file for the troubleshooting screen,
     *  and notice the daemon dying on its own (not our doing). */
    private fun pump(myGeneration: Int, child: Process, log: File) {
        Thread({
            var lastLine = ""
            runCatching {
                // Creates the file even if the daemon never prints anything.
                log.appendText("")
                child.inputStream.bufferedReader().use { reader ->
                    reader.lineSequence().forEach { line ->
                        if (line.isNotBlank()) lastLine = line
                        // Stop appending once the log reaches its size cap.
                        if (log.length() < LOG_LIMIT) {
                            log.appendText("$line\n")
                        }
                    }
                }
            }
            val code = runCatching { child.waitFor() }.getOrDefault(-1)
            // The daemon is gone either way; its pid must not keep shielding a
            // recycled number from the reaper.
            OrphanReaper.release(HostProcess.pidOf(child))
            main.post {
                // An exit from an earlier child must not clear a newer process. Only the child
                // this pump was started for is cleared.
                if (Syncthing.process !== child) return@post
                Syncthing.process = null
                // Only a daemon that dies while running counts as a failure here.
                if (myGeneration != generation || phase != Phase.RUNNING) return@post
                api = null
                phase = Phase.FAILED
                failure = "Syncthing stopped ($code): $lastLine"
                snapshot = null
                changed()
            }
        }, "syncthing-output").start()
    }

    private fun stop() {
        if (phase == Phase.OFF) return
        val myGeneration = ++generation
        // With no child and no start in flight (for example after FAILED), this goes straight to
        // OFF. A STARTING launch may still spawn, so that case waits in STOPPING.
        phase = if (process == null && phase != Phase.STARTING) Phase.OFF else Phase.STOPPING
        changed()
        worker.execute {
            shutdown()
            // Still non-null only when the child outlived destroyForcibly(). FAILED then keeps a
            // later start from stacking a second daemon.
            val clean = process == null
            main.post {
                if (myGeneration != generation) return@post
                if (clean) { phase = Phase.OFF; snapshot = null; ports = null }
                else { phase = Phase.FAILED; failure = FAILURE_STILL_RUNNING }
                changed()
            }
        }
    }

    /** Ask politely first through the REST API, then escalate. Worker only. */
    private fun shutdown() {
        // Escalates from the REST shutdown (10 s) to destroy (3 s) to destroyForcibly (3 s), so
        // this can hold the worker for about 16 s.
        val child = process ?: return
        val current = api
        if (current != null) runCatching { current.shutdown() }
        // Cleared before waiting, so the poll and guard loops return at their next api check.
        api = null
        if (child.waitFor(10, TimeUnit.SECONDS)) { process = null; return }
        child.destroy()
        if (child.waitFor(3, TimeUnit.SECONDS)) { process = null; return }
        child.destroyForcibly()
        child.waitFor(3, TimeUnit.SECONDS)
        if (!child.isAlive) process = null
        else Log.w(TAG, "Syncthing did not exit")
    }

    /** Status polls while the UI watches (2s), slow heartbeat otherwise (10s).
     *  The loop also applies the pause rules and fails closed when a folder
     *  outside the guarded storage cannot be paused. */
    private fun poll(myGeneration: Int, guard: SyncthingGuard) {
        var myId: String? = null
        var lastTotal = 0L to 0L
        var lastTick = 0L
        while (myGeneration == generation) {
            val current = api ?: return
            applyPause(current)
            try {
                val id = myId ?: current.myId().also { myId = it }
                val connections = current.connections()
                val total = connections.optJSONObject("total")
                val now = System.currentTimeMillis()
                val inTotal = total?.optLong("inBytesTotal") ?: 0L
                val outTotal = total?.optLong("outBytesTotal") ?: 0L
                // Example: 10,000,000 then 12,000,000 inbound bytes 2 s apart give 1,000,000 B/s.
                // The first tick reports 0, a counter drop clamps to 0, and the 0.5 s floor caps
                // spikes.
                val rates = if (lastTick > 0) {
                    val elapsed = ((now - lastTick) / 1000.0).coerceAtLeast(0.5)
                    ((inTotal - lastTotal.first).coerceAtLeast(0) / elapsed).toLong() to
                        ((outTotal - lastTotal.second).coerceAtLeast(0) / elapsed).toLong()
                } else 0L to 0L
                lastTick = now
                lastTotal = inTotal to outTotal
                val collected = collect(current, guard, id, connections, rates)
                main.post { if (myGeneration == generation) { snapshot = collected; changed() } }
            } catch (failure: PolicyFailure) {
                failClosed(myGeneration, failure); return
            } catch (e: Exception) {
                Log.d(TAG, "status poll failed: $e")
            }
            // A generation change is noticed only after this sleep, so a stale loop can linger up
            // to 10 s.
            Thread.sleep(if (watchers.get() > 0) 2_000L else 10_000L)
        }
    }

    private fun collect(
        current: SyncthingApi,
        guard: SyncthingGuard,
        myId: String,
        connections: JSONObject,
        rates: Pair<Long, Long>,
    ): SyncSnapshot {
        val names = SyncthingParse.deviceNames(current.devices(), myId)
        val rawFolders = current.folders()
        val folders = (0 until rawFolders.length()).map { rawFolders.getJSONObject(it) }
        val snapshots = folders.map { folder ->
            val id = folder.getString("id")
            val live = folder.optString("path")
            val allowed = guard.allows(live)
            // A PolicyFailure thrown here propagates out of collect(), and poll() fails closed.
            if (!allowed && !folder.optBoolean("paused")) pauseFolder(current, id)
            // Folder status is fetched only for allowed, unpaused folders.
            val state = if (!allowed || folder.optBoolean("paused")) null else
                runCatching { current.folderStatus(id) }.getOrElse { SyncthingParse.unreadableStatus() }
            SyncthingParse.folder(folder, state, !allowed, names)
        }
        val connectedMap = connections.optJSONObject("connections")
        // Missing device stats only leave lastSeenMs null.
        val deviceStats = runCatching { current.deviceStats() }.getOrNull()
        val devices = names.map { (id, name) ->
            val connection = connectedMap?.optJSONObject(id)
            SyncDevice(
                id = id,
                name = name,
                connected = connection?.optBoolean("connected") ?: false,
                address = connection?.optString("address")?.takeIf { it.isNotEmpty() },
                lastSeenMs = deviceStats?.optJSONObject(id)?.optString("lastSeen")
                    ?.let(::parseTime),
            )
        }
        val pending = runCatching {
            SyncthingParse.pendingFolders(current.pendingFolders(), names)
        }.getOrDefault(emptyList())
        val pendingDevices = runCatching { SyncthingParse.pendingDevices(current.pendingDevices()) }
            .getOrDefault(emptyList())
        return SyncSnapshot(
            myId, snapshots, devices, pending, pendingDevices,
            inRate = rates.first, outRate = rates.second,
        )
    }

    /** RFC3339 as Syncthing sends it, with the "never seen" zero-date mapped
     *  to null rather than 1970. */
    private fun parseTime(value: String): Long? = runCatching {
        val ms = OffsetDateTime.parse(value).toInstant().toEpochMilli()
        // The threshold is one day (86,400,000 ms), so the zero date still maps to null when sent
        // with any UTC offset.
        if (ms <= 86_400_000) null else ms
    }.getOrNull()

    /** The guard loop: checks pause and folder-path policy once at start and
     *  again after every config save the daemon reports. A check that fails
     *  [ENFORCE_ATTEMPTS] times in a row stops the daemon; a folder outside the
     *  guarded storage that cannot be paused stops it at once. Failures while
     *  waiting for the next config save are retried. */
    private fun enforce(myGeneration: Int, guard: SyncthingGuard) {
        var waitSince = 0L
        // Starts true, so the first pass checks at once without waiting for a config save.
        var recheck = true
        var attempts = 0
        while (myGeneration == generation) {
            val current = api ?: return
            try {
                if (!recheck) {
                    // A timeout returns saved = false and the loop simply waits again. Failures
                    // here are retried without counting toward ENFORCE_ATTEMPTS.
                    val (savedAt, saved) = current.waitForConfigSaved(waitSince, 60)
                    waitSince = savedAt
                    recheck = saved
                }
                // The wait can block long, so the generation is checked again before acting.
                if (recheck && myGeneration == generation) {
                    applyPause(current)
                    val raw = current.folders()
                    for (index in 0 until raw.length()) {
                        val folder = raw.getJSONObject(index)
                        if (folder.optBoolean("paused")) continue
                        val stored = folder.optString("path")
                        if (!guard.allows(stored)) pauseFolder(current, folder.getString("id"))
                    }
                    recheck = false
                }
                // Only consecutive failures count; any clean pass resets the count.
                attempts = 0
            } catch (failure: PolicyFailure) {
                failClosed(myGeneration, failure); return
            } catch (e: Exception) {
                if (recheck && ++attempts >= ENFORCE_ATTEMPTS) {
                    failClosed(myGeneration, PolicyFailure(e)); return
                }
                Thread.sleep(2_000L)
            }
        }
    }

    private fun pauseFolder(current: SyncthingApi, id: String) {
        try {
            current.pauseFolder(id)
        } catch (e: Exception) {
            // Wrapped so every caller fails closed instead of treating this as a retryable error.
            throw PolicyFailure(e)
        }
    }

    private fun failClosed(
        myGeneration: Int,
        cause: Exception,
        message: String = FAILURE_POLICY,
    ) {
        Log.w(TAG, message, cause)
        worker.execute {
            // A failure seen by an overtaken loop must not stop a newer daemon.
            if (myGeneration != generation) return@execute
            shutdown()
            main.post {
                if (myGeneration == generation) {
                    phase = Phase.FAILED
                    failure = message
                    snapshot = null
                    changed()
                }
            }
        }
    }

    /** Converge Syncthing's device pause on the desired state. The persisted
     *  marker records whether a pause was last applied; while a pause is wanted
     *  it is trusted only if no peer is unpaused. Three failed pause attempts in
     *  a row stop the daemon. Worker only. */
    private fun applyPause(api: SyncthingApi) {
        // Serializes callers from the worker, the status loop and the guard loop.
        synchronized(pauseLock) {
            val reason = autoPauseReason()
            val desired = SyncPrefs.userPaused(app) || reason != null
            // A stored marker counts as paused only if no peer is unpaused. While unpaused is
            // wanted, the marker alone triggers a resume.
            val current = if (SyncPrefs.pauseApplied(app)) {
                // The paused marker only counts while every peer really is paused.
                if (desired) !hasUnpausedPeer(api) else true
            } else false
            val attempted = desired != current
            val effective = if (attempted) {
                runCatching { if (desired) api.pauseAll() else api.resumeAll() }
                    .onSuccess { SyncPrefs.setPauseApplied(app, desired); pauseFailures.set(0) }
                    .onFailure {
                        Log.w(TAG, "pause change failed", it)
                        // Only failed pauses count toward the stop; a failed resume never stops
                        // the daemon.
                        if (desired) pauseFailures.incrementAndGet()
                    }
                    .let { if (it.isSuccess) desired else current }
            } else current
            // Posted only on change, since this runs on every poll tick.
            if (reason != autoPause || effective != devicesPaused) {
                main.post { autoPause = reason; devicesPaused = effective; changed() }
            }
            // Three consecutive failed pauses. The counter resets on any successful change and at
            // each launch.
            if (desired && !effective && pauseFailures.get() >= 3) {
                failClosed(generation, IllegalStateException(FAILURE_PAUSE), FAILURE_PAUSE)
            }
        }
    }

    /** Whether any device other than this one is unpaused. A REST failure
     *  counts as yes, so the pause is retried rather than assumed. */
    private fun hasUnpausedPeer(api: SyncthingApi): Boolean = runCatching {
        val own = api.myId()
        val devices = api.devices()
        (0 until devices.length()).any { index ->
            val device = devices.getJSONObject(index)
            device.getString("deviceID") != own && !device.optBoolean("paused")
        }
    }.getOrDefault(true)

    private val pauseLock = Any()
    private val pauseFailures = AtomicInteger()

    private fun autoPauseReason(): AutoPause? = when {
        // Checked first, so WIFI is reported when both rules apply.
        SyncPrefs.wifiOnly(app) && !onWifi -> AutoPause.WIFI
        SyncPrefs.pauseInGames(app) && SessionState.running ->
            AutoPause.GAME
        else -> null
    }

    enum class AutoPause { WIFI, GAME }

    /** Refresh shell-visible controls and service text. */
    private fun changed() {
        onChange?.invoke()
    }

    private const val GRACE_MS = 60_000L
    private const val ENFORCE_ATTEMPTS = 3
    /**
     * 4 MiB is 4,194,304 bytes.
     */
    private const val LOG_LIMIT = 4L * 1024 * 1024
    private const val FOLDER_ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    const val FAILURE_MISSING = "binary-missing"
    private const val FAILURE_STILL_RUNNING = "The previous Syncthing process did not exit"
    private const val FAILURE_PAUSE = "Stopped because Syncthing could not be paused"
    private const val FAILURE_POLICY =
        "Stopped because a folder outside TaldeVik's storage could not be paused"
    private const val TAG = "Syncthing"
}
