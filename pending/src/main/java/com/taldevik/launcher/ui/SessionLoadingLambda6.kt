/*
 * Draws one rounded progress segment out of a row of twelve. It sets the segment's fill from the
 * loaded ratio and adds an optional sine pulse.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.sin

private fun DrawScope.sessionLoadingLambda6(
    index: Int,
    count: Int,
    total: Int,
    palette: Palette,
    animated: Boolean,
    progress: State<Float>
) {
    // The filled share is clamped to 0.45–1 before scaling to twelve. For example, count 3 and
    // total 10 give 0.3, clamped to 0.45, so 5.4, filling indices 0–5.
    val filled = if (index < (count.toFloat() / total.toFloat()).coerceIn(0.45f, 1f) * 12) {
        // Filled segments fade by index, from 0.92 at index 0 to 0.425 at index 11.
        palette.progress.copy(alpha = 0.92f - index * 0.045f)
    } else {
        palette.progress.copy(alpha = 0.16f)
    }
    val pulseAlpha = if (animated) {
        // Each loop of progress from 0 to 1 gives one full sine cycle, so the multiplier swings
        // between 0.58 and 0.86.
        0.72f + sin(progress.value * PI.toFloat() * 2f) * 0.14f
    } else {
        0.9f
    }
    drawRoundRect(
        color = filled.copy(alpha = filled.alpha * pulseAlpha),
        topLeft = Offset(index * 30f, size.height * 0.82f),
        size = Size(18f, 7f),
        cornerRadius = CornerRadius(6f, 6f)
    )
}
