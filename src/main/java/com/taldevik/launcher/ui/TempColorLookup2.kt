package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.taldevik.launcher.hud.HudMetrics

// For a given TempSensor + reported value, return its gradient color based on
// the sensor's thresholds. Falls back to a neutral tint for sensors without
// thresholds.
private class TempColorLookup2(
    private val thresholdsState: MutableState<Map<HudMetrics.TempSensor, HudMetrics.Thresholds>>,
    private val tempDisplay: HudMetrics.TempDisplay,
) : (HudMetrics.TempSensor, Int) -> Color {
    override fun invoke(sensor: HudMetrics.TempSensor, tempC: Int): Color {
        // Reads the state on every call, so threshold updates apply to later lookups.
        val t = thresholdsState.value[sensor]
            ?: return Color(-854535)
        // The same fallback color is passed to tempColor and returned for sensors without
        // thresholds.
        return Color(HudMetrics.tempColor(tempC.toFloat(), t, tempDisplay, -854535))
    }
}
