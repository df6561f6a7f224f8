package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.core.DeviceSupport

/** Facts about the device's graphics path. */
object DeviceInfo {
    /**
     * The route that replaces the picked runtime driver because the guest reaches the phone's own
     * driver instead, or null when the picked runtime driver is used.
     */
    fun hostRoute(context: Context): String? = when {
        DeviceSupport.vkBridge(context) -> "Vulkan bridge to the phone's driver"
        DeviceSupport.openDriverActive(context) -> null
        !DeviceSupport.adreno() && SystemVulkanDriver.isAvailable() && SystemVulkanDriver.isPowerVr() -> "system Vulkan through libhybris"
        else -> null
    }
}
