/*
 * Runs one press of the voice button as a pointer loop. The press starts listening, then drag
 * offsets and release timing decide whether to lock, cancel, finish and send, or fall back to a
 * plain toggle tap. drag is reset to zero whenever the press ends.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Long press talks, slide up locks, slide left cancels, and a quick tap locks the dictation.
 */
internal suspend fun AwaitPointerEventScope.voiceButtonGesture(
    voice: AgentVoice,
    context: Context,
    lockPx: Float,
    cancelPx: Float,
    toggle: () -> Unit,
    start: State<() -> Unit>,
    drag: MutableState<Offset>,
    send: State<() -> Unit>,
) {
    // The press is read in the Initial pass and consumed, so parent handlers do not also act on
    // it.
    val down = awaitFirstDown(pass = PointerEventPass.Initial); down.consume()
    if (voice.listening || !voiceReady(context)) {
        // While listening, or before voice is ready, the button acts as a plain tap.
        waitForUpOrCancellation(PointerEventPass.Initial)?.let { up ->
            up.consume(); toggle()
        }
        return
    }
    start.value()
    // If start did not begin listening, released is already true and the loop is skipped.
    var released = !voice.listening
    try {
        while (!released) {
            val current = awaitPointerEvent(PointerEventPass.Initial)
                .changes.firstOrNull { it.id == down.id }
                ?: break
            if (!current.pressed && current.isConsumed) break
            current.consume(); drag.value = current.position - down.position
            if (!voice.listening) { released = true; continue }
            when {
                // Lock is tested before cancel, so with lockPx and cancelPx both 100, a drag to
                // (-150, -150) locks.
                drag.value.y < -lockPx -> { voice.locked = true; released = true }
                drag.value.x < -cancelPx -> { voice.cancel(); released = true }
                !current.pressed -> {
                    // With a 500 ms long-press timeout the cutoff is 250 ms, so a release after
                    // 200 ms within touch slop locks instead of sending.
                    val quickTap = current.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis / 2 &&
                        drag.value.getDistance() < viewConfiguration.touchSlop
                    if (quickTap) voice.locked = true else voice.finish(send.value)
                    released = true
                }
            }
        }
    } finally {
        drag.value = Offset.Zero
        // Reached with released still false when the pointer vanishes, its release is consumed
        // elsewhere, or the coroutine is cancelled. An unlocked session is then finished without
        // the send callback.
        if (!released && voice.listening && !voice.locked) voice.finish()
    }
}
