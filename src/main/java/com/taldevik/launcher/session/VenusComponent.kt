package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.gpu.VulkanInfo

/**
 * Venus: Mesa's Venus driver in the guest, talking over vtest to the phone's own Vulkan driver.
 * Used on GPUs without Turnip when the user turns it on.
 */
object VenusComponent {
    /** Whether the session should run on Venus. */
    fun wanted(context: Context): Boolean = SessionPrefs.venus(context) && !DeviceSupport.adreno()

    /**
     * The phone driver's Vulkan version when it is older than the 1.2 gamescope needs; null when it
     * is new enough or unknown.
     */
    fun hostVulkanTooOld(context: Context): String? {
        val api = VulkanInfo.query()["api"] ?: return null
        val parts = api.split('.').mapNotNull { it.trim().toIntOrNull() }
        if (parts.size < 2) return null
        return api.takeIf { parts[0] < 1 || (parts[0] == 1 && parts[1] < 2) }
    }
}
