/*
 * Draws the dialog card as a column with capped width and height, a shadow, a rounded clip, and a
 * tint and border from the palette, with optional scrolling. Render extends
 * AnimatedVisibilityScope, so it can only run inside an AnimatedVisibility content block with the
 * surface as a receiver.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class AppDialogSurface(
    private val maxWidth: Dp?,
    private val wide: Boolean,
    private val width: Dp?,
    private val fitContent: Boolean,
    private val pal: Palette,
    private val back: (() -> Unit)?,
    private val close: () -> Unit,
    private val modifier: Modifier,
    private val scrollable: Boolean,
    private val scrollState: ScrollState,
    private val content: @Composable ColumnScope.() -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.Render() {
        // This is only a cap, and widthModifier picks the actual width within it. For example,
        // with maxWidth null and wide false, a 1000dp screen gives a card of at most 560dp.
        val dialogWidth = maxWidth ?: if (wide) 860.dp else 560.dp
        // An explicit width comes first, then the widest child's width, then fill. widthIn is
        // applied first, so even a fixed or fill width stays within dialogWidth.
        val widthModifier = when {
            width != null -> Modifier.width(width)
            fitContent -> Modifier.width(IntrinsicSize.Max)
            else -> Modifier.fillMaxWidth()
        }
        // Keep the dialog a little shorter than the screen
        val maxHeight = LocalConfiguration.current.screenHeightDp - 24
        // The 12dp outer padding sits outside the height cap, so an 800dp screen allows a 776dp
        // card plus its margins. shadow precedes clip so the shadow is not cut off. verticalScroll
        // follows the caps, which gives it a bounded height, and the inner padding after it
        // scrolls with the content.
        Column(
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = dialogWidth)
                .then(widthModifier)
                .heightIn(max = maxHeight.dp)
                .shadow(24.dp, shape16, ambientColor = Color.Black, spotColor = Color.Black)
                .clip(shape16)
                .background(pal.surfaceVariant.copy(alpha = 0.97f))
                .border(1.dp, pal.signal.copy(alpha = 0.22f), shape16)
                .blockTouches()
                .controllerBack(back ?: close)
                .then(modifier)
                .then(if (scrollable) Modifier.verticalScroll(scrollState) else Modifier)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
