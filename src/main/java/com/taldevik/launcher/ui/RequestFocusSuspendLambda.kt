package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester

// Declare requestFocusSafely as top-level suspend function
suspend fun requestFocusSafely(cancelFocus: FocusRequester) {
    // A failed request, such as from a requester not yet attached, is swallowed and focus stays
    // where it was.
    runCatching { cancelFocus.requestFocus() }
}
