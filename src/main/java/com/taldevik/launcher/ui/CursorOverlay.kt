/*
 * Draws a software cursor on a full-screen canvas. It uses either the given bitmap, placed so its
 * hotspot lands on the pointer position, or, when no bitmap is given, a white arrow with a dark
 * purple outline. The position is read through a lambda inside the draw block, so pointer movement
 * only redraws and does not recompose. The block is remembered and rebuilt only when a value it
 * captures changes.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Software cursor drawn over the whole screen. The draw lambda reads live state
 * on every frame via [positionOf].
 */
@Composable
fun CursorOverlay(
    positionOf: () -> Offset,
    visible: Boolean,
    scale: Float,
    bitmap: ImageBitmap? = null,   // cursor image; the vector arrow is drawn when null
    hotspotX: Int = 0,
    hotspotY: Int = 0,
    cursorSize: Float = 1f,
) {
    // When hidden, no Canvas is emitted, so nothing is drawn.
    if (!visible) return
    val draw: DrawScope.() -> Unit = remember(positionOf, bitmap, cursorSize, hotspotX, hotspotY, scale) {
        {
            val p = positionOf()
            if (bitmap != null) {
                // The image size is scaled by cursorSize and clamped to at least one pixel; for
                // example, a 32-px image at 0.01 gives 0.32, which truncates to 0 and is raised to
                // 1.
                val w = (bitmap.width * cursorSize).toInt().coerceAtLeast(1)
                val h = (bitmap.height * cursorSize).toInt().coerceAtLeast(1)
                // Anchor the cursor at its hotspot: offset the image back by the hotspot.
                drawImage(bitmap, dstOffset = IntOffset((p.x - hotspotX * cursorSize).toInt(), (p.y - hotspotY * cursorSize).toInt()), dstSize = IntSize(w, h), filterQuality = FilterQuality.Low)
            } else {
                // Base unit of the arrow: at scale 2, s is 22, so the left edge runs 1.45 × 22 ≈
                // 31.9 px down from the tip.
                val s = 11f * scale
                val tip = p
                // A seven-point outline: the tip, down the left edge, in to the notch, down and
                // across the tail, back up to the inner corner, out to the right wing, then closed
                // back to the tip.
                val poly = Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(tip.x, tip.y + 1.45f * s)
                    lineTo(tip.x + 0.36f * s, tip.y + 1.12f * s)
                    lineTo(tip.x + 0.62f * s, tip.y + 1.62f * s)
                    lineTo(tip.x + 0.84f * s, tip.y + 1.52f * s)
                    lineTo(tip.x + 0.58f * s, tip.y + 1.02f * s)
                    lineTo(tip.x + 1.02f * s, tip.y + 1.02f * s)
                    close()
                }
                drawPath(poly, Color.White)
                // The stroke is drawn after the fill so the outline stays on top of the white
                // body; its width follows scale.
                drawPath(poly, Color(0xFF1B0730), style = Stroke(width = 1.5f * scale))
            }
        }
    }
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = draw)
}
