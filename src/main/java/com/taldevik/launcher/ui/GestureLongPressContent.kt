/*
 * Fills the card with the long-press action picker and then the hold options. Every edit goes out
 * through change as a copy of config with exactly one field replaced.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

/** Long-press card content: the action picker followed by the hold options. */
@Composable
internal fun ColumnScope.GestureLongPressContent(
    config: TouchGestureConfig,
    actions: List<String>,
    change: (TouchGestureConfig) -> Unit
) {
    // The actions list is passed straight through as the options, and a pick replaces only
    // longPressAction.
    GestureActionField(
        id = "long-press",
        label = R.string.gesture_long_press,
        value = config.longPressAction,
        options = actions,
        onChange = { change(config.copy(longPressAction = it)) }
    )
    // The current action is passed read-only here, while mouse behavior and longPressDelay can
    // each be edited.
    GestureHoldOptions(
        action = config.longPressAction,
        mouseBehavior = config.longPressMouseBehavior,
        onMouseBehavior = { change(config.copy(longPressMouseBehavior = it)) },
        durationMs = config.longPressDelay,
        onDuration = { change(config.copy(longPressDelay = it)) }
    )
}
