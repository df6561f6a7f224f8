/*
 * Draws the color wheel from the shared HSV state; a pick passes hue and saturation to picked, and
 * brightness is left out of the call.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun WheelContent(
    wheelSize: Float,
    hue: MutableState<Float>, sat: MutableState<Float>,
    value: MutableState<Float>, hexText: MutableState<String>,
) {
    ColorWheel(
        hue = hue.value, saturation = sat.value, value = value.value,
        sizePx = wheelSize,
        onPick = { h, s -> picked(hue, sat, value, hexText, h = h, s = s) },
    )
}
