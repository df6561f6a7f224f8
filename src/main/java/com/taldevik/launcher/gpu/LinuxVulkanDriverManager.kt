package com.taldevik.launcher.gpu

import android.content.Context
import java.io.File

/** The runtime (guest) Vulkan drivers the user imported, each in its own folder. */
class LinuxVulkanDriverManager(private val context: Context) {
    /** The folder of the runtime driver [id]. */
    fun getDriverDir(id: String): File = File(context.filesDir, "drivers/linux/$id")
}
