package com.taldevik.launcher.ui

/**
 * What the GPU drivers page shows. Every field has a default, like [GpuDriversActions], so
 * GpuDriversState() is a page with nothing detected.
 */
internal class GpuDriversState(
    /** The device's own Vulkan driver is PowerVR, whose DXVK the runtime manages itself. */
    val systemPowerVr: Boolean = false,
)
