/*
 * Adapts ScreenKeys to a (Float, Float) -> Boolean, returning whatever the keys report for that
 * point.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.ScreenKeys

// a `controls::takesTouchAt` bound reference.
internal class ScreenKeysTakesTouchRef(private val controls: ScreenKeys) :
    (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float): Boolean = controls.takesTouchAt(x, y)
}
