package com.taldevik.launcher.gpu

import android.content.Context
import java.io.File

/** The Vulkan bridge component (the guest's path to the system Vulkan driver on non-Adreno GPUs). */
object VkBridgeComponent {
    /** Where the bridge records what it found about the system driver (e.g. [AppVulkan.BRIDGE_FILE]). */
    fun cacheDir(context: Context): File = File(context.filesDir, "components/vkbridge/cache")
}
