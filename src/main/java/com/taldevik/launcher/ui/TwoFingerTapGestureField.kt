/*
 * Binds the two-finger tap action to a GestureActionField using an option list supplied by the
 * caller.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun TwoFingerTapGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    // A pick returns through change as a copy of config with twoFingerTapAction replaced and the
    // rest kept.
    GestureActionField(
        id = "two-tap",
        label = R.string.gesture_two_tap,
        value = config.twoFingerTapAction,
        options = actions,
        onChange = { change(config.copy(twoFingerTapAction = it)) },
    )
}
