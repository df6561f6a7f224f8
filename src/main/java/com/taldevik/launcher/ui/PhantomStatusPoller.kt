package com.taldevik.launcher.ui

import kotlinx.coroutines.delay

/**
 * Refreshes the phantom status every 2 s while [settling], then once more at the end.
 */
suspend fun phantomStatusPoller(
    settling: Boolean,
    actions: FrontEndActions,
) {
    while (settling) {
        delay(2000)
        actions.onRefreshPhantomStatus()
    }
    // Runs even when settling starts false, giving one immediate refresh.
    actions.onRefreshPhantomStatus()
}
