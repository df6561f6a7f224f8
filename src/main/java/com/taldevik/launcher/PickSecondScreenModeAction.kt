/*
 * Passes a chosen second-screen mode to the activity's picker as a one-argument callback.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.SecondScreenMode

internal class PickSecondScreenModeAction(private val activity: SessionActivity) : (SecondScreenMode) -> Unit {
    override fun invoke(mode: SecondScreenMode) = activity.pickSecondScreenMode(mode)
}
