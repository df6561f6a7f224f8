/*
 * Pins a guide image off the main thread, then reports the outcome through note and bumps
 * libraryRevision.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.webkit.CookieManager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun guidesPanelPinAndNote(image: String, pinnedMsg: String, pinFailedMsg: String, context: Context, game: String, note: MutableState<String?>, libraryRevision: MutableIntState) {
    // Cookies for the image URL come from the WebView cookie store and may be null.
    val cookies = CookieManager.getInstance().getCookie(image)
    val file = withContext(Dispatchers.IO) { guidesPanelPin(context, game, image, cookies) }
    // A null file selects the failure message.
    note.value = if (file != null) pinnedMsg else pinFailedMsg
    // Incremented even on failure, so readers of libraryRevision load the library again.
    libraryRevision.intValue += 1
}
