/*
 * Asks the activity whether a control takes a touch at the given coordinates.
 */
package com.taldevik.launcher

private class SessionActivityControlTouchTest(val activity: SessionActivity) : (Float, Float) -> Boolean {
    override fun invoke(p1: Float, p2: Float) = activity.controlTakesTouchAt(p1, p2)
}
