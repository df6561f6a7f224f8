/*
 * Wraps the activity's menu mode picker as a no-argument callback.
 */
package com.taldevik.launcher

internal class PickMenuModeAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke() = activity.pickMenuMode()
}
