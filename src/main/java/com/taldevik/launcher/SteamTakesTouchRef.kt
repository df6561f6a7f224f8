/*
 * Adapts SteamTouchControls to a (Float, Float) -> Boolean hit test, returning the controls'
 * answer for the same coordinates.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.SteamTouchControls

// a `controls::takesTouchAt` bound reference.
internal class SteamTakesTouchRef(private val controls: SteamTouchControls) :
    (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float): Boolean = controls.takesTouchAt(x, y)
}
