/*
 * Function value that forwards a tap to the activity's tapSteamButton.
 */
package com.taldevik.launcher

internal class SessionActivityTapSteamButtonRef(
    private val activity: SessionActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.tapSteamButton()
    }
}
