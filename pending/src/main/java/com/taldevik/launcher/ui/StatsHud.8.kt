package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.hud.HudMetrics

/** Temperature column — list order CPU, GPU, BAT. */
@Composable
private fun ColumnScope.Heat(data: HudData) {
    // With no device metrics, every reading below is null, so the bars stay empty and the tiles
    // show dashes.
    val m = data.device
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HeatBar(data, "CPU", StatsColors.cpu, HudMetrics.TempSensor.CPU, m?.cpuTempC)
        HeatBar(data, "GPU", StatsColors.gpu, HudMetrics.TempSensor.GPU, m?.gpuTempC)
        HeatBar(data, "BAT", StatsColors.bat, HudMetrics.TempSensor.BATTERY, m?.battery?.tempC)
    }
    Small(stringResource(R.string.stats_hud_red_mark), size = 12.sp, modifier = Modifier.padding(top = 8.dp))

    Spacer(Modifier.weight(1f))   // push the tiles to the bottom of the column
    // one row across the column's full width: fan, power, battery
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().height(96.dp)
    ) {
        Tile("FAN", HudInk.dim,
            text = buildAnnotatedString { num(data.fanRpm?.toString() ?: "–", "", 28.sp) },
            sub = "rpm")
        Tile("POWER", StatsColors.bat,
            text = buildAnnotatedString {
                // Null, zero or negative watts show a dash. The format follows the default locale,
                // so the decimal separator may be a comma.
                num(m?.battery?.watts?.takeIf { it > 0 }?.let { String.format("%.1f", it) } ?: "–", "W", 28.sp, unitScale = 0.5f)
            },
            sub = stringResource(R.string.stats_hud_whole_device))
        Tile("BATTERY", StatsColors.bat,
            text = buildAnnotatedString {
                num("${m?.battery?.percent ?: "–"}", "%", 28.sp, unitScale = 0.5f)
            },
            sub = m?.battery?.runtimeText.orEmpty())
    }
}

/** One bar: label, track with fill and red mark, temperature readout. */
@Composable
private fun HeatBar(
    data: HudData, label: String, color: Color, sensor: HudMetrics.TempSensor, tempC: Int?
) {
    val red = data.redC(sensor)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth().height(28.dp)
    ) {
        Small(label, size = 15.sp, color = color, modifier = Modifier.width(48.dp))
        // The constraints scope supplies maxWidth, which the red mark's offset needs.
        BoxWithConstraints(
            Modifier.weight(1f).height(20.dp).clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.07f))
        ) {
            // The fill uses a fixed 0–100 °C scale, clamped to the track. 45 °C fills 45%, and 120
            // °C fills it fully. A null or non-positive reading draws no fill.
            if (tempC != null && tempC > 0) {
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth((tempC / 100f).coerceIn(0f, 1f))
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.55f), color)))
                )
            }
            // The mark is drawn only for thresholds 1 to 99, so it never sits on the track's
            // rounded ends. Its offset is the track width times red/100: 80 on a 200 dp track
            // lands at 160 dp.
            if (red != null && red in 1..99) {
                Box(Modifier.offset(x = maxWidth * (red / 100f)).width(2.dp).fillMaxHeight().background(Color(0xFFEF5350)))
            }
        }
        // The fixed width keeps the readouts right-aligned in one column across all three bars.
        Line(buildAnnotatedString { temp(data, sensor, tempC, 24.sp) },
            size = 24.sp, modifier = Modifier.width(92.dp), align = TextAlign.End)
    }
}
