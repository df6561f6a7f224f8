/*
 * Detects supported headsets from Build fields, picks a bundled Android GPU driver name for them
 * and writes session preferences. The detection rules live in quest2 and supported, which take the
 * fields as parameters. isSupported, isQuest2 and defaultAndroidDriver apply those rules to the
 * live Build values. initialize seeds defaults once per device class, guarded by a flag key, then
 * writes a startup report to logcat and to a file. applyAutoDrivers overwrites the stored driver
 * only when SessionPrefs reports the mode "auto".
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

object QuestExperimental {
    private const val TAG = "QuestExperimental"

    const val DRIVER_A6XX = "turnip26.3.0-quest2"
    const val DRIVER = "turnip25.1.0-quest1"

    /**
     * Matches by model name ignoring case, or by the exact device string when the manufacturer is
     * Oculus or Meta in any case; e.g. manufacturer "META" with device "hollywood" matches
     * whatever the model says.
     */
    internal fun quest2(model: String, device: String, manufacturer: String) =
        model.equals("Quest 2", ignoreCase = true) ||
            ((manufacturer.equals("Oculus", ignoreCase = true) ||
                manufacturer.equals("Meta", ignoreCase = true)) &&
                device == "hollywood")

    /**
     * Every quest2 match is also supported, so isQuest2 being true implies isSupported is true.
     */
    internal fun supported(model: String, device: String, manufacturer: String) =
        quest2(model, device, manufacturer) ||
            model.equals("Quest 3", ignoreCase = true) ||
            model.equals("Quest 3S", ignoreCase = true) ||
            ((manufacturer.equals("Oculus", ignoreCase = true) ||
                manufacturer.equals("Meta", ignoreCase = true)) &&
                (device == "eureka" || device == "panther"))

    val isSupported: Boolean get() = supported(Build.MODEL, Build.DEVICE, Build.MANUFACTURER)

    val isQuest2: Boolean get() = quest2(Build.MODEL, Build.DEVICE, Build.MANUFACTURER)

    /**
     * Unsupported hardware returns null before the Quest 2 check, so DRIVER_A6XX and DRIVER are
     * only ever returned for supported devices.
     */
    fun defaultAndroidDriver() = when {
        !isSupported -> null
        isQuest2 -> DRIVER_A6XX
        else -> DRIVER
    }

    /**
     * Returns true only when it actually wrote prefs; linuxDriver is cleared to an empty string in
     * the same edit.
     */
    fun applyAutoDrivers(context: Context): Boolean {
        if (SessionPrefs.gpuDriverMode(context) != "auto") return false
        val driver = defaultAndroidDriver() ?: return false
        context.getSharedPreferences("session", 0).edit()
            .putString("androidDriver", driver)
            .putString("linuxDriver", "")
            .apply()
        return true
    }

    fun initialize(context: Context) {
        if (!isSupported) return

        val prefs = context.getSharedPreferences("session", 0)
        // Quest defaults are applied only once per device class
        val key = if (isQuest2) "quest2DefaultsV1" else "questDefaultsV1"
        if (!prefs.getBoolean(key, false)) {
            prefs.edit()
                .putString("gpuDriverMode", "manual")
                .putString("androidDriver", if (isQuest2) DRIVER_A6XX else DRIVER)
                .putString("linuxDriver", "")
                .putBoolean("hdr.steam", true)
                .putBoolean(key, true)
                .apply()
        }

        log(context)
    }

    private fun log(context: Context) {
        val report = buildString {
            appendLine("TaldeVik Quest Experimental 0.6.9")
            appendLine("package=${context.packageName}")
            appendLine("manufacturer=${Build.MANUFACTURER} model=${Build.MODEL}")
            appendLine("device=${Build.DEVICE} board=${Build.BOARD} hardware=${Build.HARDWARE}")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            appendLine("abis=${Build.SUPPORTED_ABIS.joinToString()}")
            // A failed sysfs read, such as a missing file or denied access, is recorded as
            // "unavailable" instead of aborting the report.
            listOf("gpu_model", "gpu_chipid").forEach { name ->
                val value = runCatching {
                    File("/sys/class/kgsl/kgsl-3d0/$name").readText().trim()
                }.getOrDefault("unavailable")
                appendLine("$name=$value")
            }
            appendLine("driverMode=${SessionPrefs.gpuDriverMode(context)}")
            appendLine("androidDriver=${SessionPrefs.androidDriver(context)}")
            appendLine("steamSurfaceControlWorkaround=${SessionPrefs.hdr(context, "steam")}")
            appendLine("GPUOBJ fallback installed in Android driver and ARM64 libblsession")
            appendLine("Experimental Quest 2/3/3S compatibility; 2D panel application")
        }
        Log.i(TAG, report)
        // A failed write only logs a warning, since the report has already gone to logcat above.
        runCatching { File(context.filesDir, "quest-startup.txt").writeText(report) }
            .onFailure { Log.w(TAG, "Could not write startup report", it) }
    }
}
