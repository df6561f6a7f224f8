package com.taldevik.launcher.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput

/**
 * The controller's A button confirms: with [enabled], its release runs [onConfirm] (the press is
 * consumed too, so it reaches nothing else). [HeldKeys.confirm] tells whether A is down.
 */
fun Modifier.controllerConfirm(enabled: Boolean = true, onConfirm: (() -> Unit)? = null): Modifier =
    onPreviewKeyEvent { e ->
        // The held state follows A while it is down, for focus moves that wait for the release.
        if (e.key == Key.ButtonA) HeldKeys.confirm = e.type == KeyEventType.KeyDown
        if (!enabled || onConfirm == null || e.key != Key.ButtonA) return@onPreviewKeyEvent false
        if (e.type == KeyEventType.KeyUp) onConfirm()
        true
    }

/** The controller's B button runs [onBack] on release (the press is consumed too). */
fun Modifier.controllerBack(onBack: () -> Unit): Modifier =
    onPreviewKeyEvent { e ->
        if (e.nativeKeyEvent.keyCode != AndroidKeyEvent.KEYCODE_BUTTON_B) return@onPreviewKeyEvent false
        if (e.type == KeyEventType.KeyUp) onBack()
        true
    }

/** Swallows every touch that reaches this element, so nothing behind it gets one. */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

/** A tap on this element (and not on a child that takes it) runs [onTap]. */
fun Modifier.tapOutside(onTap: () -> Unit): Modifier = pointerInput(onTap) {
    detectTapGestures { onTap() }
}
