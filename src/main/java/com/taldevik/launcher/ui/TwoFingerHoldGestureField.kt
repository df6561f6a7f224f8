/*
 * Shows an action picker for the two-finger hold gesture with caller-supplied choices, then
 * GestureHoldOptions for its mouse behavior and delay, with all edits reported through change.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun TwoFingerHoldGestureField(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit,
) {
    GestureActionField(
        id = "two-hold",
        label = R.string.gesture_two_hold,
        value = config.twoFingerHoldAction,
        options = actions,
        onChange = { change(config.copy(twoFingerHoldAction = it)) },
    )
    // Also receives the current hold action, and each callback copies config with only its own
    // field changed.
    GestureHoldOptions(
        action = config.twoFingerHoldAction,
        mouseBehavior = config.twoFingerHoldMouseBehavior,
        durationMs = config.twoFingerHoldDelay,
        onMouseBehavior = { change(config.copy(twoFingerHoldMouseBehavior = it)) },
        onDuration = { change(config.copy(twoFingerHoldDelay = it)) },
    )
}
