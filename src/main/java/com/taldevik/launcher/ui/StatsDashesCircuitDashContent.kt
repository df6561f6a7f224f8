/*
 * Renders a centered speed readout inside a caller's ColumnScope, with large accent-colored speed
 * text, then a unit-and-gear line, then an optional rpm line. All text comes from the Telemetry
 * and SpeedUnit captured at construction.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.session.SpeedUnit
import com.taldevik.launcher.session.Telemetry

private class StatsDashesCircuitDashContent(
    private val telemetry: Telemetry,
    private val unit: SpeedUnit,
    private val accent: Color,
    private val scheme: ColorScheme
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Entering the scope makes weight available, so this column takes a weighted share of the
        // parent column's leftover height.
        with(columnScope) {
            Column(modifier = Modifier.Companion.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Companion.CenterHorizontally) {
                Text(text = speedText(telemetry, unit), color = accent, fontSize = 72.sp, fontWeight = FontWeight.Companion.Bold, fontFamily = FontFamily.Companion.Monospace)
                Text(text = unitAndGear(telemetry, unit), color = scheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Companion.Bold, fontFamily = FontFamily.Companion.Monospace)
                val it = telemetry.rpm
                val string: String
                // When rpm is null the string is empty, but the Text below is still composed.
                if (it != null) {
                    val m = telemetry.maxRpm
                    // Numbers are rounded to whole values with locale grouping, e.g. rpm 6500.4
                    // and maxRpm 8000 give "6,500 / 8,000 rpm".
                    if (m != null) string = String.format("%,.0f / %,.0f rpm", it, m)
                    else string = String.format("%,.0f rpm", it)
                } else string = ""
                Text(text = string, color = scheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Companion.Monospace)
            }
        }
    }
}
