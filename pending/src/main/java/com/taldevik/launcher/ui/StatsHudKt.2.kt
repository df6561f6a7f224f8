package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.hud.HudMetrics
import kotlin.math.roundToInt

/** Every hardware number the HUD shows; the composables render missing
 *  fields as a dash. */
private data class HudData(
    val device: HudMetrics.Snapshot?,
    val hudCfg: StatsHud.Config,
    val battInMs: Long?,
    val gpuName: String,
    val fps: Float?,
    val frametimeMs: Float?,
    val avgFps: Float?,
    val lows: Lows,
    val graph: FloatArray,
    /** Render engine label; when empty the row is labelled "FPS". */
    val engine: String,
    /** Fan speed in rpm; null when not reported. */
    val fanRpm: Long?,
)

/** A single monospace line of styled text. */
@Composable
private fun Line(
    text: AnnotatedString,
    size: TextUnit,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
) {
    Text(text = text, fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium, fontSize = size,
        color = HudInk.text, maxLines = maxLines, modifier = modifier)
}

/** The compact frame-time graph: a row of bars; bars well above the average
 *  frame time are drawn red. */
@Composable
private fun FrameGraph(data: HudData, accent: Color, height: androidx.compose.ui.unit.Dp) {
    val graph = data.graph
    // Entries of 999 or more are left out of the scale and later drawn in the low colour. The
    // floor of 1 keeps the divisor positive when the graph is empty or all small. For example, [8,
    // 16, 999] gives a peak of 16, and the 999 bar is clamped to full height.
    val peak = graph.filter { it < 999f }.maxOrNull()?.coerceAtLeast(1f) ?: 1f
    val avg = data.avgFps ?: 0f
    // The average frame time comes from the average rate, not from the graph. For example, avgFps
    // 60 gives 16.67 ms, so bars above about 26.7 ms turn red. A missing or non-positive frame
    // time or average leaves this at 0, which turns the red highlighting off.
    val avgMs = if ((data.frametimeMs ?: 0f) > 0f && avg > 0f) 1000f / avg else 0f
    Box(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp).height(height)) {
        Row(
            Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            graph.forEach { ms ->
                val h = (ms.coerceAtMost(peak) / peak).coerceIn(0.03f, 1f)
                // Red is checked before the low colour, so an entry of 999 or more is red whenever
                // avgMs is set and below 999 / 1.6.
                val bad = avgMs > 0f && ms > avgMs * 1.6f
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(h)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (bad) Color(0xFFFF6B6B)
                            else if (ms >= 999f) HudInk.low
                            else accent.copy(alpha = 0.55f)
                        ),
                )
            }
        }
    }
}

/** A grid of label/value rows; every label shares a single left-aligned
 *  column `width` wide. */
@Composable
private fun Rows(
    rows: List<Pair<Pair<String, Color>, AnnotatedString>>,
    size: TextUnit,
    width: androidx.compose.ui.unit.Dp,
    gap: androidx.compose.ui.unit.Dp,
) {
    // Rows of different lengths are aligned at their right edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.End,
    ) {
        rows.forEach { (key, value) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The fixed width lines up every value in the column. With softWrap off and one
                // line, a longer label is clipped, not wrapped.
                Text(text = key.first, fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold, fontSize = size,
                    color = key.second, maxLines = 1, softWrap = false,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                    modifier = Modifier.width(width))
                Line(text = value, size = size)
            }
        }
    }
}

/**
 * Builds the nested pair that Rows destructures into a label/colour key and a value.
 */
private fun row(
    label: String, color: Color, value: AnnotatedString,
): Pair<Pair<String, Color>, AnnotatedString> = (label to color) to value

