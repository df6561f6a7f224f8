package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width of a narrow pane.
 */
val NarrowPaneWidth: Dp = 520.dp

/**
 * True when the screen is narrower than 600 dp.
 */
@Composable
fun isNarrowScreen(): Boolean =
    LocalConfiguration.current.screenWidthDp < 600

val LocalNarrowPane: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Lays out [content], [navigation] and a 1 dp divider.
 *
 * [bottomNavigation] selects the arrangement:
 *
 *  - **false** — navigation on the leading edge at its requested
 *    width, content filling the rest.
 *  - **true** — content across the top, navigation along the bottom
 *    at its requested *height*.
 *
 * The navigation is measured first, and the content panel is sized
 * explicitly from what the navigation and divider left over.
 */
@Composable
fun LauncherLayout(
    bottomNavigation: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    navigation: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on bottomNavigation because the policy captures it; the policy is rebuilt only when
    // the arrangement flips.
    val measurePolicy = remember(bottomNavigation) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = constraints.maxWidth
            val maxHeight = constraints.maxHeight

            // Indices follow the order the children are registered in Layout: 0 is content, 1 is
            // the divider, 2 is navigation. Navigation is measured first so the content size can
            // be derived from it.
            val barMeasurable = measurables[2]
            val barPlaceable = barMeasurable.measure(
                // Fill the bar's long axis; the cross axis is loose so the bar
                // takes only its own breadth.
                Constraints(
                    minWidth = if (bottomNavigation) maxWidth else 0,
                    maxWidth = maxWidth,
                    minHeight = if (bottomNavigation) 0 else maxHeight,
                    maxHeight = maxHeight,
                )
            )

            // Draw the separator between the bar and the view. When the bar
            // has no size, there is nothing to divide.
            val dividerPx = if ((if (bottomNavigation) barPlaceable.height else barPlaceable.width) == 0) 0
            else 1.dp.roundToPx()

            // For example, maxWidth 1080 px with a 240 px bar and a 3 px divider gives content 837
            // px. The floor of 0 stops a bar wider than the space from producing a negative size,
            // which Constraints.fixed rejects.
            val contentWidth =
                if (bottomNavigation) maxWidth
                else (maxWidth - barPlaceable.width - dividerPx).coerceAtLeast(0)
            val contentHeight =
                if (bottomNavigation) (maxHeight - barPlaceable.height - dividerPx).coerceAtLeast(0)
                else maxHeight
            val contentPlaceable = measurables[0].measure(
                // Content gets exactly the space the bar and divider leave.
                Constraints.fixed(contentWidth, contentHeight)
            )

            // The divider spans the whole cross axis and is dividerPx thick, so it has zero
            // thickness when the bar is empty.
            val dividerMeasurable = measurables[1]
            val dividerPlaceable = dividerMeasurable.measure(
                Constraints.fixed(
                    if (bottomNavigation) maxWidth else dividerPx,
                    if (bottomNavigation) dividerPx else maxHeight,
                )
            )

            // The layout takes the full maximum size, so the parent must bound both axes.
            layout(maxWidth, maxHeight) {
                if (bottomNavigation) {
                    contentPlaceable.placeRelative(0, 0)
                    dividerPlaceable.placeRelative(0, contentHeight)
                    barPlaceable.placeRelative(0, contentHeight + dividerPx)
                } else {
                    // placeRelative mirrors x in right-to-left layouts, which keeps the bar on the
                    // leading edge.
                    barPlaceable.placeRelative(0, 0)
                    dividerPlaceable.placeRelative(barPlaceable.width, 0)
                    contentPlaceable.placeRelative(barPlaceable.width + dividerPx, 0)
                }
            }
        }
    }

    // Registration order must match the indices measured above.
    Layout(
        content = {
            Box { content() }
            Box(Modifier.background(color))
            Box { navigation() }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
