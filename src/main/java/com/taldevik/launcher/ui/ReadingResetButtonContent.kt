/*
 * Provides a button that leaves reading mode by setting readingState to false.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

private class ReadingResetButtonContent(
    private val readingState: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The remember call has no keys, so the click lambda is made once and keeps the
        // readingState it first captured.
        PadTextButton(remember { { readingState.value = false } }) { Text(stringResource(R.string.input_reading_cancel)) }
    }

}
