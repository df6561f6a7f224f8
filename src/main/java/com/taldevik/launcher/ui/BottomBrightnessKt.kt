/*
 * Shows a brightness panel that drops below the bar: a full-screen layer catches taps outside the
 * panel and calls onDismiss, while the panel row holds a slider and a screen-off button. The
 * slider only displays the brightness it is given and reports moves through onChange, so the
 * caller must store the new value and recompose for it to move. Its range and step come from
 * BottomBrightness, which keeps the panel in line with how stored levels are clamped.
 */
@file:JvmName("BottomBrightnessKt")

package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/** The bar's brightness drop: a slider and a screen-off button below the bar;
 *  tapping outside the panel dismisses it. */
@Composable
fun BrightnessDrop(
    brightness: Int,
    onChange: (Int) -> Unit,
    onScreenOff: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    // The same shape is used for clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    // Clicks here have no indication, so a tap anywhere outside the panel dismisses it without a
    // screen-wide ripple.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .padding(start = 12.dp, top = BAR_HEIGHT, end = 12.dp),
    ) {
        // Clip comes before background, so the surface fill takes the rounded corners.
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("bottom-brightness")
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, palette.line, shape)
                // Swallows taps on the panel so they don't dismiss it.
                .clickable(remember { MutableInteractionSource() }, indication = null) {}
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description keeps this decorative icon out of accessibility; the slider's
            // label names the control.
            Icon(
                imageVector = Icons.Outlined.LightMode,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The range matches BottomBrightness.clamp (5 to 100), and the step gives values 5,
            // 10, …, 100. Weight lets the slider fill the width left between the icon and the
            // button.
            ValueSlider(
                value = brightness,
                range = BottomBrightness.MIN..100,
                step = BottomBrightness.STEP,
                continuous = true,
                label = stringResource(R.string.bottom_brightness),
                format = { "$it%" },
                modifier = Modifier.weight(1f),
                height = 32.dp,
                onChange = onChange,
            )
            BarButton(
                vector = Icons.Filled.DarkMode,
                description = stringResource(R.string.bottom_screen_off),
                onClick = onScreenOff,
                modifier = Modifier.testTag("bottom-brightness-off"),
            )
        }
    }
}
