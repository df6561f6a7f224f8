package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Scrolls the tab strip so the selected drawer tab is centred, when
 * scrolling is enabled; otherwise does nothing.
 */
internal suspend fun BoxWithConstraintsScope.scrollToSelectedTab(
    scrolling: Boolean,
    scroll: ScrollState,
    selectedIndex: Int,
    tab: Float,
    density: Float,
) {
    if (!scrolling) return
    val spacing = 4f
    // Tab sizes are in dp and density converts them to pixels. For example, index 2, tab 100,
    // maxWidth 300, density 2 gives (208 + 50 - 150) * 2 = 216.
    val offsetPx =
        (selectedIndex * (tab + spacing) + tab / 2f - maxWidth.value / 2f) *
            density
    // Clamped at 0 because tabs near the start give negative offsets.
    scroll.animateScrollTo(offsetPx.roundToInt().coerceAtLeast(0))
}
