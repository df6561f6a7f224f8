package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.hud.HudMetrics
import kotlin.math.roundToInt

// Full stats panel: the metric rows in two columns, the resolution line and the frame graph.
@Composable
private fun ColumnScope.Mega(data: HudData, fpsColor: Color) {
    val device = data.device
    val fontSize = 13.5.sp

    fun numberRow(label: String, labelColor: Color, value: String, unit: String) = row(
        label,
        labelColor,
        buildAnnotatedString {
            num(value, unit, fontSize)
        },
    )

    val leftRows = buildList {
        // Two rows share the GPU label: this one shows the name, and the next one shows the live
        // figures.
        add(row("GPU", StatsColors.gpu, AnnotatedString(data.gpuName)))
        add(
            row("GPU", StatsColors.gpu, buildAnnotatedString {
                num(device?.gpuPercent?.toString() ?: "–", "%", fontSize)
                gap()
                temp(data, HudMetrics.TempSensor.GPU, device?.gpuTempC, fontSize)
                gap()
                num(device?.gpuClockMhz?.toString() ?: "–", "MHz", fontSize)
            }),
        )
        add(
            row("CPU", StatsColors.cpu, buildAnnotatedString {
                num(device?.cpuPercent?.toString() ?: "–", "%", fontSize)
                gap()
                temp(data, HudMetrics.TempSensor.CPU, device?.cpuTempC, fontSize)
                gap()
                num(device?.cpuClockMhz?.toString() ?: "–", "MHz", fontSize)
            }),
        )
        // One row per entry in perCorePercent; perCoreClockMhz may be shorter, and getOrNull then
        // shows a dash instead of throwing.
        val perCore = device?.perCorePercent?.size ?: 0
        for (i in 0 until perCore) {
            add(
                row("C$i", StatsColors.cpu, buildAnnotatedString {
                    // A negative core load and a clock of zero or less both show as a dash.
                    num(device?.perCorePercent?.getOrNull(i)?.takeIf { it >= 0 }?.toString() ?: "–", "%", fontSize)
                    gap()
                    num(device?.perCoreClockMhz?.getOrNull(i)?.takeIf { it > 0 }?.toString() ?: "–", "MHz", fontSize)
                }),
            )
        }
    }

    val rightRows = listOf(
        row("VRAM", HudInk.vram, buildAnnotatedString {
            num(gib(device?.vramUsedBytes), "GiB", fontSize)
        }),
        row("RAM", StatsColors.ram, buildAnnotatedString {
            num(
                "${gib(device?.ramUsedBytes)}/${gib(device?.ramTotalBytes)}",
                "GiB",
                fontSize,
            )
            gap()
            // roundToInt rounds halves up, so 62.5 shows as 63.
            num(device?.ramPercent?.roundToInt()?.toString() ?: "–", "%", fontSize)
        }),
        row("SWP", StatsColors.ram, buildAnnotatedString {
            num(
                "${gib(device?.swapUsedBytes)}/${gib(device?.swapTotalBytes)}",
                "GiB",
                fontSize,
            )
        }),
        row("NET", fpsColor, buildAnnotatedString {
            withStyle(SpanStyle(color = HudInk.dim)) { append("↓") }
            // Integer division turns bytes per second into KB/s, so 1536 becomes 1 and anything
            // under 1024 becomes 0. The down value has no unit of its own because the KB/s after
            // the up value covers both.
            num((device?.netDownBps?.div(1024L))?.toString() ?: "–", "", fontSize)
            append(" ")
            withStyle(SpanStyle(color = HudInk.dim)) { append("↑") }
            num((device?.netUpBps?.div(1024L))?.toString() ?: "–", "KB/s", fontSize)
        }),
        row("BAT", StatsColors.bat, buildAnnotatedString {
            num(device?.battery?.percent?.toString() ?: "–", "%", fontSize)
            gap()
            temp(data, HudMetrics.TempSensor.BATTERY, device?.battery?.tempC, fontSize)
            gap()
            // Zero or negative watts show as a dash. Otherwise one decimal is shown, so 12f
            // becomes "12.0", using the default locale's decimal separator.
            num(device?.battery?.watts?.takeIf { it > 0f }?.let { "%.1f".format(it) } ?: "–", "W", fontSize)
        }),
        row("FAN", HudInk.dim, buildAnnotatedString {
            num(data.fanRpm?.toString() ?: "–", "rpm", fontSize)
        }),
        row(data.engine.ifEmpty { "FPS" }, fpsColor, buildAnnotatedString {
            num(f1(data.fps), "FPS", fontSize, fpsColor)
            gap()
            num(f1(data.frametimeMs), "ms", fontSize)
        }),
        numberRow("AVG", HudInk.low, f1(data.avgFps), "FPS"),
        numberRow("1%", HudInk.low, f1(data.lows.low1Fps), "FPS"),
        numberRow("0.1%", HudInk.low, f1(data.lows.low01Fps), "FPS"),
        numberRow("0.01%", HudInk.low, f1(data.lows.low001Fps), "FPS"),
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Rows(leftRows, fontSize, 44.dp, 3.dp)
        Rows(rightRows, fontSize, 58.dp, 3.dp)
    }
    // The weighted spacer takes the leftover height, which pushes the resolution line and frame
    // graph to the bottom of the column.
    Spacer(Modifier.weight(1f))
    Line(
        buildAnnotatedString {
            withStyle(SpanStyle(color = HudInk.dim)) { append("RES ") }
            append(data.resolution.ifEmpty { "–" })
            // The proton and played parts are added only when present, each with its own
            // separator, so no stray dot is left behind.
            data.proton?.let {
                withStyle(SpanStyle(color = HudInk.dim)) { append(" · ") }
                withStyle(SpanStyle(color = HudInk.vram)) { append(it) }
            }
            data.played?.let {
                withStyle(SpanStyle(color = HudInk.dim)) { append(" · ") }
                append(it)
            }
        },
        12.5.sp,
        Modifier.padding(bottom = 6.dp),
    )
    FrameGraph(data, fpsColor, 30.dp)
}
