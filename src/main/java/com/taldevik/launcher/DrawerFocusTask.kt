package com.taldevik.launcher

import android.util.Log

import androidx.compose.runtime.withFrameNanos

/** Moves focus into the drawer once it is open, or releases drawer input when it is closed. */
internal class DrawerFocusTask(
    private val activity: SessionActivity,
) {
    suspend fun execute() {
        // A closed drawer only releases held direction input and skips focusing.
        if (!activity.drawerOpen) {
            activity.releaseDrawerDirection()
            return
        }
        activity.syncLossless()
        // Held pad input is released before the drawer takes focus.
        activity.releasePads()
        // Wait one frame so the drawer is composed before requesting focus.
        withFrameNanos {}
        // The result is only logged; a failed focus request is not retried.
        val focused = activity.focusDrawer()
        Log.i(
            "SessionActivity",
            "drawer root focus requested=$focused docked=${activity.drawerDocked}",
        )
    }
}
