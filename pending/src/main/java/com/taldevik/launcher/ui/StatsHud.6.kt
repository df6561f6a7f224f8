package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.Graphs(d: HudData, accent: Color) {
    val device = d.device
    // Frame time in ms derived from each FPS sample, clamped to avoid dividing by zero.
    val frameTimeHistory = d.fpsHistory.map { 1000f / maxOf(it, 1f) }

    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start
    ) {
        run {
            val fpsHistory = d.fpsHistory
            val maxHistory = d.fpsHistory.maxOrNull() ?: 0f
            // The axis top is the larger of the refresh rate and the peak sample, plus 10%
            // headroom, so a steady 60 fps at 60 Hz stays below the top edge (60 × 1.1 = 66). An
            // empty history falls back to hz.
            val graphMax = maxOf(d.hz, maxHistory) * 1.1f
            graphRow("FPS", accent, fpsHistory, graphMax,
                buildAnnotatedString {
                    num(f1(d.fps), "fps", 24.sp, accent, unitScale = 0.5f)
                }
            )
        }

        run {
            // Blends 30% toward white so this row reads apart from the FPS row.
            val ftAccent = lerp(accent, Color.White, 0.3f)
            // The frame-time axis never drops below 40 ms. Above that it is the worst frame plus
            // 20%, e.g. 50 ms → 60.
            val graphMax = maxOf(40f, (frameTimeHistory.maxOrNull() ?: 0f) * 1.2f)
            graphRow("FRAME", ftAccent, frameTimeHistory, graphMax,
                buildAnnotatedString {
                    num(f1(d.frametimeMs), "ms", 24.sp, unitScale = 0.5f)
                }
            )
        }

        // CPU and GPU use a fixed 0–100 scale.
        graphRow("CPU", StatsColors.cpu, d.cpuHistory, 100f,
            buildAnnotatedString { 
                // Without device data the value shows a dash instead of a number.
                num(device?.cpuPercent?.toString() ?: "–", "%", 24.sp, unitScale = 0.5f) 
            }
        )
        graphRow("GPU", StatsColors.gpu, d.gpuHistory, 100f,
            buildAnnotatedString { 
                num(device?.gpuPercent?.toString() ?: "–", "%", 24.sp, unitScale = 0.5f) 
            }
        )
    }
}

@Composable
private fun graphRow(
    label: String,
    accent: Color,
    data: List<Float>,
    max: Float,
    value: AnnotatedString,
) = Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Small(label, 14.sp, accent, Modifier.width(62.dp))
    Graph(data, 0f, max, accent, Modifier.weight(1f).height(52.dp))
    Line(value, 24.sp, Modifier.width(128.dp), TextAlign.End)
}
