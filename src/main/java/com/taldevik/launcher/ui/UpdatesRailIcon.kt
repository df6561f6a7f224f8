/*
 * Chooses the Updates rail icon by build kind. Each non-stable icon is built once, on first read,
 * by a lazy property and then reused. Each of those icons stacks the shared phone path and one
 * letter path in the same 24-unit viewport, both filled black.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Phone glyph carrying a letter naming the build:
// stable → stock SystemUpdate icon, preview → P, test → T, local → L.
private fun phoneWith(
    name: String,
    letter: String,
): ImageVector =
    ImageVector
        .Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(
            pathData =
                addPathNodes(
                    PHONE,
                ),
            fill = SolidColor(Color.Black),
        ).addPath(
            pathData = addPathNodes(letter),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.Black),
        ).build()

/**
 * Letter paths share the phone's 24 by 24 coordinates and sit inside its screen area, x 7 to 17
 * and y 5 to 19. For example, L spans x 9.8 to 15 and y 7.6 to 16.4.
 */
@Suppress("ConstPropertyName")
private const val LETTER_L = "M9.8,7.6 H11.6 V14.7 H15 V16.4 H9.8 Z"

/**
 * P is an outer bowl-and-stem subpath plus an inner counter subpath. Because phoneWith gives the
 * letter path the EvenOdd fill, the counter is left unfilled.
 */
@Suppress("ConstPropertyName")
private const val LETTER_P =
    "M9.6,7.6 H12.6 A2.4,2.4 0 0 1 12.6,12.4 H11.4 V16.4 H9.6 Z " +
        "M11.4,9.2 V10.8 H12.6 A0.8,0.8 0 0 0 12.6,9.2 Z"

@Suppress("ConstPropertyName")
private const val LETTER_T = "M8.6,7.6 H15.4 V9.3 H12.9 V16.4 H11.1 V9.3 H8.6 Z"

// Phone outline SVG path data.
@Suppress("ConstPropertyName")
private const val PHONE =
    "M17,1.01L7,1c-1.1,0 -2,0.9 -2,2v18c0,1.1 0.9,2 2,2h10c1.1,0 2,-0.9 2,-2V3c0,-1.1 -0.9,-1.99 -2,-1.99zM17,19H7V5h10v14z"

/**
 * lazy builds the vector on the first read and returns that same instance afterwards.
 */
private val previewIcon: ImageVector by lazy { phoneWith("UpdatesPreview", LETTER_P) }

private val testIcon: ImageVector by lazy { phoneWith("UpdatesTest", LETTER_T) }

private val localIcon: ImageVector by lazy { phoneWith("UpdatesLocal", LETTER_L) }

/**
 * This when has no else branch, so it must cover every BuildKind. A new kind will not compile
 * until it gets an icon here.
 */
internal fun updatesIcon(kind: BuildKind): ImageVector =
    when (kind) {
        BuildKind.STABLE -> Icons.Filled.SystemUpdate
        BuildKind.PREVIEW -> previewIcon
        BuildKind.TEST -> testIcon
        BuildKind.LOCAL -> localIcon
    }
