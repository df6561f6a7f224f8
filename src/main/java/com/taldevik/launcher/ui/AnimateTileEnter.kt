package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

/**
 * Staggered tile entry: this entry animates in after a delay that grows with its
 * index, capped at index 11 so the tail doesn't wait forever. The stagger index
 * is the entry's position in the VISIBLE (filtered) list, so a filter reveal
 * cascades by position. [enter] is 0..1; an already-entered tile is skipped.
 */
internal suspend fun animateTileEnter(enter: Animatable<Float, AnimationVector1D>, visible: List<LibraryEntry>, e: LibraryEntry) {
    if (enter.value >= 1f) return
    val vi = visible.indexOfFirst { it.key == e.key }
    // An index of 3 waits Motion.ms(84). An index of 11 or more waits Motion.ms(308). An entry
    // missing from visible (-1) counts as 0, so it waits Motion.ms(0).
    delay(Motion.ms(minOf(vi.coerceAtLeast(0), 11) * 28))
    enter.animateTo(1f, Motion.tw(320))
}
