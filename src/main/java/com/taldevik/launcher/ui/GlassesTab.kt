package com.taldevik.launcher.ui

// The tab ids passed to GlassesGroups for segmented-control navigation.
object GlassesTab {
    /**
     * DISPLAY is the setup panel's default and fallback tab.
     */
    const val DISPLAY = "display"
    const val TRACKING = "tracking"
    const val VR = "vr"
    const val CONTROLLERS = "controllers"
    const val HARDWARE = "hardware"
}
