package com.taldevik.launcher.session

object SessionVisibilityPolicy {
    fun isHidden(
        activityStarted: Boolean, defaultDisplayOn: Boolean,
        activityOnDefaultDisplay: Boolean, activityDisplayOn: Boolean,
        xrActivityVisible: Boolean = false,
    ): Boolean {
        // Uses the screen state of whichever display hosts the activity.
        val on = if (activityOnDefaultDisplay) defaultDisplayOn else activityDisplayOn
        return !sessionHasVisibleSurface(activityStarted, on, xrActivityVisible)
    }

    /**
     * Whether the second screen closes when the session activity stops: not when the stop only
     * means the screen went off, nor while the menu sits on the bottom screen, nor while the agent's
     * attachment picker (which covers the activity) is open.
     */
    fun shouldCloseSecondScreenOnStop(screenOff: Boolean, menuOnBottom: Boolean, picking: Boolean): Boolean =
        !screenOff && !menuOnBottom && !picking
}
