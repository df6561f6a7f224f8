package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Hand-drawn "Collections" icon: three filled bars, the right one slanted.
val CollectionsIcon: ImageVector = run {
    // This is a 24dp icon on a 24×24 viewport, so one path unit equals one dp; all three bars end
    // at y=22.
    val b = ImageVector.Builder("Collections", 24.dp, 24.dp, 24f, 24f)
    listOf(
        "M2.65,4.6H7.33V22H2.65Z", // Left
        "M8.32,2H13V22H8.32Z", // Middle
        "M13.9,5.4H18.5L21.4,22H16.8Z", // Right
    ).forEach { d ->
        b.addPath(addPathNodes(d), fill = SolidColor(Color.Black))
    }
    b.build()
}
