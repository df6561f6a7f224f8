/*
 * Function value that forwards a tap to the activity's tapQam.
 */
package com.taldevik.launcher

internal class SessionActivityTapQamRef(
    private val activity: SessionActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.tapQam()
    }
}
