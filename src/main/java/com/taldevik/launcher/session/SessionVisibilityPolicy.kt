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
}
