/*
 * Passes each finished edit of an Android text field to whatever callback the State holds at that
 * moment, so swapping the callback needs no new watcher.
 */
package com.taldevik.launcher.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.State

class AdbTextFieldWatcher internal constructor(
    internal val onValueChangeLatest: State<(String) -> Unit>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val function = onValueChangeLatest.value
        // A null Editable is reported as an empty string.
        function.invoke(s?.toString() ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
