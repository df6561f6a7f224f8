package com.taldevik.launcher.session

import android.content.Context
import android.os.Process
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Keeps what explains a failed session start in its run folder: the reason, this process's recent
 * log and the runtime logs written during the start.
 */
object SessionArtifacts {
    private const val TAG = "SessionArtifacts"
    private const val RECENT_MS = 15 * 60_000L

    fun collect(context: Context, runDir: File, reason: String) {
        runCatching {
            runDir.mkdirs()
            File(runDir, "start-failure.txt").writeText("reason: $reason\ntime: ${System.currentTimeMillis()}\n")
        }.onFailure { Log.w(TAG, "could not write the failure reason", it) }
        runCatching {
            val logcat = ProcessBuilder("logcat", "-d", "-t", "5000", "--pid=${Process.myPid()}")
                .redirectErrorStream(true)
                .redirectOutput(File(runDir, "logcat.txt"))
                .start()
            logcat.waitFor()
        }.onFailure { Log.w(TAG, "could not save logcat", it) }
        runCatching {
            val since = System.currentTimeMillis() - RECENT_MS
            val target = File(runDir, "runtime-logs")
            LinuxRuntime.logDir(context).listFiles()?.filter { it.isFile && it.lastModified() >= since }?.forEach {
                target.mkdirs()
                it.copyTo(File(target, it.name), overwrite = true)
            }
        }.onFailure { Log.w(TAG, "could not copy runtime logs", it) }
    }
}
