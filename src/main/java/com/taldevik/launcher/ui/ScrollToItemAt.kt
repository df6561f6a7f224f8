package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolls the list so that the given item sits at the given pixel offset.
internal suspend fun scrollToItemAt(state: LazyListState, index: Int, offset: Int) =
    state.scrollToItem(index, offset)
