/*
 * Passes a hold flag to the activity's composed-output hold as a function value.
 */
package com.taldevik.launcher

internal class HoldComposedOutputAction(private val activity: SessionActivity) : ((Boolean) -> Unit) {
    override fun invoke(hold: Boolean) = activity.holdComposedOutput(hold)
}
