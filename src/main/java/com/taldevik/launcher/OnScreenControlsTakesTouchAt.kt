/*
 * Turns the on-screen controls' hit test into an (x, y) predicate that reports whether they take
 * the touch.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.OnScreenControls

internal class OnScreenControlsTakesTouchAt(private val controls: OnScreenControls) : (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float) = controls.takesTouchAt(x, y)
}
