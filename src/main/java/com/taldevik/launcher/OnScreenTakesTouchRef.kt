/*
 * Adapts OnScreenControls to a (Float, Float) -> Boolean hit test, whose answer comes straight
 * from the controls for the same point.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.OnScreenControls

// a `controls::takesTouchAt` bound reference.
internal class OnScreenTakesTouchRef(private val controls: OnScreenControls) :
    (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float): Boolean = controls.takesTouchAt(x, y)
}
