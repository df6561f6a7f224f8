package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.hud.HudMetrics
import kotlin.collections.maxOrNull
import kotlin.math.roundToInt

/** Three rows of stat tiles; [color] tints the FPS tile. */
@Composable
private fun ColumnScope.Tiles(data: HudData, color: Color) {
    // The device snapshot may be null, so every tile that reads it falls back to "–" instead of a
    // number.
    val d = data.device
    val big = 28.sp
    // Weight 1 makes this column take the parent's leftover height, and each row's weight 1 gives
    // it an equal third.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Row 1 — the frame: FPS, frametime, GPU (util + temp + clock).
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile("FPS", color, buildAnnotatedString { num(f1(data.fps), unit = "", size = big) }, "${f1(data.avgFps)} avg · ${f1(data.lows.low1Fps)} 1%", color)
            Tile("FRAME", HudInk.dim, buildAnnotatedString {
                num(f1(data.frametimeMs), unit = "ms", size = big, unitScale = 0.5f)
            }, "max %.1f ms".format(data.graph.maxOrNull() ?: 0f))
            Tile("GPU", StatsColors.gpu, buildAnnotatedString {
                num(d?.gpuPercent?.toString() ?: "–", unit = "%", size = big, unitScale = 0.5f)
            }, listOfNotNull(d?.gpuTempC?.let { tempLabel(data, it) }, d?.gpuClockMhz?.let { "$it MHz" }).joinToString(" · "))
        }
        // Row 2 — the system: CPU, RAM, VRAM.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile("CPU", StatsColors.cpu, buildAnnotatedString {
                num(d?.cpuPercent?.toString() ?: "–", unit = "%", size = big, unitScale = 0.5f)
            }, listOfNotNull(d?.cpuTempC?.let { tempLabel(data, it) }, d?.cpuClockMhz?.let { "$it MHz" }).joinToString(" · "))
            Tile("RAM", StatsColors.ram, buildAnnotatedString {
                // The percentage is rounded to a whole number, e.g. 63.6 shows as "64".
                num(d?.let { "${it.ramPercent.roundToInt()}" } ?: "–", unit = "%", size = big, unitScale = 0.5f)
            }, "${gib(d?.ramUsedBytes)} / ${gib(d?.ramTotalBytes)} GiB")
            Tile("VRAM", HudInk.vram, buildAnnotatedString {
                num(gib(d?.vramUsedBytes), unit = "GiB", size = big, unitScale = 0.5f)
            }, data.gpuName)
        }
        // Row 3 — battery temp, fan, battery.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile("BAT TEMP", StatsColors.bat, buildAnnotatedString {
                temp(data, HudMetrics.TempSensor.BATTERY, d?.battery?.tempC, big)
            }, stringResource(R.string.stats_hud_battery_temp))
            // Fan speed comes from the HUD data, not the device, so it can show while other tiles
            // read "–".
            Tile("FAN", HudInk.dim, buildAnnotatedString { num((data.fanRpm?.toString() ?: "–"), unit = "", size = big) }, "rpm")
            Tile("BATTERY", StatsColors.bat, buildAnnotatedString { num(d?.battery?.percent?.toString() ?: "–", unit = "%", size = big, unitScale = 0.5f) }, listOfNotNull(
                d?.battery?.watts?.takeIf { it > 0f }?.let { "%.1f W".format(it) },
                d?.battery?.runtimeText,
            ).joinToString(" · "))
        }
    }
}
