package com.taldevik.launcher

import com.taldevik.launcher.input.OnScreenControls

/** Second touch predicate registration for on-screen controls. */
internal class OnScreenControlsTakesTouchAt2(private val controls: OnScreenControls) : (Float, Float) -> Boolean {
    /**
     * Gives the same result as OnScreenControlsTakesTouchAt because both query the same
     * takesTouchAt.
     */
    override fun invoke(x: Float, y: Float) = controls.takesTouchAt(x, y)
}
