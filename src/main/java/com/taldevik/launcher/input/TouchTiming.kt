/*
 * Shared touch time limits and a scroll step, as compile-time constants.
 */
package com.taldevik.launcher.input

/** Touch timing/threshold constants. */
object TouchTiming {
    const val DOUBLE_TAP_MS = 300L
    const val HOLD_MS = 500L
    /**
     * Separate from ThreeFingerTap's own private TAP_MS, which is 350.
     */
    const val TAP_MS = 300L
    const val CLICK_MS = 30L
    const val SCROLL_STEP_PX = 36f
}
