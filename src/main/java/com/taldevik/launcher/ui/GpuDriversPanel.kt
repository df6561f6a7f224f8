package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

// Scrolls just far enough that the bottom edge of `top` lines up with the bottom of the viewport.
private suspend fun scrollToReveal(viewport: LayoutCoordinates, top: LayoutCoordinates, scroll: ScrollState) {
    // Adding scroll.value turns the viewport-relative y into a content offset. For example, a
    // bottom edge at 900 while scrolled 300 gives 1200.
    val targetTop = viewport.localPositionOf(top, Offset(0f, top.size.height.toFloat())).y + scroll.value
    // Clamped at zero because content ending above the viewport bottom needs no scroll.
    scroll.animateScrollTo((targetTop - viewport.size.height).toInt().coerceAtLeast(0))
}
