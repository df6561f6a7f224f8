package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A sheet pulled down from the top of the hero. [open] is the state asked for; [shown] stays true
 * until a close has finished sliding away. A drag goes [beginDrag], [drag] per move (px, down
 * positive) and [settle] with the release velocity and the travel that counts as fully open.
 */
class DropSheetState(private val scope: CoroutineScope) {
    private var openState by mutableStateOf(false)

    /** Pulled-down distance in px. */
    val offset = Animatable(0f)

    var shown by mutableStateOf(false)
        private set

    var engaged by mutableStateOf(false)
        private set

    private var travel = 1f

    var open: Boolean
        get() = openState
        set(value) {
            openState = value
            if (value) shown = true
            scope.launch {
                offset.animateTo(if (value) travel else 0f)
                if (!openState) shown = false
            }
        }

    fun beginDrag() {
        engaged = true
        shown = true
    }

    fun drag(dy: Float) {
        scope.launch { offset.snapTo((offset.value + dy).coerceAtLeast(0f)) }
    }

    /** Opens on a downward fling or past half the [travelPx]; else closes. */
    fun settle(velocity: Float, travelPx: Float) {
        engaged = false
        travel = travelPx.coerceAtLeast(1f)
        open = velocity > 1000f || velocity >= -1000f && offset.value > travel / 2f
    }
}

@Composable
fun rememberDropSheetState(): DropSheetState {
    val scope = rememberCoroutineScope()
    return remember { DropSheetState(scope) }
}
