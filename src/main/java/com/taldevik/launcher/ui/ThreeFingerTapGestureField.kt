/*
 * Binds the three-finger tap action to a GestureActionField whose choices come from the caller
 * rather than from a fixed TouchGestureConfig list.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun ThreeFingerTapGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    // Each pick yields a copy of config with threeFingerTapAction set and every other setting
    // kept.
    GestureActionField(
        id = "three-tap",
        label = R.string.gesture_three_tap,
        value = config.threeFingerTapAction,
        options = actions,
        onChange = { change(config.copy(threeFingerTapAction = it)) },
    )
}
