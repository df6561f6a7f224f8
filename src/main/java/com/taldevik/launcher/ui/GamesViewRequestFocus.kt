package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Effect that moves focus to the confirm button; a failing request is ignored. */
internal fun requestOkFocus(ok: FocusRequester): suspend CoroutineScope.() -> Unit = {
    runCatching { ok.requestFocus() }
}
