package com.taldevik.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** How the hero art is shaded, derived from its brightness and palette. */
internal class HeroLook(brightness: Float, val light: Boolean, val background: Color) {
    // 0 for images at or below 0.28 brightness, rising to 1 at 0.78.
    val pale = ((brightness - 0.28f) / 0.5f).coerceIn(0f, 1f)
    // Dark-palette images are dimmed further the paler they are.
    val dim = if (light) 1f else 1f - 0.4f * pale

    /**
     * Every alpha below is multiplied by strength, so 0 leaves the art unshaded; a fully pale
     * dark-palette image at strength 1 gets a 0.42 flat wash.
     */
    fun DrawScope.shade(size: Size, strength: Float) {
        // Flat wash; on a dark palette its alpha grows with paleness.
        drawRect(background.copy(alpha = (if (light) 0.10f else 0.12f + 0.30f * pale) * strength), size = size)
        // The gradient is centred at 22% width, 55% height and fades out one radius (55% of the
        // width) away.
        drawRect(
            Brush.radialGradient(
                center = Offset(size.width * 0.22f, size.height * 0.55f),
                radius = size.width * 0.55f,
                colorStops = arrayOf(
                    0f to background.copy(alpha = (if (light) 0.50f else 0.66f) * strength),
                    0.55f to background.copy(alpha = (if (light) 0.20f else 0.30f) * strength),
                    1f to Color.Transparent,
                ),
            ),
            size = size,
        )
    }
}
