package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlin.math.roundToInt

/** Large FPS ring beside a column of GPU/CPU and RAM/battery rings. */
@Composable
private fun ColumnScope.Rings(
    d: HudData,
    fpsC: Color,
) {
    // When device data is null, every small ring gets a null fraction and shows "–" in its centre.
    val h = d.device
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fraction is fps over refresh rate, so 45 fps at 60 Hz fills 0.75 of the ring; with no
        // fps reading the fraction is null.
        Ring(
            size = 200.dp,
            fraction = d.fps?.let { it / d.hz },
            color = fpsC,
            label = stringResource(R.string.stats_hud_fps_of, d.hz),
            sub = "1% ${f1(d.lows.low1Fps)} · 0.1% ${f1(d.lows.low01Fps)}",
        ) {
            Big(f1(d.fps), "fps", 40.sp, HudInk.value, true, 0.40f)
        }
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Percent values are divided by 100f to give a 0–1 fraction; a missing reading
                // leaves the fraction null. The temperature label appears only when a temperature
                // is reported.
                Ring(
                    size = 96.dp,
                    fraction = h?.gpuPercent?.let { it / 100f },
                    color = StatsColors.gpu,
                    label = "GPU",
                    sub = h?.gpuTempC?.let { tempLabel(d, it) },
                ) {
                    Big(h?.gpuPercent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
                Ring(
                    size = 96.dp,
                    fraction = h?.cpuPercent?.let { it / 100f },
                    color = StatsColors.cpu,
                    label = "CPU",
                    sub = h?.cpuTempC?.let { tempLabel(d, it) },
                ) {
                    Big(h?.cpuPercent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // RAM fields are non-null once device data exists, so only h is checked here.
                Ring(
                    size = 96.dp,
                    fraction = h?.let { it.ramPercent / 100f },
                    color = StatsColors.ram,
                    label = "RAM",
                    sub = h?.let { "${gib(it.ramUsedBytes)} GiB" },
                ) {
                    // ramPercent is a float, so the centre rounds it, e.g. 63.6 shows as 64.
                    Big(h?.let { "${it.ramPercent.roundToInt()}" } ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
                // Power draw is only shown while it is positive
                val battWatts = h?.battery?.let { it.watts.takeIf { w -> w > 0f } }?.let { "%.1f W".format(it) }
                // Battery can be absent even when device data is present; then the ring has no
                // fraction and shows "–".
                Ring(
                    size = 96.dp,
                    fraction = h?.battery?.percent?.let { it / 100f },
                    color = StatsColors.bat,
                    label = "BAT",
                    sub = battWatts,
                ) {
                    Big(h?.battery?.percent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
            }
        }
    }
}
