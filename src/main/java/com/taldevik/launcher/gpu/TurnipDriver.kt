package com.taldevik.launcher.gpu

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.json.JSONObject

/**
 * The Vulkan driver the compositor draws with: Mesa's Turnip for Adreno, shipped in the APK's
 * assets under `drivers/turnip/`, or the phone's own driver ("system"). [install] unpacks the
 * driver and its ICD manifest into the app's files.
 */
class TurnipDriver(private val context: Context) {
    private val dir = File(context.filesDir, "drivers/turnip")

    /** The driver the compositor will use: the chosen one, else Turnip on Adreno when bundled. */
    fun effectiveId(): String {
        val chosen = SessionPrefs.androidDriver(context)
        if (chosen.isNotEmpty()) return chosen
        return if (DeviceSupport.adreno() && bundled() != null) ID else SYSTEM
    }

    private fun bundled(): String? =
        runCatching { context.assets.list(ASSETS)?.firstOrNull { it.endsWith(".so") } }.getOrNull()

    /** Unpacks Turnip and returns its ICD manifest, or null when the system driver is used. */
    fun install(): File? {
        if (effectiveId() != ID) return null
        val library = bundled() ?: return null
        val target = File(dir, library)
        val stamp = File(dir, ".version")
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        }.getOrDefault("")
        if (!target.isFile || FileUtils.readString(stamp) != version) {
            if (!FileUtils.copyAsset(context, "$ASSETS/$library", target)) {
                Log.w(TAG, "could not unpack $library")
                return null
            }
            FileUtils.writeString(stamp, version)
        }
        val icd = File(dir, "icd.json")
        val json = JSONObject()
            .put("file_format_version", "1.0.0")
            .put("ICD", JSONObject().put("library_path", target.path).put("api_version", "1.3.0"))
        FileUtils.writeString(icd, json.toString(2))
        return icd
    }

    /** The driver library that [icd] names. */
    fun driverPath(icd: File): String =
        runCatching { JSONObject(icd.readText()).getJSONObject("ICD").getString("library_path") }
            .getOrDefault(File(dir, "libvulkan_freedreno.so").path)

    /** The file name of the driver library. */
    fun libraryName(icd: File): String = File(driverPath(icd)).name

    companion object {
        private const val TAG = "TurnipDriver"
        private const val ASSETS = "drivers/turnip"
        const val ID = "turnip"
        const val SYSTEM = "system"
    }
}
