package com.taldevik.launcher.core

import android.util.Log
import java.io.File

/** Host (Android-side) processes: their pids, and starting one that is watched until it exits. */
object HostProcess {
    private const val TAG = "HostProcess"

    /** The pid of [process], or -1 when it cannot be read. */
    @JvmStatic
    fun pidOf(process: Process): Int = runCatching {
        val field = process.javaClass.getDeclaredField("pid")
        field.isAccessible = true
        field.getInt(process)
    }.recoverCatching {
        // Newer runtimes expose pid() instead of the field.
        (process.javaClass.getMethod("pid").invoke(process) as Number).toInt()
    }.getOrDefault(-1)

    /**
     * Starts [command], whose arguments are separated by spaces (a space or backslash inside an
     * argument is escaped with a backslash), with exactly the variables of [environment] ("K=V"),
     * in [directory]. Output goes to [log]; [input], when given, is read as stdin. [onExit] gets
     * the exit status on a watcher thread. Returns the pid, or -1 when the start failed.
     */
    @JvmStatic
    fun start(
        command: String,
        environment: Array<String>,
        directory: File,
        onExit: (Int) -> Unit,
        input: File?,
        log: File,
    ): Int {
        val builder = ProcessBuilder(split(command)).directory(directory).redirectErrorStream(true)
        builder.environment().clear()
        environment.forEach { entry ->
            val eq = entry.indexOf('=')
            if (eq > 0) builder.environment()[entry.substring(0, eq)] = entry.substring(eq + 1)
        }
        log.parentFile?.mkdirs()
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        if (input != null) builder.redirectInput(input)
        val process = try {
            builder.start()
        } catch (e: Exception) {
            Log.e(TAG, "could not start ${command.substringBefore(' ')}: ${e.message}")
            return -1
        }
        val pid = pidOf(process)
        Thread({
            val status = runCatching { process.waitFor() }.getOrDefault(-1)
            onExit(status)
        }, "host-process-$pid").apply { isDaemon = true }.start()
        return pid
    }

    /** Splits on spaces that are not escaped; "\\" stands for a backslash and "\ " for a space. */
    internal fun split(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        for (c in command) {
            when {
                escaped -> { current.append(c); escaped = false }
                c == '\\' -> escaped = true
                c == ' ' -> if (current.isNotEmpty()) { args += current.toString(); current.setLength(0) }
                else -> current.append(c)
            }
        }
        if (current.isNotEmpty()) args += current.toString()
        return args
    }
}
