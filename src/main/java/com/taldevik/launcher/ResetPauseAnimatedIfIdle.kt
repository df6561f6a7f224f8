package com.taldevik.launcher

import com.taldevik.launcher.session.SessionState

fun resetPauseAnimatedIfIdle(activity: SessionActivity) {
    // Clear the pause animation once the session is neither manually paused nor suspended.
    if (!SessionState.manualPause && !SessionState.suspended) {
        activity.pauseAnimated = false
    }
}
