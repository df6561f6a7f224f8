package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Offset

// Shows the current step, if any, anchored relative to `offset`.
@Composable fun StepsLayer(offset: Offset) {
    // With no step, neither the layer nor its back handler is composed.
    val step = Steps.step ?: return
    val open = Steps.open
    BackHandler(open) { Steps.fold() } // Android back folds the step
    // keyed, so a new step restarts every `remember`.
    key(step) {
        // The anchor is shifted by minus `offset` into this layer's coordinates, so offset (10,
        // 20) moves it left 10 and up 20.
        StepOut(
            open = Steps.open,
            anchor = step.anchor.translate(-offset),
            side = step.side,
            accent = step.accent,
            onFold = { Steps.fold() },
            onClosed = { Steps.closed(step) },
            chipCorner = step.pillCorner,
            maxWidth = step.maxWidth,
            holder = step.items,
            handle = step.header,
            content = step.body,
        )
    }
}
