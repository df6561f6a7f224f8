/*
 * Turns the Steam touch controls' hit test into an (x, y) predicate, so callers can ask whether
 * those controls take a touch.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.SteamTouchControls

internal class SteamTouchControlsTakesTouchAt(private val controls: SteamTouchControls) : (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float) = controls.takesTouchAt(x, y)
}
