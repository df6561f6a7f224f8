package com.taldevik.launcher

internal class SessionActivitySecondScreenPresentation3(
    private val activity: SessionActivity,
) : Function0<Unit> {
    /**
     * Forwards each invocation to activity.closeBottomPanel and holds no state itself.
     */
    override fun invoke() {
        activity.closeBottomPanel()
    }
}
