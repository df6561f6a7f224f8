package com.taldevik.launcher.runtime

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one tool command in the Linux runtime through proot and waits for it.
 *
 * Callers name the same things in several ways, and each form is accepted:
 * the log's name is [tag], [name], [logName] or [logPrefix]; extra proot binds are [binds] or
 * [mounts], and [boundPaths] are host paths bound at the same path; the stop flag is [cancel] or
 * [cancelled]; the line callback is [onLine] or [onOutput].
 */
object GuestCommand {
    private const val TAG = "GuestCommand"

    /**
     * Runs [argv] and returns its exit status (-1 when it could not start or was cancelled).
     * Each output line goes to the callbacks and to `logs/tools/<name>.log`.
     *
     * [asRoot] runs under fake root; [isolate] leaves shared storage out; [needsDisplay] gives
     * the command the session's Wayland display; [mergeStderr] sends stderr through the line
     * callback too (otherwise it goes only to the log); [mirrorToLogcat] copies lines to logcat;
     * lines matching [inspector] (a debugging address that carries a token) are passed on but kept
     * out of the log file.
     */
    fun run(
        context: Context,
        argv: List<String>,
        asRoot: Boolean = false,
        tag: String? = null,
        name: String? = null,
        logName: String? = null,
        logPrefix: String? = null,
        binds: List<String>? = null,
        mounts: List<String>? = null,
        boundPaths: List<String>? = null,
        mergeStderr: Boolean = false,
        mirrorToLogcat: Boolean = false,
        isolate: Boolean = false,
        needsDisplay: Boolean = false,
        cancel: AtomicBoolean? = null,
        cancelled: AtomicBoolean? = null,
        inspector: Regex? = null,
        onOutput: ((String) -> Unit)? = null,
        onLine: ((String) -> Unit)? = null,
    ): Int {
        val app = context.applicationContext
        val label = (tag ?: name ?: logName ?: logPrefix ?: "guest").replace(Regex("[^A-Za-z0-9._-]"), "_")
        val stop = cancel ?: cancelled
        val extra = (binds.orEmpty() + mounts.orEmpty() + boundPaths.orEmpty()).takeIf { it.isNotEmpty() }
        val sessionRoot = if (needsDisplay) LinuxRuntime.sessionRoot(app) else null
        val environment = mutableListOf("/usr/bin/env", "HOME=/root", "LANG=C.UTF-8", "TMPDIR=/tmp")
        if (needsDisplay) environment += listOf("XDG_RUNTIME_DIR=/run/taldevik", "WAYLAND_DISPLAY=wayland-0", "DISPLAY=:0")
        val shared = if (isolate) null else LinuxRuntime.sharedStorage(app)
        val root = LinuxRuntime.rootDir(app)
        // Sessions that run the guest natively run its tools natively too (without fake root).
        val builder = if (NativeGuest.forSession(app)) {
            NativeGuest.processBuilder(app, root, LinuxRuntime.binds(app, sessionRoot, null, shared, extra), environment + argv)
        } else {
            ProcessBuilder(LinuxRuntime.command(app, sessionRoot, null, shared, extra, environment + argv, asRoot)).directory(root).apply {
                environment().apply {
                    remove("LD_PRELOAD")
                    remove("LD_AUDIT")
                    remove("LD_LIBRARY_PATH")
                    put("PROOT_LOADER", LinuxRuntime.prootLoader(app).path)
                    put("PROOT_TMP_DIR", LinuxRuntime.prootTempDir(app).path)
                    LinuxRuntime.prootLibraryPath(app).takeIf { it.isNotEmpty() }?.let { put("LD_LIBRARY_PATH", it) }
                }
            }
        }
        builder.redirectErrorStream(mergeStderr)
        val log = File(LinuxRuntime.logDir(app), "tools/$label.log").apply { parentFile?.mkdirs() }
        if (!mergeStderr) builder.redirectError(ProcessBuilder.Redirect.appendTo(log))
        val process = try {
            builder.start()
        } catch (e: Exception) {
            Log.e(TAG, "$label: could not start ${argv.firstOrNull()}: ${e.message}")
            return -1
        }
        // The stop flag is polled while the command runs.
        val watcher = stop?.let { flag ->
            Thread({
                try {
                    while (process.isAlive) {
                        if (flag.get()) {
                            process.destroy()
                            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
                            break
                        }
                        Thread.sleep(200)
                    }
                } catch (_: InterruptedException) {
                    // The command ended on its own.
                }
            }, "guest-command-$label").apply { isDaemon = true; start() }
        }
        runCatching { log.appendText("$ ${argv.joinToString(" ")}\n") }
        java.io.FileWriter(log, true).use { writer ->
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (inspector == null || !inspector.matches(line)) {
                        writer.write(line); writer.write("\n"); writer.flush()
                    }
                    if (mirrorToLogcat) Log.i(TAG, "$label: $line")
                    onOutput?.invoke(line)
                    onLine?.invoke(line)
                }
            }
        }
        val status = process.waitFor()
        watcher?.interrupt()
        if (stop?.get() == true) return -1
        if (status != 0) Log.w(TAG, "$label: ${argv.firstOrNull()} exited $status")
        return status
    }
}
