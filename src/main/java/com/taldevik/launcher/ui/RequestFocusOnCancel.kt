package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Focuses [requester], swallowing any failure.
 */
suspend fun requestFocusOnCancel(requester: FocusRequester) {
    // Throws if the requester isn't attached yet; the failure becomes a no-op.
    runCatching { requester.requestFocus() }
}
