package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Outline VR-headset glyph built by hand: the headset body and the
// strap above it, each stroked with round caps and joins.
val VrHeadsetIcon: ImageVector = run {
    // The body path is a rounded rectangle from x 2 to 22 and y 8 to 18 with corner radius 3. Its
    // bottom edge rises into an arc between x 9.9 and 14.1, forming a notch.
    val outline =
        "M5,8H19A3,3 0 0 1 22,11V15A3,3 0 0 1 19,18H15.6L14.1,15.6A2.4,2.4 0 0 0 9.9,15.6L8.4,18H5A3,3 0 0 1 2,15V11A3,3 0 0 1 5,8Z"
    // Both paths are stroked only, never filled, so the 1.8 stroke width sets the line weight. The
    // strap path starts and ends at y 8, on the body's top edge at x 7 and 17, so its round caps
    // meet the outline.
    ImageVector
        .Builder("VrHeadset", 24.dp, 24.dp, 24f, 24f)
        .addPath(
            pathData = addPathNodes(outline),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).addPath(
            pathData = addPathNodes("M7,8V6.5A1.5,1.5 0 0 1 8.5,5H15.5A1.5,1.5 0 0 1 17,6.5V8"),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
