package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import kotlin.math.roundToInt

class QamFrame(
    val image: ImageBitmap,
    val cssWidth: Float,
    val cssHeight: Float,
    val contentRight: Float,
) {
    /**
     * Bitmap pixels per CSS pixel. For example, a 1080 px image over 360 CSS px gives 3.
     */
    val pxPerCss: Float get() = image.width / cssWidth

    // The content band's background colour, sampled just inside the reported
    // right edge at mid-height; black if the pixel can't be read.
    val fill: Color = runCatching {
        // For example, contentRight 300 at 3 px per CSS px samples x = 896. coerceIn keeps x on
        // the bitmap.
        val x = (contentRight * pxPerCss).roundToInt() - 4
        Color(image.asAndroidBitmap().getPixel(x.coerceIn(0, image.width - 1), image.height / 2))
    }.getOrDefault(Color.Black)
}
