package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Ends the current track drag. */
class FinishDragAction(private val dragState: DragState, private val listState: LazyListState, private val scope: CoroutineScope, private val onDrop: (List<SoundRow>) -> Unit, private val working: MutableState<List<SoundRow>?>, private val dragTo: MutableIntState, private val dragId: MutableState<String?>, private val dragTotal: MutableFloatState) : () -> Unit {

    /**
     * Forwards every captured field to finishDrag, so an instance can be passed wherever a
     * no-argument () -> Unit action is expected.
     */
    override fun invoke() {
        finishDrag(dragState,listState,scope,onDrop,working,dragTo,dragId,dragTotal)
    }
}
