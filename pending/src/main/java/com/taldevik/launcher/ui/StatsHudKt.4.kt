package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlin.math.roundToInt

private val Mono: GenericFontFamily = FontFamily.Monospace

@Composable
private fun ColumnScope.Pacing(d: HudData, accent: Color) {
    @Composable
    fun stat(label: String, value: String, color: Color = HudInk.Value) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Small(label, 13.sp)
            Text(
                value, color = color, fontSize = 22.sp,
                fontFamily = Mono, fontWeight = FontWeight.Bold, maxLines = 1
            )
        }
    }

    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Big(f1(d.fps), "fps", 52.sp, accent, glow = true, glowAlpha = 0.3f)
        stat(stringResource(R.string.stats_hud_avg_frame), d.frametimeMs?.let { "%.1f ms".format(it) } ?: "–")
        stat(stringResource(R.string.stats_hud_low), f1(d.lows.low1Fps))
        val spm = d.slowPerMinute
        stat(
            stringResource(R.string.stats_hud_slow_frames),
            spm?.let { stringResource(R.string.stats_hud_per_minute, it) } ?: "–",
            if ((spm ?: 0) > 0) HudInk.Amber else HudInk.Value,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Frametime strip graph, y from 0 to 50 ms, with lines at target and 2× target.
    val targetMs = 1000f / d.hz
    // weight(1f) gives the graph whatever height the stats row leaves.
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val line = lerp(accent, Color.White, 0.3f)
        Canvas(Modifier.fillMaxSize()) {
            // Axes frame.
            val grid = Color.White.copy(alpha = 0.12f)
            drawLine(grid, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
            drawLine(grid, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
            listOf(targetMs to Color.White.copy(alpha = 0.25f),
                   2 * targetMs to HudInk.Amber.copy(alpha = 0.5f)).forEach { (ms, color) ->
                val y = size.height * (1f - ms / 50f)
                drawLine(color, Offset(0f, y), Offset(size.width, y), 1.dp.toPx(), pathEffect = dash)
            }
        }
        // Drawn after the Canvas so the trace sits over the grid; its 0–50 range must match the
        // 50f used for the lines and labels.
        Graph(d.graph.toList(), 0f, 50f, line, Modifier.fillMaxSize(), d.graphEnd)
        // Signpost labels for target/2× on the right.
        listOf(targetMs to HudInk.Dim, 2 * targetMs to HudInk.Amber).forEach { (ms, color) ->
            val y = maxHeight * (1f - ms / 50f) - 17.dp
            Small(
                "%.1f ms · %d fps".format(ms, (1000f / ms).roundToInt()) ,
                11.sp, color,
                Modifier.align(Alignment.TopEnd).offset(y = y)
            )
        }
    }
}
