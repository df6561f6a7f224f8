/*
 * Turns the input surface view's hit test into an (x, y) predicate that tells whether the view
 * takes a touch there.
 */
package com.taldevik.launcher

import com.taldevik.launcher.ui.InputSurfaceView

internal class InputSurfaceViewTakesTouchAt(private val view: InputSurfaceView) : (Float, Float) -> Boolean {
    override fun invoke(x: Float, y: Float) = view.takesTouchAt(x, y)
}
