package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Decky icon: two prongs on top of a rounded plug body with a stem below, each drawn as a
 * black-filled path.
 */
val DeckyIcon: ImageVector = ImageVector.Builder(
    name = "Decky",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).run {
    // Path data is in the 24×24 viewport units and is added in list order: the prongs span y 2–8,
    // the body y 8–19 and the stem y 19–22.
    listOf(
        "M8,2h2v6H8Z",
        "M14,2h2v6h-2Z",
        "M5,8h14v3a7,7 0 0 1 -5,6.7V19h-4v-1.3A7,7 0 0 1 5,11Z",
        "M11,19h2v3h-2Z",
    ).forEach { d ->
        addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
    }
    build()
}
