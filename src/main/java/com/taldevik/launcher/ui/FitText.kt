package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * A [Text] that shrinks its font size to keep the whole string on ONE
 * line inside the available width. Starting at [maxSize], it measures the
 * text with [rememberTextMeasurer] and reduces the size step by step (down
 * to [minSize]) until it fits the box's max width; anything that still does
 * not fit is clipped with an ellipsis rather than wrapped or overflowing.
 *
 * @param text the string to fit on one line.
 * @param maxSize the largest (preferred) font size.
 * @param minSize the floor the text may shrink to before it is ellipsized.
 * @param modifier applied to the wrapping [BoxWithConstraints].
 * @param fontWeight explicit weight (e.g. [FontWeight.Bold]).
 * @param color the text color (defaults via [Text] when unspecified).
 */
@Composable
fun FitText(
    text: String,
    maxSize: TextUnit,
    minSize: TextUnit = 9.sp,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val measurer = rememberTextMeasurer()
        val maxWidthPx = constraints.maxWidth
        val baseStyle = LocalTextStyle.current

        // Measurement reruns only when one of these keys changes, including the ambient style and
        // the available width.
        val fitSize = remember(text, maxWidthPx, maxSize, minSize, fontWeight, baseStyle) {
            // Unconstrained width → keep the preferred size and let the
            // Text ellipsize the single line.
            if (maxWidthPx == Constraints.Infinity) return@remember maxSize
            var sp = maxSize.value
            val floor = minSize.value
            // Steps of 0.5 sp: 14 sp down to a 9 sp floor measures 14, 13.5 … 9.5 (ten passes);
            // the floor itself is never measured.
            while (sp > floor) {
                val width = measurer.measure(
                    text,
                    baseStyle.copy(fontSize = sp.sp, fontWeight = fontWeight ?: baseStyle.fontWeight),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                if (width <= maxWidthPx) break
                sp -= 0.5f
            }
            // Covers overshoot and a maxSize below minSize: from 14.2 sp the steps reach 8.7 and
            // return 9 sp.
            sp.coerceAtLeast(floor).sp
        }

        // If even the floor size is too wide, the single line is ellipsized here.
        Text(
            text = text,
            color = color,
            fontSize = fitSize,
            fontWeight = fontWeight,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
