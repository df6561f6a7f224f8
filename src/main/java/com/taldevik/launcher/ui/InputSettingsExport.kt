/*
 * Saves layout text to a chosen document on the IO dispatcher and reports a failed save through a
 * shared error state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportInputLayout(
    context: Context,
    uri: Uri,
    text: String,
    error: MutableState<String?>
) {
    val saved = withContext(Dispatchers.IO) {
        saveInputLayoutFile(context, uri, text)
    }
    // A successful save leaves any earlier error message in place.
    if (!saved) error.value = context.getString(R.string.input_save_failed)
}
