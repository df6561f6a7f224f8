package com.taldevik.launcher.session

import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Whether the build watermark is shown; on unless turned off.
 *
 * The toggle is an atomically written file guarded by a file lock, so separate processes read
 * the same value. Changes are broadcast as [CHANGED] within the app's own package.
 */
object BuildWatermarkSetting {

    const val CHANGED = "com.taldevik.launcher.BUILD_WATERMARK_CHANGED"
    /**
     * FileChannel.lock throws if this process already holds the lock. The monitor serialises
     * threads here, and the file lock covers other processes.
     */
    private val processLock = Any()

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "build-watermark"))

    private fun <T> locked(context: Context, action: () -> T): T =
        synchronized(processLock) {
            FileOutputStream(File(context.filesDir, "build-watermark.lock"))
                .channel
                .use { channel -> channel.lock().use { action() } }
        }

    fun enabled(context: Context): Boolean =
        try {
            // Anything other than exactly "off" counts as on. A missing file throws an
            // IOException, which falls back to the preference, defaulting to on.
            locked(context) { file(context).readFully().decodeToString() != "off" }
        } catch (e: IOException) {
            context.getSharedPreferences("session", Context.MODE_PRIVATE)
                .getBoolean("buildWatermark", true)
        }

    fun setEnabled(context: Context, on: Boolean) {
        locked(context) {
            val atomic = file(context)
            val stream = atomic.startWrite()
            try {
                stream.write((if (on) "on" else "off").toByteArray())
                atomic.finishWrite(stream)
            } catch (e: Throwable) {
                // Discards the partial write and keeps the previous value.
                atomic.failWrite(stream)
                throw e
            }
        }
        // Sent after the lock is released.
        notifyChanged(context)
    }

    /** Broadcasts [CHANGED] to this package without rewriting the file. */
    fun notifyChanged(context: Context) {
        context.sendBroadcast(Intent(CHANGED).setPackage(context.packageName))
    }
}
