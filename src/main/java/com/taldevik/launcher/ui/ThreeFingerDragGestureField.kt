/*
 * Binds the three-finger drag action to a GestureActionField that offers the same fixed
 * PAN_ACTIONS list as the two-finger drag field.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun ThreeFingerDragGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    // A selection comes back as a copied config with only threeFingerDragAction changed, and
    // nothing is kept here.
    GestureActionField(
        id = "three-drag",
        label = R.string.gesture_three_drag,
        value = config.threeFingerDragAction,
        options = TouchGestureConfig.PAN_ACTIONS,
        onChange = { change(config.copy(threeFingerDragAction = it)) },
    )
}
