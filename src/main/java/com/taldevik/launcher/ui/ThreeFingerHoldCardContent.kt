/*
 * Edits the three-finger hold gesture: an action picker first, then hold options that depend on
 * the current action.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

internal class ThreeFingerHoldCardContent(
    private val config: TouchGestureConfig,
    private val actions: List<String>,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    operator fun invoke(GestureCard: ColumnScope) {
        GestureActionField("three-hold", R.string.gesture_three_hold, config.threeFingerHoldAction, actions) { change(config.copy(threeFingerHoldAction = it)) }
        // Both callbacks copy the same config snapshot, so each replaces only its own field,
        // either mouse behavior or delay. The current action is passed in alongside them.
        GestureHoldOptions(config.threeFingerHoldAction, config.threeFingerHoldMouseBehavior, config.threeFingerHoldDelay, { change(config.copy(threeFingerHoldMouseBehavior = it)) }, { change(config.copy(threeFingerHoldDelay = it)) })
    }
}
