/*
 * When scrolling is set, animates the tab strip so the selected tab's center sits in the middle of
 * the viewport.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private suspend fun scrollToSelectedTab(
    scrolling: Boolean,
    scroll: ScrollState,
    selectedIndex: Int,
    tab: Float,
    scope: BoxWithConstraintsScope,
    density: Float
) {
    if (scrolling) {
        // Index 2, tab 100, maxWidth 300 and density 2 give (208 + 50 - 150) * 2 = 216 pixels; a
        // negative result becomes 0.
        val target = (selectedIndex * (tab + 4f) + tab / 2 - scope.maxWidth.value / 2)
            .let { (it * density).roundToInt().coerceAtLeast(0) }
        scroll.animateScrollTo(target)
    }
}
