package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun agentPageContentReadingBackEffect(list: LazyListState, readingBack: MutableState<Boolean>) {
    // snapshotFlow emits only when canScrollForward changes, never repeating an equal value.
    snapshotFlow { list.canScrollForward }.collect(ReadingBackCollector(readingBack))
}