@Composable
private fun ColumnScope.Full(d: HudData, accent: Color) {
    val dev = d.device
    val size = 16.sp

    // Left column: device load, clocks, memory and battery.
    val deviceRows = listOf(
        row("GPU", StatsColors.gpu, AnnotatedString(d.gpuName)),
        row("GPU", StatsColors.gpu,
            buildAnnotatedString { num(dev?.gpuPercent?.toString() ?: "–", "%", size); gap(); temp(d, HudMetrics.TempSensor.GPU, dev?.gpuTempC, size) }),
        row("", StatsColors.gpu,
            buildAnnotatedString { num(dev?.gpuClockMhz?.toString() ?: "–", "MHz", size) }),
        row("CPU", StatsColors.cpu,
            buildAnnotatedString { num(dev?.cpuPercent?.toString() ?: "–", "%", size); gap(); temp(d, HudMetrics.TempSensor.CPU, dev?.cpuTempC, size) }),
        row("", StatsColors.cpu,
            buildAnnotatedString { num(dev?.cpuClockMhz?.toString() ?: "–", "MHz", size) }),
        row("VRAM", HudInk.vram, buildAnnotatedString { num(gib(dev?.vramUsedBytes), "GiB", size) }),
        row("RAM", StatsColors.ram,
            buildAnnotatedString { num(gib(dev?.ramUsedBytes), "GiB", size); gap(); num(dev?.let { "${it.ramPercent.roundToInt()}" } ?: "–", "%", size) }),
        row("BAT", StatsColors.bat,
            buildAnnotatedString { num(dev?.battery?.percent?.toString() ?: "–", "%", size); gap(); val w = dev?.battery?.watts; num(if (w != null && w > 0f) "%.1f".format(w) else "–", "W", size) }),
    )

    // Right column: frame rate, frame times, lows, battery temperature and fan.
    val frameRows = listOf(
        row(d.engine.ifEmpty { "FPS" }, accent,
            buildAnnotatedString { num(f1(d.fps), "FPS", size, color = accent) }),
        row("", accent,
            buildAnnotatedString { num(f1(d.frametimeMs), "ms", size) }),
        row("AVG", HudInk.low, buildAnnotatedString { num(f1(d.avgFps), "FPS", size) }),
        row("1%", HudInk.low, buildAnnotatedString { num(f1(d.lows.low1Fps), "FPS", size) }),
        row("0.1%", HudInk.low, buildAnnotatedString { num(f1(d.lows.low01Fps), "FPS", size) }),
        row("0.01%", HudInk.low, buildAnnotatedString { num(f1(d.lows.low001Fps), "FPS", size) }),
        row("TEMP", StatsColors.bat, buildAnnotatedString { temp(d, HudMetrics.TempSensor.BATTERY, dev?.battery?.tempC, size) }),
        row("FAN", HudInk.dim,
            buildAnnotatedString { num(d.fanRpm?.toString() ?: "–", "rpm", size) }),
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Rows(deviceRows, size, width = 52.dp, gap = 6.dp)
        // This column is wider than the device column to fit labels such as "0.01%".
        Rows(frameRows, size, width = 62.dp, gap = 6.dp)
    }

    // Takes the remaining height of the parent column, which pushes the caption and graph to its
    // bottom.
    Spacer(Modifier.weight(1f))

    // Frame-time caption with the min/max of the graph, then the graph itself.
    Line(
        buildAnnotatedString {
            withStyle(SpanStyle(color = accent)) { append(stringResource(R.string.stats_hud_frametime)) }
            withStyle(SpanStyle(color = HudInk.dim)) {
                // The min ignores non-positive entries and falls back to 0 when none remain.
                val valid = d.graph.filter { it > 0f }
                val lo = valid.minOrNull() ?: 0f
                // The max runs over every entry, including those of 999 or more that the bars
                // leave out of their scale.
                val hi = d.graph.maxOrNull() ?: 0f
                // String.format uses the default locale, so the decimal separator can differ from
                // a dot.
                append("  min %.1f · max %.1f ms".format(lo, hi))
            }
        },
        size = 12.5.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    FrameGraph(d, accent, 44.dp)
}
