package com.taldevik.launcher.session

import android.os.Process
import android.util.Log
import java.io.File

/**
 * Host processes the app starts itself (Syncthing, the agent's harness, root-command children)
 * outlive the app when it is killed. Running children are kept here; [reap] kills a leftover of an
 * earlier run, matched by its executable, unless it is one of the kept ones.
 */
object OrphanReaper {
    private const val TAG = "OrphanReaper"
    private val kept = HashSet<Int>()

    /** Shields [pid] from [reap] while it runs. Pids below 1 (unknown) are ignored. */
    fun keep(pid: Int) {
        if (pid <= 0) return
        synchronized(kept) { kept += pid }
    }

    /** Ends the shield once the process has exited. */
    fun release(pid: Int) {
        synchronized(kept) { kept -= pid }
    }

    /**
     * Kills this app's processes (same uid, not this one, not kept) whose first argument matches
     * [matches]; [label] names them in the log. Returns how many were killed.
     */
    fun reap(label: String, matches: (String) -> Boolean): Int {
        val self = Process.myPid()
        val uid = Process.myUid()
        val shielded = synchronized(kept) { kept.toSet() }
        var killed = 0
        val procs = File("/proc").listFiles { f -> f.name.all { it.isDigit() } } ?: return 0
        for (proc in procs) {
            val pid = proc.name.toIntOrNull() ?: continue
            if (pid == self || pid in shielded) continue
            if (!ownedBy(proc, uid)) continue
            val argv0 = runCatching { File(proc, "cmdline").readBytes() }.getOrNull()
                ?.let { bytes -> String(bytes).substringBefore('\u0000') }
                ?.takeIf { it.isNotEmpty() } ?: continue
            if (!matches(argv0)) continue
            Log.i(TAG, "killing $label: pid $pid ($argv0)")
            runCatching { Process.killProcess(pid) }
            runCatching { android.system.Os.kill(pid, android.system.OsConstants.SIGKILL) }
            killed++
        }
        return killed
    }

    private fun ownedBy(proc: File, uid: Int): Boolean =
        runCatching {
            File(proc, "status").useLines { lines ->
                lines.firstOrNull { it.startsWith("Uid:") }
                    ?.split(Regex("\\s+"))?.getOrNull(1)?.toIntOrNull() == uid
            }
        }.getOrDefault(false)
}
