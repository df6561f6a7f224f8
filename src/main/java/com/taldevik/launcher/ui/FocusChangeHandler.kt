/*
 * Keeps a shared focused-key state in step with one row's focus changes.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Tracks which row key currently holds focus.
 */
internal class FocusChangeHandler(
    private val key: String,
    private val focusedKeyDelegate: MutableState<String?>
) {
    operator fun invoke(focusState: FocusState) {
        // Clears the state only while it still holds this key, so a row that has just taken focus
        // keeps it.
        if (focusState.isFocused) focusedKeyDelegate.value = key
        else if (focusedKeyDelegate.value == key) focusedKeyDelegate.value = null
    }
}
