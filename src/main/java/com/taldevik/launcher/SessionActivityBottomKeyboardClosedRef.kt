package com.taldevik.launcher

internal class SessionActivitySecondScreenPresentation4(
    private val activity: SessionActivity,
) : Function0<Unit> {
    /**
     * Forwards each invocation to activity.bottomKeyboardClosed and holds no state itself.
     */
    override fun invoke() {
        activity.bottomKeyboardClosed()
    }
}
