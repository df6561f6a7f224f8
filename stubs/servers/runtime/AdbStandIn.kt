// Places the guest's adb client stand-in (stubs/guest/adb) and the env it is started through
// (stubs/guest/env) in the guest root, with the proot stand-in, and holds the folder of the device
// it talks to: what Wireless debugging shows and takes (see stubs/guest/adb).
package stubs.runtime

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

class AdbStandIn(context: Context) {
    /** The device's folder, beside the guest root, where stubs/guest/adb looks by default. */
    val device = File(LinuxRuntime.rootDir(context).parentFile, "adb-device").apply { mkdirs() }

    init {
        GuestStandIns.installProot(context)
        val bin = File(LinuxRuntime.rootDir(context), "usr/bin").apply { mkdirs() }
        File(LinuxRuntime.rootDir(context), "root").mkdirs()
        for (name in listOf("env", "adb")) {
            File(ReleaseServerStandIn.GUEST_STANDINS, name).copyTo(File(bin, name), overwrite = true)
                .setExecutable(true, false)
        }
    }

    /** Wireless debugging shows [code] for pairing at [address] ("host:port"). */
    fun showPairing(address: String, code: String) = File(device, "pairing").appendText("$address $code\n")

    /** Wireless debugging takes connections at [address]. */
    fun listen(address: String) = File(device, "connect").appendText("$address\n")

    /** The value the device's shell set for [key] in [namespace], or null. */
    fun setting(namespace: String, key: String): String? =
        File(device, "settings").takeIf { it.isFile }?.readLines()
            ?.lastOrNull { it.startsWith("$namespace $key ") }?.removePrefix("$namespace $key ")
}
