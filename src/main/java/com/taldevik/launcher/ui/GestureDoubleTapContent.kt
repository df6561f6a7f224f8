/*
 * Shows one delay control for the double-tap gesture and reports each edit through change as a
 * copy of the given config.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/** Double-tap card content: the delay setting between the two taps. */
@Composable
internal fun ColumnScope.GestureDoubleTapContent(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit
) {
    // The displayed value comes from config, so it updates only when the caller recomposes with
    // the copy that carries the new doubleTapDelay.
    GestureDelay(
        title = stringResource(R.string.gesture_double_delay),
        value = config.doubleTapDelay,
        onChange = { change(config.copy(doubleTapDelay = it)) }
    )
}
