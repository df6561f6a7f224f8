/*
 * Starts the native encoder on the socket path when the session part starts, and stops it and
 * deletes the socket file when it stops.
 */
package com.taldevik.launcher.session

import android.util.Log
import com.taldevik.launcher.core.SessionPart
import java.io.File

/**
 * Starts the native hardware video encoder ("ddvenc") on [socket] and stops it again.
 */
class VideoEncodeBridge(val socket: File) : SessionPart() {
    override fun start() {
        socket.parentFile?.mkdirs()
        // runCatching catches a library load error as well as a native failure, so neither escapes
        // start.
        val encoding = runCatching {
            System.loadLibrary("ddvenc")
            nativeStart(socket.absolutePath)
        }
        encoding.exceptionOrNull()?.let { Log.w(TAG, "hardware video encoding unavailable", it) }
        // A caught failure counts as false, so it is logged as encoding off.
        Log.i(TAG, if (encoding.getOrDefault(false)) "Remote Play hardware encoding on at $socket" else "Remote Play hardware encoding off")
    }

    override fun stop() {
        // A failing stop is ignored so that the socket file is still deleted.
        kotlin.runCatching { nativeStop() }
        socket.delete()
    }

    private external fun nativeStart(path: String): Boolean

    private external fun nativeStop()

    private companion object {
        const val TAG = "VideoEncodeBridge"
    }
}
