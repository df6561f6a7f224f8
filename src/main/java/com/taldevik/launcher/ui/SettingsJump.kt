package com.taldevik.launcher.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced

/** Jump target set by the settings search; the destination screen reads it to bring the
 *  matching label into view. */
object SettingsJump {
    /** `at`: uptimeMillis stamp of when the jump was requested. */
    class Target(
        val label: String,
        val at: Long = SystemClock.uptimeMillis(),
    )

    /**
     * Compose state, so screens reading it recompose when it changes. Null means no jump is
     * pending.
     */
    var target by mutableStateOf<Target?>(null)

    /**
     * Each call makes a new Target, so asking twice for the same label still counts as a change.
     */
    fun to(label: String) { target = Target(label) }
}

/** Honour setting jumps for only five seconds after a result is chosen. */
private const val JUMP_WINDOW_MS = 5000L

/**
 * Whether [searchTarget] rows in this part of the tree may claim a pending
 * search jump. Defaults to true.
 */
val LocalSearchTargets = staticCompositionLocalOf { true }

/**
 * The scroll position that centres a row of [rowHeight] at [rowTop] in a
 * viewport [page] tall, within content [content] tall — clamped so it never
 * runs past either end.
 */
internal fun centeredScroll(
    rowTop: Float,
    rowHeight: Float,
    page: Float,
    content: Float,
): Float {
    // Worked example: a row at 900 and 100 tall, in a 600 viewport over 2000 of content, gives 900
    // + 50 - 300 = 650, which lies within 0..1400.
    val centred = rowTop + rowHeight / 2f - page / 2f
    // The upper bound is floored at zero because content shorter than the viewport would make it
    // negative, and coerceIn throws when its maximum is below its minimum.
    return centred.coerceIn(0f, (content - page).coerceAtLeast(0f))
}

/**
 * The viewport's rect *in the row's own coordinates*, given the scroll that
 * centres the row, or null when no ancestor is taller than its parent.
 */
private fun pageAround(row: LayoutCoordinates): Rect? {
    var box = row
    while (true) {
        val parent = box.parentCoordinates ?: return null
        // The first ancestor taller than its own parent is taken as the scrolled
        // content, and that parent as the viewport.
        if (box.size.height > parent.size.height) {
            // The row's top edge, in the box's coordinates.
            val top = box.localPositionOf(row, Offset.Zero).y
            // Where the row must land: vertically centred in the viewport.
            val target = centeredScroll(
                rowTop = top,
                rowHeight = row.size.height.toFloat(),
                page = parent.size.height.toFloat(),
                content = box.size.height.toFloat(),
            )
            // Offset from the row's top to the top of the centred viewport; it is
            // not clamped to the parent.
            val delta = target - top
            // With top 900 and target 650, delta is -250, so the rect runs from -250 to 350 in the
            // row's coordinates, one viewport tall.
            return Rect(0f, delta, row.size.width.toFloat(), delta + parent.size.height)
        }
        box = parent
    }
}

/**
 * Scrolls this settings row into view and pulses it when a search jump
 * targets [label].
 */
@Composable
fun Modifier.searchTarget(label: String): Modifier {
    val p = LocalPalette.current
    val pulse = remember { Animatable(0f) }
    val revealer = remember { BringIntoViewRequester() }
    // This is a plain array, not state, so writing coordinates from onPlaced never triggers
    // recomposition.
    val rowCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val activeTarget = remember { mutableStateOf<SettingsJump.Target?>(null) }

    // Claim the pending target for this label, if it is still fresh.
    val target = SettingsJump.target.takeIf { LocalSearchTargets.current }
    if (target != null && target.label == label) {
        SideEffect {
            // The identity check lets only the first claimant with this label consume the target.
            // A target replaced in the meantime is left alone, and a stale one is cleared but not
            // shown.
            if (SettingsJump.target === target) {
                SettingsJump.target = null
                if (SystemClock.uptimeMillis() - target.at <= JUMP_WINDOW_MS) {
                    activeTarget.value = target
                }
            }
        }
    }
    activeTarget.value?.let { target ->
        LaunchedEffect(target) {
            // Wait one frame so the row has been placed.
            withFrameNanos { Unit }
            // Centre the row in its scroll container when its coordinates are known.
            val rect = rowCoords[0]?.takeIf { it.isAttached }?.let(::pageAround)
            revealer.bringIntoView(rect)
            // Pulse twice.
            repeat(2) {
                pulse.animateTo(1f, tween(220))
                pulse.animateTo(0f, tween(420))
            }
            // Clearing this ends the effect, so a later jump to the same label starts a fresh one.
            activeTarget.value = null
        }
    }
    return this
        .bringIntoViewRequester(revealer)
        .onPlaced { rowCoords[0] = it }
        .drawBehind {
            // Nothing is drawn while idle.
            if (pulse.value > 0f) {
                drawRect(p.signal.copy(alpha = 0.28f * pulse.value))
            }
        }
}
