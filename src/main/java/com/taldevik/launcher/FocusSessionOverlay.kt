package com.taldevik.launcher

import androidx.compose.runtime.withFrameNanos

suspend fun focusSessionOverlay(activity: SessionActivity) {
    // With achievements closed, pads are not released and focus is untouched.
    if (!activity.achievementsOpen) return
    activity.releasePads()
    // Wait one frame before focusing the overlay.
    withFrameNanos { }
    activity.sessionOverlay.requestFocus()
}
