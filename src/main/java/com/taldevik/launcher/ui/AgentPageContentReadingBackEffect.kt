package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun agentPageContentReadingBackEffect(list: LazyListState, readingBack: MutableState<Boolean>) {
    // snapshotFlow emits only when canScrollForward changes, never repeating an equal value.
    snapshotFlow { list.canScrollForward }.collect(ReadingBackCollector(readingBack))
}

/** Keeps [readingBack] true while the list can still scroll forward: the user is reading back. */
internal class ReadingBackCollector(private val readingBack: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        readingBack.value = value
    }
}
