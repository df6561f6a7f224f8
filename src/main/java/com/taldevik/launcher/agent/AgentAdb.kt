package com.taldevik.launcher.agent

import android.content.Context
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * The Linux agent's way onto the wireless-adb session the launcher is already
 * paired into: the agent signs in with the launcher's pairing key and dials the
 * launcher's connect address.
 */
object AgentAdb {
    /** The endpoint the agent dials. */
    data class Link(
        val serial: String,
        /** A vendor key file the agent authorizes with: the launcher's pairing key,
         *  staged inside the guest. */
        val vendorKeys: String,
        /** Whether a wireless-adb session is held. Without one the serial is the
         *  legacy local endpoint. */
        val paired: Boolean,
    )

    /** The browser's Display id. */
    @Volatile
    var browserDisplay: Int = 0

    private const val LEGACY = "127.0.0.1:5555"
    private const val VENDOR_KEY = "/root/.android/taldevik-paired.adbkey"

    fun prepare(app: Context): Link {
        val keyFile = File(app.noBackupFilesDir, "wireless-adb-key.pem")
        val liveAddr = WirelessAdbFix.liveConnectAddress(app)
        val pairAddr =
            liveAddr ?: WirelessAdbFix.savedConnectionAddress(app)
                ?: return Link(LEGACY, VENDOR_KEY, paired = false)
        if (!keyFile.isFile) {
            return Link(LEGACY, VENDOR_KEY, paired = false)
        }
        // Stage the launcher's pairing key where the guest can pick it up to
        // pre-authorize the agent's adb client. It is rewritten only when its
        // bytes differ, so a steady key is written to the rootfs once.
        val staged = File(LinuxRuntime.rootDir(app), VENDOR_KEY.removePrefix("/"))
        runCatching {
            if (!staged.isFile || !staged.readBytes().contentEquals(keyFile.readBytes())) {
                staged.parentFile?.mkdirs()
                staged.writeBytes(keyFile.readBytes())
                // Readable by the owner only.
                staged.setReadable(false, false)
                staged.setReadable(true, true)
            }
        }
        val host = pairAddr.substringBeforeLast(':')
        var reachPort = pairAddr.substringAfterLast(':').toIntOrNull()
        if (reachPort == null) {
            // The address carries no usable port: look up the connect port.
            reachPort = WirelessAdbFix.findConnectPort(app, host.trim('[', ']'))
                ?: return Link(LEGACY, VENDOR_KEY, paired = false)
        }
        return Link("$host:$reachPort", VENDOR_KEY, paired = true)
    }
}
