/*
 * Works out which Vulkan version and features apps see. It prefers a key=value bridge file in the
 * bridge cache directory and falls back to the live driver query. The bridge file is used only
 * while its recorded device and driver api still match the current driver, so a stale file is
 * ignored. The result records its source and a label, which detect logs.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.core.FileUtils
import java.io.File
import java.util.Locale

data class AppVulkan(
    val major: Int,
    val minor: Int,
    val shaderInt64: Boolean?,
    val maxPushConstants: Int?,
    val source: String,
) {
    val label: String
        get() {
            val int64 = shaderInt64?.let { if (it) "yes" else "" } ?: "?"
            return "Vulkan $major.$minor, shaderInt64 $int64, " +
                "push constants ${maxPushConstants ?: "?"} ($source)"
        }

    /**
     * For example, 1.3 passes atLeast(1, 2) and 2.0 passes atLeast(1, 5), but 1.1 fails atLeast(1,
     * 2).
     */
    fun atLeast(major: Int, minor: Int): Boolean =
        this.major > major || (this.major == major && this.minor >= minor)

    companion object {
        private const val TAG = "AppVulkan"
        const val BRIDGE_FILE = "apps-vulkan"

        fun detect(context: Context): AppVulkan? {
            // Without vkBridge support nothing is queried, and null is returned.
            if (!DeviceSupport.vkBridge(context)) return null
            val driver = VulkanInfo.query()
            val bridge = FileUtils.readString(File(VkBridgeComponent.cacheDir(context), BRIDGE_FILE))
            // A missing bridge file, or one that fromBridgeFile rejects, falls back to the driver
            // map.
            val info = bridge?.let { fromBridgeFile(it, driver["device"], driver["api"]) } ?: fromDriver(driver)
            val description = info?.label ?: "unknown (driver query: ${driver["error"] ?: "no api line"})"
            Log.i(TAG, description)
            return info
        }

        internal fun fromBridgeFile(
            text: String,
            driverDevice: String?,
            driverApi: String? = null,
        ): AppVulkan? {
            val map = keyValues(text)
            val bridgeDevice = map["device"]
            // A mismatch rejects the file only when both sides are known. A value missing on
            // either side lets it pass.
            if (bridgeDevice != null && driverDevice != null && bridgeDevice != driverDevice) return null
            val bridgeApi = version(map["driver_api"])
            val currentApi = version(driverApi)
            if (bridgeApi != null && currentApi != null && bridgeApi != currentApi) return null
            val promoted = map["promotion"]?.trim()?.lowercase(Locale.ROOT) == ""
            // Fall back to the bridge's own api line when promoted or when no driver api was recorded
            val guest = (if (promoted || bridgeApi == null) version(map["api"]) else bridgeApi) ?: return null
            return AppVulkan(
                guest.first, guest.second,
                bool(map["shader_int64"]),
                map["max_push_constants"]?.toIntOrNull(),
                if (promoted) "bridge, promoted" else "bridge",
            )
        }

        internal fun fromDriver(map: Map<String, String>): AppVulkan? {
            // Without a parseable api line the driver result is null, and detect logs the driver
            // error instead.
            val (major, minor) = version(map["api"]) ?: return null
            return AppVulkan(
                major, minor,
                bool(map["shader_int64"]),
                map["max_push_constants"]?.toIntOrNull(),
                "driver",
            )
        }

        // Keeps lines whose first '=' follows a non-empty key and trims both sides. A repeated key
        // keeps its last value.
        private fun keyValues(text: String): Map<String, String> =
            text.lineSequence().mapNotNull { line ->
                line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it).trim() to line.substring(it + 1).trim() }
            }.toMap()

        // Null input, fewer than two parts or a non-integer part gives null. Otherwise the first
        // two parts become (major, minor).
        private fun version(value: String?): Pair<Int, Int>? {
            val parts = value?.trim()?.split(*charArrayOf()) ?: return null
            return if (parts.size >= 2) parts[0].toIntOrNull()?.let { major -> parts[1].toIntOrNull()?.let { minor -> major to minor } } else null
        }
        // Matching ignores case and surrounding spaces. Unrecognised text gives null, which label
        // shows as "?" for shaderInt64.
        private fun bool(value: String?): Boolean? = when (value?.trim()?.lowercase(Locale.ROOT)) {
            "1", "yes", "true" -> true
            "0", "", "false" -> false
            else -> null
        }
    }
}
