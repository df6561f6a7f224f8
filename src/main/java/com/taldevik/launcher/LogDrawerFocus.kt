package com.taldevik.launcher

import android.util.Log
import androidx.compose.runtime.withFrameNanos

internal suspend fun SessionActivity.logDrawerFocus() {
    if (!drawerOpen) {
        releaseDrawerDirection()
        return
    }
    // Runs whenever the drawer is open, even without controller ownership.
    syncLossless()
    if (!menuOwnsController) {
        releaseDrawerDirection()
        return
    }
    // Release held pad input, then wait a frame before focusing the drawer.
    releasePads(backTapOpenedDrawer)
    // Suspends until the next frame.
    withFrameNanos { }
    val focused = focusDrawer()
    Log.i("SessionActivity", "drawer root focus requested=$focused docked=$drawerDocked")
}
