/*
 * Reports whether the given integer is taken in DualScreen, via dualScreen.taken.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.DualScreen

internal class SessionActivityKeyboardBelongsOnPrimary(val dualScreen: DualScreen) : (Int) -> Boolean {
    override fun invoke(p1: Int) = dualScreen.taken(p1)
}
