/*
 * Installs a chained default handler: each uncaught exception is written as a timestamped report
 * with thread, device and session details, recorded as an app.crash event, then passed to the
 * handler that was installed before.
 */
package com.taldevik.launcher.session

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records uncaught exceptions: the stack trace goes to `crash.log` in the current session folder,
 * or in the app's files when no session runs, and the previous handler then runs as before.
 */
object CrashHandler {
    private const val TAG = "CrashHandler"

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Returns early when our Handler is already the default, so a second install call does not
        // wrap it again and report each crash twice.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, previous))
    }

    private class Handler(
        private val app: Application,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // A failure while writing is only logged, so the previous handler below still receives
            // the crash.
            runCatching { write(thread, error) }.onFailure { Log.w(TAG, "could not record the crash", it) }
            previous?.uncaughtException(thread, error)
        }

        private fun write(thread: Thread, error: Throwable) {
            val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
            val folder = SessionPaths.current() ?: app.filesDir
            val text = buildString {
                append("== crash ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
                append("thread: ${thread.name}\n")
                append("device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})\n")
                // The session line appears only while SessionState.sessionId is non-null.
                SessionState.sessionId?.let { append("session: $it (${SessionState.phase})\n") }
                append(trace)
                append('\n')
            }
            // appendText keeps earlier reports in the file, and an exception here skips the event
            // record on the next line.
            File(folder, "crash.log").appendText(text)
            SessionEvents.record("app.crash", mapOf("thread" to thread.name, "error" to error.toString()))
        }
    }
}
