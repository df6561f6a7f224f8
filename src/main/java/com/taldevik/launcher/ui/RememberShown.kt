package com.taldevik.launcher.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * The shown state of a dialog or sheet: it animates in on first composition, and closing is
 * done by setting `targetState = false`; once the exit animation has finished, [onEnd] runs.
 */
@Composable
fun rememberShown(onEnd: () -> Unit = {}): MutableTransitionState<Boolean> {
    val state = remember { MutableTransitionState(false).apply { targetState = true } }
    val end by rememberUpdatedState(onEnd)
    LaunchedEffect(state) {
        snapshotFlow { !state.targetState && !state.currentState && state.isIdle }.first { it }
        end()
    }
    return state
}
