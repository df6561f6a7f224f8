/*
 * Suspends until the next frame, then requests focus, discarding any exception the request throws.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusAfterFrame(first: FocusRequester) {
    withFrameNanos {}
    runCatching { first.requestFocus() }
}
