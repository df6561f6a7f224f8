/*
 * Renders three stepped sliders for hue, saturation and brightness. Each slider reads the shared
 * HSV state and routes its change through picked, naming only the component that moved. Only the
 * hue slider takes the focus requester.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SlidersContent(
    first: FocusRequester,
    track: Float,
    hue: MutableState<Float>, sat: MutableState<Float>,
    value: MutableState<Float>, hexText: MutableState<String>,
) {
    // Hue is kept in degrees, and toInt truncates, so 123.9 shows as 123°.
    ValueSlider(
        current = hue.value.toInt(), range = 0..360, step = 5, live = true,
        label = stringResource(R.string.theme_color_hue),
        valueText = { "$it°" },
        modifier = Modifier.focusRequester(first), trackWidth = track,
        onChanged = { hueDeg -> picked(hue, sat, value, hexText, h = hueDeg.toFloat()) },
    )
    // Saturation is held as a 0..1 fraction but shown as a whole percent: 0.427 becomes 42, and a
    // slider value of 42 goes back as 0.42.
    ValueSlider(
        current = (sat.value * 100f).toInt(), range = 0..100, step = 2, live = true,
        label = stringResource(R.string.theme_color_saturation),
        valueText = { "$it%" },
        trackWidth = track,
        onChanged = { satPct -> picked(hue, sat, value, hexText, s = satPct / 100f) },
    )
    ValueSlider(
        current = (value.value * 100f).toInt(), range = 0..100, step = 2, live = true,
        label = stringResource(R.string.theme_color_brightness),
        valueText = { "$it%" },
        trackWidth = track,
        onChanged = { brightPct -> picked(hue, sat, value, hexText, v = brightPct / 100f) },
    )
}
