package com.taldevik.launcher.gpu

import java.io.File

/** The phone's own Vulkan driver (the vendor HAL), which the guest can use through libhybris. */
object SystemVulkanDriver {
    private val HAL_DIRS = listOf("/vendor/lib64/hw", "/system/lib64/hw", "/odm/lib64/hw")

    /** The vendor Vulkan HAL library, or null when the phone has none. */
    fun hal(): String? = HAL_DIRS.asSequence()
        .mapNotNull { dir -> File(dir).listFiles { f -> f.name.startsWith("vulkan.") && f.name.endsWith(".so") }?.firstOrNull() }
        .firstOrNull()?.path

    fun isAvailable(): Boolean = hal() != null

    /** The GPU's name as the system driver reports it, else as the kernel does. */
    fun gpuName(): String = VulkanInfo.cachedOrNull()?.get("device")?.takeIf { it.isNotEmpty() } ?: GpuInfo.detect().name

    fun isPowerVr(): Boolean = GpuInfo.detect().family == GpuInfo.Family.POWERVR

    /** A Samsung Xclipse (AMD RDNA) GPU. */
    fun isXclipse(): Boolean = gpuName().contains("Xclipse", ignoreCase = true) ||
        hal()?.contains("samsung", ignoreCase = true) == true && !isPowerVr() && GpuInfo.detect().family != GpuInfo.Family.MALI

    /** Whether the runtime driver choice [linuxDriver] means the system driver. */
    fun usesDefault(linuxDriver: String): Boolean = linuxDriver.isEmpty() || linuxDriver == "system"
}
