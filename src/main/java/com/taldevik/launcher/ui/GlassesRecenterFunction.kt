package com.taldevik.launcher.ui

import com.taldevik.launcher.glasses.GlassesMenuMirror

/**
 * Recenters the glasses menu mirror. A named class so it can be remembered per mirror
 * instance.
 */
internal class GlassesRecenterFunction(
    private val mirror: GlassesMenuMirror,
) : () -> Unit {
    override fun invoke() {
        // Holds no state of its own; each call recenters again.
        mirror.recenter()
    }
}
