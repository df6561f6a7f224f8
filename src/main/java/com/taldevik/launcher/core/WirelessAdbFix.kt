package com.taldevik.launcher.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.taldevik.launcher.agent.AgentAdb
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The launcher's wireless-debugging link to its own device, which gives it shell rights for
 * settings apps can't change (the phantom-process and cached-app limits). The device advertises
 * its connect port over mDNS as `_adb-tls-connect._tcp`; commands run through the guest's adb
 * client signed with the launcher's pairing key (see [AgentAdb]).
 */
object WirelessAdbFix {
    private const val PREFS = "wireless-adb"
    private const val SERVICE = "_adb-tls-connect._tcp"
    private const val DISCOVERY_MS = 3_000L

    /** The connect address saved at the last successful pairing, "host:port". */
    fun savedConnectionAddress(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("address", null)

    /** The connect address wireless debugging advertises right now on the saved host, or null. */
    fun liveConnectAddress(context: Context): String? {
        val host = savedConnectionAddress(context)?.substringBeforeLast(':') ?: return null
        val port = findConnectPort(context, host.trim('[', ']')) ?: return null
        return "$host:$port"
    }

    /** Replaces the mDNS lookup of [findConnectPort] where the system has no service discovery (tests). */
    @Volatile var connectPortLookup: ((String) -> Int?)? = null

    /** The connect port advertised for [host], found by a short mDNS discovery. */
    fun findConnectPort(context: Context, host: String): Int? {
        connectPortLookup?.let { return it(host) }
        val nsd = context.applicationContext.getSystemService(NsdManager::class.java) ?: return null
        val found = CountDownLatch(1)
        var port: Int? = null
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        @Suppress("DEPRECATION")
                        val address = info.host?.hostAddress
                        if (address == host || address?.removePrefix("/") == host) {
                            port = info.port
                            found.countDown()
                        }
                    }

                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                })
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceLost(service: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { found.countDown() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        runCatching { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener) }.onFailure { return null }
        try {
            found.await(DISCOVERY_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        runCatching { nsd.stopServiceDiscovery(listener) }
        return port
    }

    /**
     * Pairs the guest's adb client with wireless debugging at [host]:[port] with its six-digit
     * [code], and keeps the guest's adb key, which the device now trusts, for [AgentAdb]. Returns
     * "" on success, else adb's answer.
     */
    fun pair(context: Context, host: String, port: Int, code: String): String {
        val app = context.applicationContext
        val output = StringBuilder()
        val status = runCatching {
            GuestCommand.run(
                app,
                listOf("/bin/sh", "-c", "exec adb pair \"\$1\" \"\$2\"", "sh", "$host:$port", code),
                tag = "wireless-adb",
                mergeStderr = true,
                onLine = { output.append(it).append('\n') },
            )
        }.getOrElse { if (it is InterruptedException) Thread.currentThread().interrupt(); -1 }
        val answer = output.toString().trim()
        if (status != 0 || !answer.contains("Success", ignoreCase = true)) return answer.ifEmpty { "adb pair exited $status" }.take(200)
        val guestKey = File(LinuxRuntime.rootDir(app), "root/.android/adbkey")
        runCatching { guestKey.copyTo(File(app.noBackupFilesDir, "wireless-adb-key.pem"), overwrite = true) }
        return ""
    }

    /** Saves [host]:[port] as the connect address [shell] and the agent dial. */
    fun saveConnectionAddress(context: Context, host: String, port: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("address", "$host:$port").apply()
    }

    /** Runs [command] in the device's shell and returns its output; throws when there is no link. */
    fun shell(context: Context, command: String): String {
        val app = context.applicationContext
        val link = AgentAdb.prepare(app)
        if (!link.paired) throw IOException("wireless debugging is not paired")
        val output = StringBuilder()
        val status = GuestCommand.run(
            app,
            // adb talks to a wireless device only after connecting to it.
            listOf(
                "/usr/bin/env", "ADB_VENDOR_KEYS=${link.vendorKeys}", "/bin/sh", "-c",
                "adb connect \"\$1\" >/dev/null 2>&1; exec adb -s \"\$1\" shell \"\$2\"", "sh", link.serial, command,
            ),
            tag = "wireless-adb",
            mergeStderr = true,
            onLine = { output.append(it).append('\n') },
        )
        if (status != 0) throw IOException("adb shell exited $status: ${output.toString().trim().take(200)}")
        return output.toString()
    }

    /**
     * Asks the device to trust the launcher's adb key: connecting makes it show its "allow
     * debugging" prompt, and this waits (up to a minute) until the user accepts. Throws when the
     * device does not come online.
     */
    fun trustOnDevice(context: Context) {
        val app = context.applicationContext
        val link = AgentAdb.prepare(app)
        val output = StringBuilder()
        val status = GuestCommand.run(
            app,
            listOf(
                "/usr/bin/env", "ADB_VENDOR_KEYS=${link.vendorKeys}", "/bin/sh", "-c",
                "adb connect \"\$1\" && timeout 60 adb -s \"\$1\" wait-for-device", "sh", link.serial,
            ),
            tag = "wireless-adb",
            mergeStderr = true,
            onLine = { output.append(it).append('\n') },
        )
        if (status != 0) throw IOException("the device did not trust the key: ${output.toString().trim().take(200)}")
    }
}
