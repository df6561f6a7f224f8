package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.RandomAccessFile

/**
 * Watches SteamVR's server log in the guest for a lost GPU device, which leaves SteamVR unable to
 * draw until it is restarted.
 */
object SteamVrHealth {
    private const val LOG = "root/.local/share/Steam/logs/vrserver.txt"
    private val LOST = listOf("VK_ERROR_DEVICE_LOST", "device lost")

    @Volatile private var log: File? = null
    @Volatile private var offset = 0L
    @Volatile private var session: String? = null
    @Volatile private var lost = false

    /** Starts watching for the session [sessionId]; only log lines written from now count. */
    fun begin(context: Context, sessionId: String?) {
        if (sessionId != null && sessionId == session) return
        session = sessionId
        lost = false
        val file = File(LinuxRuntime.rootDir(context), LOG)
        log = file
        offset = if (file.isFile) file.length() else 0L
    }

    /** Whether SteamVR reported a lost device since [begin]; once lost, it stays lost for the session. */
    @Synchronized
    fun deviceLost(): Boolean {
        if (lost) return true
        val file = log ?: return false
        if (!file.isFile) return false
        val length = file.length()
        if (length < offset) offset = 0L
        if (length == offset) return false
        val text = RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val bytes = ByteArray((length - offset).coerceAtMost(1L shl 20).toInt())
            raf.readFully(bytes)
            String(bytes)
        }
        offset += (length - offset).coerceAtMost(1L shl 20)
        lost = LOST.any { text.contains(it, ignoreCase = true) }
        return lost
    }
}
