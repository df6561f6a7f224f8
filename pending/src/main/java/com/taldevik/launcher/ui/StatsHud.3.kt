package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

private val Mono = FontFamily.Monospace
private val GRAPH_MIN_GAP = 3.dp

@Composable
private fun Big(value: String, unit: String, size: TextUnit, color: Color, glow: Boolean, unitSize: Float = 0.27f, modifier: Modifier = Modifier) {
    val text = buildAnnotatedString { num(value, unit, size, color, unitSize) }
    val glowStyle = if (glow) TextStyle(shadow = androidx.compose.ui.graphics.Shadow(color = color.copy(alpha = 0.85f), blurRadius = 18f)) else TextStyle.Default
    Text(text, modifier, color = Color.Unspecified, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, style = glowStyle)
}

@Composable
private fun Line(text: AnnotatedString, size: TextUnit, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    Text(text, modifier, color = HudInk.value, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, textAlign = align, overflow = TextOverflow.Clip, maxLines = 1, softWrap = false)
}

@Composable
private fun Small(text: String, size: TextUnit = 12.sp, color: Color = HudInk.dim, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

private fun lowsText(d: HudData, size: TextUnit, accent: Color, deep: Boolean = true): AnnotatedString = buildAnnotatedString {
    fun part(label: String, v: Float) {
        withStyle(SpanStyle(color = HudInk.dim)) { append("$label ") }
        withStyle(SpanStyle(color = accent)) { append(f1(v)) }
    }
    part("1%", d.lows.low1Fps)
    withStyle(SpanStyle(color = HudInk.sep)) { append(" · ") }
    part("0.1%", d.lows.low01Fps)
    if (deep) {
        withStyle(SpanStyle(color = HudInk.sep)) { append(" · ") }
        part("0.01%", d.lows.low001Fps)
    }
}

@Composable
private fun Graph(values: List<Float>, floor: Float, cap: Float, color: Color, modifier: Modifier, offset: Long = 0) {
    Canvas(modifier) {
        // Fewer than two samples, or a cap not above the floor, would divide by zero below.
        if (values.size < 2 || cap <= floor) return@Canvas
        // Adaptive stride: at most one vertex per `minGap` px, each vertex being
        // the mean of its band of samples. `offset` shifts the band phase with
        // the rolling buffer so the bands don't reshuffle as samples scroll in.
        val minGap = GRAPH_MIN_GAP.toPx()
        // Example: 300 samples on a 300 px canvas with a 6 px minimum gap gives ceil(6 * 299 /
        // 300) = 6 samples per vertex.
        val stride = ceil(minGap * (values.size - 1) / size.width).toInt().coerceAtLeast(1)
        // floorMod keeps start in 0 until stride even when offset exceeds the size. With size 300,
        // offset 1003 and stride 6, start is 5, so samples 0 to 4 are not drawn.
        var start = Math.floorMod(values.size - offset, stride.toLong()).toInt()
        val path = Path()
        var pc = 0
        while (start < values.size) {
            val end = minOf(start + stride, values.size)
            var sum = 0f
            for (j in start until end) sum += values[j]
            val mean = sum / (end - start)
            // The vertex sits at the band's middle sample, so index 0 maps to x = 0 and the last
            // index maps to the full width.
            val px = (start + end - 1) / 2f / (values.size - 1f) * size.width
            // Means outside floor..cap are pinned to the edges. The y axis is inverted so the
            // floor sits at the bottom.
            val py = size.height - ((mean - floor) / (cap - floor)).coerceIn(0f, 1f) * size.height
            if (pc == 0) path.moveTo(px, py) else path.lineTo(px, py)
            pc++
            start = end
        }
        // A large stride can leave only one band, which gives no segment to stroke.
        if (pc < 2) return@Canvas
        // The wide translucent stroke is drawn first so the thin line stays on top of it.
        drawPath(path, color.copy(alpha = 0.22f), style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(path, color, style = Stroke(2.2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
private fun FrameGraph(d: HudData, c: Color, height: Dp) {
    Graph(
        d.graph.toList(),
        0f,
        50f,
        lerp(c, Color.White, 0.3f),
        Modifier.fillMaxWidth().height(height),
        d.graphEnd,
    )
}
