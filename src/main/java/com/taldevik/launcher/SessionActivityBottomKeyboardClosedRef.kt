/*
 * Function value that tells the activity its bottom keyboard has closed.
 */
package com.taldevik.launcher

internal class SessionActivityBottomKeyboardClosedRef(
    private val activity: SessionActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.bottomKeyboardClosed()
    }
}
