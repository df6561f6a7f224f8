package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Effect body that moves focus to the cancel button, ignoring a requester that is not attached yet.
internal fun requestCancelFocus(requester: FocusRequester): suspend CoroutineScope.() -> Unit = {
    runCatching { requester.requestFocus() }
}
