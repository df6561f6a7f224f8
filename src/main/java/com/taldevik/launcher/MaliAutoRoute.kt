package com.taldevik.launcher

/**
 * Ownership policy for the automatic Mali routes (the Venus path and the bridge). Pure data in,
 * data out, so the rules are testable without a device.
 */
object MaliAutoRoute {
    /** No automatic route owns the device. */
    const val NONE = ""
    /** The Venus route owns it. */
    const val VENUS = "venus"
    /** The bridge owns it. */
    const val BRIDGE = "bridge"

    /**
     * Which route owns the device before any ownership was stored: a route that is on without
     * an explicit setting, Venus first.
     */
    fun initialOwnership(
        bridgeOn: Boolean,
        bridgeExplicit: Boolean,
        venusOn: Boolean,
        venusExplicit: Boolean,
    ): String = when {
        // Venus is checked first, so if both routes are on without a setting, Venus owns.
        venusOn && !venusExplicit -> VENUS
        bridgeOn && !bridgeExplicit -> BRIDGE
        else -> NONE
    }

    /**
     * Which route takes over: Venus when available, the bridge otherwise, unless the user
     * explicitly turned that route on themselves.
     */
    fun fallbackOwnership(
        venusAvailable: Boolean,
        bridgeOn: Boolean,
        bridgeExplicit: Boolean,
        venusOn: Boolean,
        venusExplicit: Boolean,
    ): String = when {
        // For example, if Venus is available, on and explicit, the result is NONE because the user
        // chose it; if it is on but not explicit, the result is VENUS.
        venusAvailable -> if (!venusOn || !venusExplicit) VENUS else NONE
        // This is only reached when Venus is unavailable.
        !bridgeOn || !bridgeExplicit -> BRIDGE
        else -> NONE
    }

    /** Whether a stored setting is the user's own choice rather than the owning route's. */
    fun userChoice(keyStored: Boolean, owner: String, route: String): Boolean =
        keyStored && owner != route

    /**
     * Whether Venus is used: it must be available and host Vulkan usable; an explicit setting
     * decides, otherwise it is used unless the GPU is known to stall with it.
     */
    fun venusStandsIn(
        available: Boolean,
        hostVulkanOk: Boolean,
        venusOn: Boolean,
        venusExplicit: Boolean,
        gpuName: String,
    ): Boolean {
        // Unavailability or unusable host Vulkan wins even over an explicit on.
        if (!available || !hostVulkanOk) return false
        // Without a setting, a GPU named like "Mali-G2-Ultra", matched case-insensitively, keeps
        // Venus off.
        return if (venusExplicit) venusOn else !venusStallsOn(gpuName)
    }

    /** Whether Venus is known to stall on this GPU. */
    fun venusStallsOn(gpuName: String): Boolean = gpuName.contains("G2-Ultra", ignoreCase = true)

    /** Whether the owning route must be ended. */
    fun shouldEnd(ownsRoute: String, mali: Boolean, installedPair: Boolean): Boolean =
        mali && installedPair && ownsRoute != NONE
}
