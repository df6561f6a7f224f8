package com.taldevik.launcher.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** [modifier] with the shoulder buttons stepping back ([onPrevious], L1) and on ([onNext], R1). */
fun bumpers(modifier: Modifier, onPrevious: () -> Unit, onNext: () -> Unit): Modifier =
    modifier.onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (e.key) {
            Key.ButtonL1 -> { onPrevious(); true }
            Key.ButtonR1 -> { onNext(); true }
            else -> false
        }
    }
