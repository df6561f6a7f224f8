/*
 * Renders a performance HUD card in Jetpack Compose. StatsHudView picks one body layout per
 * StatsHud style and wraps it in HudPanel, which draws the card outline, header tint and glowing
 * rim on the native Android canvas. Every layout reads the same HudData snapshot passed in and
 * keeps no state of its own, so each recomposition redraws from that snapshot; the only thing that
 * flows out is the tap callback. Shared text helpers (f1, gib, num, temp, lowsText) turn missing
 * or non-positive readings into a dash. Shared drawing helpers (Graph, FrameGraph, Ring, Tile,
 * Rows) render the series and gauges. mhzRamp and tempRamp are internal color ramps that map a
 * number onto fixed color stops.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.StatsHud
import android.graphics.BlurMaskFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import android.graphics.Shader
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.hud.HudMetrics
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlin.math.ceil
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.collections.maxOrNull
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.width
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.zIndex
import java.util.Locale
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.PathEffect

private const val UNIT  = 0.62f
private val Mono        = FontFamily.Monospace
/**
 * Height of the header row. The drawing code also uses it as the bottom of the sheen band and the
 * position of the accent line, so changing it moves all three together.
 */
private val HEADER      = 40.dp
/**
 * Minimum horizontal spacing between plotted vertices in Graph. A larger value makes Graph average
 * more samples into each vertex.
 */
private val GRAPH_MIN_GAP = 3.dp
/**
 * The whole card is one click target that calls onTap. The style chooses the body and also two
 * panel options. Only GRAPHS gets right-hand header text, which is d.historySeconds formatted
 * through a string resource. Only NIGHT gets the dimmed plain look. Bodies run inside HudPanel's
 * Column, so the ones declared on ColumnScope can use weight to take leftover height.
 */
@Composable
fun StatsHudView(
    style: StatsHud,
    d: HudData,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val palette = LocalPalette.current
    val accent = palette.primary
    // The same flag feeds HudPanel's plain option and Night's hud option, so the NIGHT style is
    // always drawn with the fixed dim colors rather than the palette ones.
    val night  = (style == StatsHud.NIGHT)
    Box(
        modifier = modifier.clickable(onClick = onTap),
        contentAlignment = Alignment.TopStart,
    ) {
        HudPanel(
            device   = d.clock,
            rightNow = if (style == StatsHud.GRAPHS)
                stringResource(R.string.stats_hud_last_seconds, d.historySeconds) else null,
            plain    = night,
            accent   = accent,
        ) {
            // Each branch draws only the body; the header, card backing and rim always come from
            // HudPanel.
            when (style) {
                StatsHud.BIG_FPS -> BigFps(d, accent)
                StatsHud.FULL    -> Full(d, accent)
                StatsHud.TILES   -> Tiles(d, accent)
                StatsHud.RINGS   -> Rings(d, accent)
                StatsHud.GRAPHS  -> Graphs(d, accent)
                // Cores is not declared on ColumnScope, so the Column receiver is handed to it as
                // a plain argument.
                StatsHud.CORES   -> Cores(this, d, accent)
                StatsHud.HEAT    -> Heat(d)
                StatsHud.GAME    -> GameCard(d, accent)
                StatsHud.PACING  -> Pacing(d, accent)
                StatsHud.NIGHT   -> Night(d, night)
                StatsHud.MEGA    -> Mega(d, accent)
            }
        }
    }
}


/** The outer HUD card: rounded backing, a header sheen, a thin accent line under the header row, and a layered
 *  glowing rim. */
@Composable
private fun HudPanel(
    device: String,
    rightNow: String?,
    plain: Boolean,
    accent: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // In plain mode the header ink becomes a fixed gray and the wordmark accent drops to half
    // alpha.
    val headerInk = if (plain) Color(0xFF7D8794) else HudInk.header
    val accentA = if (plain) accent.copy(alpha = 0.5f) else accent
    Column(
        Modifier
            .fillMaxSize()
            .drawWithCache {
                // drawWithCache builds the paths and paints once for each size, or when a state
                // value it reads changes. Only the onDrawBehind block runs on every draw. Because
                // the padding modifier comes after it, the drawing covers the full unpadded
                // bounds.
                val w = size.width
                val h = size.height
                val s = 2.dp.toPx() // stroke width
                val cut = 7.dp.toPx() // left corner radius
                // The right-corner radius is capped at half the height, so the two large arcs at
                // most meet at the middle of the right edge. For example, a card 100 px tall gets
                // a 50 px radius even when 64 dp is larger.
                val notch = minOf(h / 2f, 64.dp.toPx())
                val headerBottom = HEADER.toPx()
                val accentArgb = accent.toArgb()
                // The outer path is used for the fill and as the clip for the header tints.
                val outer = dPath(0f, 0f, w, h, notch, cut)
                // Stroke path inset by half the stroke so the whole line stays inside the bounds.
                val inset = s / 2f
                // The right radius shrinks by the same inset, which keeps the stroked arcs
                // concentric with the fill outline. The small left radius is not adjusted.
                val inner = dPath(inset, inset, w - inset, h - inset, notch - inset, cut)

                // Backing — the near-opaque card fill.
                val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The fill is a dark color with alpha 245 in plain mode and 240 otherwise;
                    // argb swaps in the alpha and keeps the RGB.
                    color = if (plain) argb(245, 0xFF040507.toInt()) else argb(240, 0xFF0E1014.toInt())
                }
                // 1) Header sheen — an accent highlight fading from left to right across the header band.
                val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The gradient spans the full width, from the accent at alpha 56 (20 when
                    // plain) down to fully transparent. CLAMP holds the end colors beyond the two
                    // endpoints.
                    shader = LinearGradient(
                        0f, 0f, w, 0f,
                        argb(if (plain) 20 else 56, accentArgb), argb(0, accentArgb),
                        Shader.TileMode.CLAMP
                    )
                }
                // 2) Thin accent line along the bottom of the header row.
                val plateTopPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = argb(if (plain) 38 else 90, accentArgb)
                }
                // 3) The accent rim, drawn over the tints.
                val glow = BlurMaskFilter(4.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
                val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = s
                    color = argb(if (plain) 90 else 255, accentArgb)
                }
                onDrawBehind {
                    val c = drawContext.canvas.nativeCanvas
                    // Draw order matters here. The fill goes first, then the tints clipped to the
                    // outline so they follow the rounded corners. The rim comes last, after
                    // restore, so it is outside the clip and its blur is not cut off at the
                    // outline.
                    c.drawPath(outer, fillPaint)
                    c.save()
                    c.clipPath(outer)
                    // The sheen runs 1 px past headerBottom so it meets the accent line below it
                    // without a visible gap.
                    c.drawRect(0f, 0f, w, headerBottom + 1f, sheenPaint)
                    // The line is max(1 px, density) pixels thick, which is about 1 dp but never
                    // thinner than one pixel on low-density screens.
                    c.drawRect(0f, headerBottom, w, headerBottom + maxOf(1f, density), plateTopPaint)
                    c.restore()
                    // Two blurred passes for the glow, then one sharp pass.
                    for (i in 0 until 3) {
                        rim.maskFilter = if (i < 2) glow else null
                        c.drawPath(inner, rim)
                    }
                    rim.maskFilter = null
                }
            }
            .padding(start = 24.dp, top = 0.dp, end = 34.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This row is exactly HEADER tall, matching the band that the drawing code tints and
        // underlines.
        Row(
            Modifier.fillMaxWidth().height(HEADER),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Wordmark(fontSize = 14.dp, base = headerInk, accentCol = accentA)
            // The caller passes d.clock here. It and the separator dot before it appear only when
            // the text is non-empty.
            if (device.isNotEmpty()) {
                Text("·", color = HudInk.sep, fontSize = 13.sp, fontFamily = Mono)
                Text(device, color = HudInk.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Mono, maxLines = 1)
            }
            if (rightNow != null) {
                // The weighted spacer pushes the right-hand text to the end of the row. When
                // rightNow is null, the row stays packed to the left.
                Spacer(Modifier.weight(1f))
                Text(rightNow, color = HudInk.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Mono, maxLines = 1)
            }
        }
        // content runs with this Column as its receiver, so body layouts can use weight to fill
        // the remaining height below the header.
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * The card outline: small rounded corners on the left and large rounded corners on the right.
 *
 * @param l/@param t/@param r/@param b the edges of the outline
 * @param rad the radius of the right-hand corners
 * @param cut the radius of the left-hand corners
 */
private fun dPath(l: Float, t: Float, r: Float, b: Float, rad: Float, cut: Float): AndroidPath = AndroidPath().apply {
    // The path starts just below the top-left corner and goes around the card once. With
    // forceMoveTo false, each Android arcTo call is joined to the line before it instead of
    // starting a new contour.
    moveTo(l, t + cut)                                      // left edge, from below the top-left corner…
    lineTo(l, b - cut)                                      // …down to the bottom-left corner,
    quadTo(l, b, l + cut, b)                                // bottom-left: small rounded corner
    lineTo(r - rad, b)                                      // …along the bottom edge,
    // The oval is the 2·rad square in the bottom-right corner. Starting at 90° (its bottom point)
    // and sweeping −90° ends at 0° (its right point), which lies on the right edge at b − rad.
    arcTo(r - 2 * rad, b - 2 * rad, r, b, 90f, -90f, false) // bottom-right: large rounded corner
    lineTo(r, t + rad)                                      // …up the right edge,
    // This arc starts at 0° (the right point, at t + rad) and sweeps to 270° (the top point, at r
    // − rad). When rad is exactly half the height, the lineTo just before it has zero length and
    // the two arcs touch.
    arcTo(r - 2 * rad, t, r, t + 2 * rad, 0f, -90f, false)  // top-right: large rounded corner
    lineTo(l + cut, t)                                      // …across the header band,
    quadTo(l, t, l, t + cut)                                // top-left: small rounded corner
    close()
}

/** [color] (an ARGB int) with its alpha replaced by [alpha]. */
private fun argb(alpha: Int, color: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)

/** The fastest core clock of the snapshot, or null when none is known. */
private val HudMetrics.Snapshot.cpuClockMhz: Int?
    get() = perCoreClockMhz.maxOrNull()?.takeIf { it > 0 }

/** Used RAM as a percentage of the total; 0 when the total is unknown. */
private val HudMetrics.Snapshot.ramPercent: Float
    get() = if (ramTotalBytes > 0) ramUsedBytes * 100f / ramTotalBytes else 0f

/**
 * Formats a reading to one decimal, for example 59.94f → "59.9". Null, zero and negative values
 * all become a dash, so a real reading of 0 fps also shows "–". format uses the default locale, so
 * the decimal separator follows it.
 */
private fun f1(v: Float?): String =
    v?.takeIf { it > 0f }?.let { "%.1f".format(it) } ?: "–"

/**
 * Divides by 2^30 and keeps one decimal, for example 3221225472 bytes → "3.0". Unlike f1, only
 * null becomes a dash; 0 bytes shows "0.0".
 */
private fun gib(bytes: Long?): String =
    bytes?.let { "%.1f".format(it / (1024.0 * 1024.0 * 1024.0)) } ?: "–"

/** A number plus a dim unit suffix, in one annotated line. */
private fun AnnotatedString.Builder.num(
    value: String,
    unit: String,
    size: TextUnit,
    color: Color = HudInk.value,
    unitScale: Float = 0.62f,
) {
    // Only the color is set on the value span. Its font size comes from the enclosing Text, while
    // the unit gets an explicit smaller size.
    withStyle(SpanStyle(color = color)) { append(value) }
    if (unit.isNotEmpty()) {
        // The unit is always dim and scaled from size, for example 24.sp × 0.5 → 12.sp. An empty
        // unit adds no span at all.
        withStyle(SpanStyle(color = HudInk.dim, fontSize = size * unitScale)) { append(unit) }
    }
}

/**
 * Two spaces separate readings that share one annotated line.
 */
private fun AnnotatedString.Builder.gap() = append("  ")

/**
 * Uses integer math, which truncates: 37 °C → 37·9 = 333, 333/5 = 66, 66 + 32 = 98 °F.
 */
private fun tempLabel(d: HudData, c: Int): String =
    if (d.fahrenheit) "${c * 9 / 5 + 32}°F" else "${c}°C"

private fun AnnotatedString.Builder.temp(d: HudData, sensor: HudMetrics.TempSensor, c: Int?, size: TextUnit) {
    // An unknown reading shows a lone dash with no unit.
    if (c == null) {
        num("–", "", size)
        return
    }
    // The same truncating conversion as tempLabel, but the unit is added separately so it can be
    // drawn dim and smaller.
    val value = if (d.fahrenheit) "${c * 9 / 5 + 32}" else "$c"
    // The value color comes from d.tempColor, which always receives the Celsius reading even when
    // Fahrenheit is displayed.
    num(value, if (d.fahrenheit) "°F" else "°C", size, color = d.tempColor(sensor, c))
}


@Composable
private fun Big(value: String, unit: String, size: TextUnit, color: Color, glow: Boolean, unitSize: Float = 0.27f, modifier: Modifier = Modifier) {
    // The unit is drawn at unitSize × size; with the defaults, a 104.sp value gets a unit of about
    // 28.sp.
    val text = buildAnnotatedString { num(value, unit, size, color, unitSize) }
    // The glow is a text shadow in the value's own color at 85% alpha, with an 18 px blur and the
    // default zero offset, so it sits evenly around the glyphs.
    val glowStyle = if (glow) TextStyle(shadow = androidx.compose.ui.graphics.Shadow(color = color.copy(alpha = 0.85f), blurRadius = 18f)) else TextStyle.Default
    // The Text color is Unspecified, so the colors come entirely from the spans that num adds.
    Text(text, modifier, color = Color.Unspecified, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, style = glowStyle)
}

@Composable
private fun Line(text: AnnotatedString, size: TextUnit, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    // One line with no wrapping; overflow is clipped at the edge with no ellipsis, so the end of a
    // long value is simply cut off.
    Text(text, modifier, color = HudInk.value, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, textAlign = align, overflow = TextOverflow.Clip, maxLines = 1, softWrap = false)
}

@Composable
private fun Small(text: String, size: TextUnit = 12.sp, color: Color = HudInk.dim, modifier: Modifier = Modifier) {
    // Unlike Line, Small ends overflowing text with an ellipsis.
    Text(text, modifier, color = color, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * Builds text such as "1% 42.3 · 0.1% 30.1 · 0.01% 25.0". Setting deep to false drops the 0.01%
 * part. Labels are dim and values use the accent color.
 */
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
        // Drawing needs at least two samples and a cap above the floor; the cap check also avoids
        // dividing by zero in the y mapping.
        if (values.size < 2 || cap <= floor) return@Canvas
        // Adaptive stride: at most one vertex per `minGap` px, each vertex being
        // the mean of its band of samples. `offset` shifts the band phase with
        // the rolling buffer so the bands don't reshuffle as samples scroll in.
        val minGap = GRAPH_MIN_GAP.toPx()
        // Worked example: 121 samples on a 600 px canvas with minGap 6 px gives stride =
        // ceil(6·120/600) = ceil(1.2) = 2, so each vertex averages two samples.
        val stride = ceil(minGap * (values.size - 1) / size.width).toInt().coerceAtLeast(1)
        // In the same example, an offset of 0 gives start = floorMod(121, 2) = 1, so bands are
        // [1,2] … [119,120] and sample 0 is skipped. An offset of 1 gives start 0. Shifting offset
        // with the buffer keeps each band over the same samples as they scroll.
        var start = Math.floorMod(values.size - offset, stride.toLong()).toInt()
        val path = Path()
        var pc = 0
        while (start < values.size) {
            val end = minOf(start + stride, values.size)
            var sum = 0f
            for (j in start until end) sum += values[j]
            val mean = sum / (end - start)
            // Each vertex sits at the center of its band. Band [1,3) maps to x = 1.5/120·600 = 7.5
            // px, and band [119,121) maps to 597.5 px.
            val px = (start + end - 1) / 2f / (values.size - 1f) * size.width
            // floor maps to the bottom edge and cap to the top; band means outside that range are
            // clamped to the edges.
            val py = size.height - ((mean - floor) / (cap - floor)).coerceIn(0f, 1f) * size.height
            if (pc == 0) path.moveTo(px, py) else path.lineTo(px, py)
            pc++
            start = end
        }
        // When stride is large enough that only one band remains, there is no line to draw.
        if (pc < 2) return@Canvas
        // A wide stroke at 22% alpha is drawn first as a glow, then the sharp 2.2 dp line goes
        // over it.
        drawPath(path, color.copy(alpha = 0.22f), style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(path, color, style = Stroke(2.2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}


// Circular gauge: a faint full track, plus a glowing progress arc from the top when progress is known.
@Composable private fun Ring(d: Dp, progress: Float?, color: Color, value: String, label: String?, content: @Composable () -> Unit) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(d), contentAlignment = Alignment.Center) {
      Canvas(Modifier.fillMaxSize()) {
        // The stroke width is 8.5% of the smaller side, for example 17 dp on a 200 dp ring.
        val sw = size.minDimension * 0.085f
        // The arc is inset by a full stroke width rather than half of one. This leaves room for
        // the 1.9× glow stroke, whose half-width of 0.95·sw still fits inside the bounds.
        val tl = Offset(sw, sw)
        val s = Size(size.width - sw * 2, size.height - sw * 2)
        drawArc(Color.White.copy(alpha = 0.08f), 0f, 360f, false, tl, s, style = Stroke(sw))
        if (progress != null) {
          // Progress is clamped to 0..1 and the sweep never goes below 1°, so zero progress still
          // shows a round-capped dot at the top. For example, 0.5 → 180°.
          val sweep = (progress.coerceIn(0f, 1f) * 360f).coerceAtLeast(1f)
          // The arc starts at −90°, which is 12 o'clock, and sweeps clockwise. A thicker
          // translucent pass goes under the solid one.
          drawArc(color.copy(alpha = 0.25f), -90f, sweep, false, tl, s, style = Stroke(sw * 1.9f, cap = StrokeCap.Round))
          drawArc(color, -90f, sweep, false, tl, s, style = Stroke(sw, cap = StrokeCap.Round))
        }
      }
      // The content is centered over the ring inside the same square box.
      content()
    }
    // Under the ring: value in the ring's color, then an optional smaller label line.
    Small(value, 13.sp, color = color)
    if (label != null) Small(label, 11.5.sp)
  }
}

@Composable private fun ColumnScope.BigFps(data: HudData, color: Color) {
  // The text is shifted 4 dp left so the very large glyphs line up visually with the smaller text
  // below.
  Big(f1(data.fps), "fps", size = 104.sp, color = color, glow = true,
      modifier = Modifier.offset(x = (-4).dp))
  Line(lowsText(data, 16.sp, color), 16.sp, Modifier.padding(top = 10.dp))
  // The weighted spacer pushes the frame graph and the caption to the bottom of the card.
  Spacer(Modifier.weight(1f))
  FrameGraph(data, color, 72.dp)
  // The caption joins whichever of engine, title and played time are present, with " · " between
  // them. An empty engine string is dropped.
  Small(
    listOfNotNull(data.engine.ifEmpty { null }, data.title, data.played).joinToString(" · "),
    modifier = Modifier.padding(top = 8.dp)
  )
}

/** Three rows of stat tiles; [color] tints the FPS tile. */
@Composable
private fun ColumnScope.Tiles(data: HudData, color: Color) {
    // The device snapshot may be null; every reading then falls back to a dash, or to an empty sub
    // line.
    val d = data.device
    val big = 28.sp
    // This column takes the leftover height, and each of its three rows has weight 1, so they
    // split it into equal thirds.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Row 1 — the frame: FPS, frametime, GPU (util + temp + clock).
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only the FPS tile passes a glow color, so only its value gets the tinted shadow.
            Tile("FPS", color, buildAnnotatedString { num(f1(data.fps), unit = "", size = big) }, "${f1(data.avgFps)} avg · ${f1(data.lows.low1Fps)} 1%", color)
            // The sub line shows the largest sample in data.graph, or 0.0 when the graph is empty.
            Tile("FRAME", HudInk.dim, buildAnnotatedString {
                num(f1(data.frametimeMs), unit = "ms", size = big, unitScale = 0.5f)
            }, "max %.1f ms".format(data.graph.maxOrNull() ?: 0f))
            // The sub line joins whichever of the GPU temperature and clock are known; when both
            // are missing it is empty.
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
                // The percentage is rounded, so 49.6 shows as 50. A dash appears only when there
                // is no snapshot; an unknown total shows 0.
                num(d?.let { "${it.ramPercent.roundToInt()}" } ?: "–", unit = "%", size = big, unitScale = 0.5f)
            }, "${gib(d?.ramUsedBytes)} / ${gib(d?.ramTotalBytes)} GiB")
            Tile("VRAM", HudInk.vram, buildAnnotatedString {
                num(gib(d?.vramUsedBytes), unit = "GiB", size = big, unitScale = 0.5f)
            }, data.gpuName)
        }
        // Row 3 — battery temp, fan, battery.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The value uses temp, so it follows the Fahrenheit setting and gets the sensor's
            // temperature color.
            Tile("BAT TEMP", StatsColors.bat, buildAnnotatedString {
                temp(data, HudMetrics.TempSensor.BATTERY, d?.battery?.tempC, big)
            }, stringResource(R.string.stats_hud_battery_temp))
            Tile("FAN", HudInk.dim, buildAnnotatedString { num((data.fanRpm?.toString() ?: "–"), unit = "", size = big) }, "rpm")
            // Power appears only when positive and is formatted to one decimal with a W suffix;
            // the runtime text follows when present.
            Tile("BATTERY", StatsColors.bat, buildAnnotatedString { num(d?.battery?.percent?.toString() ?: "–", unit = "%", size = big, unitScale = 0.5f) }, listOfNotNull(
                d?.battery?.watts?.takeIf { it > 0f }?.let { "%.1f W".format(it) },
                d?.battery?.runtimeText,
            ).joinToString(" · "))
        }
    }
}

@Composable
private fun ColumnScope.Graphs(d: HudData, accent: Color) {
    // Each FPS sample is also turned into a frame time, 1000 / max(fps, 1) ms. For example, 60 fps
    // → 16.7 ms, and 0 fps is treated as 1 fps → 1000 ms.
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
            // The scale tops out 10% above the larger of the refresh rate and the highest sample.
            // For example, hz 60 with a peak of 58 gives 66; a peak of 90 gives 99.
            val graphMax = maxOf(d.hz.toFloat(), maxHistory) * 1.1f
            graphRow("FPS", accent, fpsHistory, graphMax,
                buildAnnotatedString {
                    num(f1(d.fps), "fps", 24.sp, accent, unitScale = 0.5f)
                }
            )
        }

        run {
            // The frame-time line uses the accent mixed 30% toward white so it is easy to tell
            // apart from the FPS line.
            val ftAccent = lerp(accent, Color.White, 0.3f)
            // The scale is at least 40 ms, otherwise the largest frame time plus 20%. For example,
            // a 50 ms spike gives a 60 ms scale.
            val graphMax = maxOf(40f, (frameTimeHistory.maxOrNull() ?: 0f) * 1.2f)
            graphRow("FRAME", ftAccent, frameTimeHistory, graphMax,
                buildAnnotatedString {
                    num(f1(d.frametimeMs), "ms", 24.sp, unitScale = 0.5f)
                }
            )
        }

        // Utilization rows use a fixed 0–100 scale. Graph is called with offset 0 here, so its
        // bands are phased only by the series length.
        graphRow("CPU", StatsColors.cpu, d.cpuHistory, 100f,
            buildAnnotatedString { 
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

/**
 * Fixed widths are 62 dp for the label and 128 dp for the value; the graph takes the width left
 * between them.
 */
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



/**
 * FPS readout with engine / frametime / CPU summary, then one load bar per core,
 * grouped by cluster, each group labelled and tagged when it runs game threads.
 */
@Composable
private fun Cores(scope: ColumnScope, data: HudData, color: Color) {
    // Layout: a header row with large FPS and a summary, then, for each core group, one row per
    // core followed by the group's caption row.
    val device = data.device
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Positional arguments: glow is on, and the unit is drawn at 0.38 of 40.sp.
        Big(f1(data.fps), "fps", 40.sp, color, true, 0.38f)
        Small(
            listOfNotNull(
                data.engine.ifEmpty { null },
                data.frametimeMs?.let { String.format("%.1f ms", it) },
                device?.cpuPercent?.let { "CPU $it%" },
                device?.cpuTempC?.let { tempLabel(data, it) },
            ).joinToString(" · "),
            15.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    // Looked up once here and reused for every group that gets the tag.
    val gameCoresLabel = stringResource(R.string.stats_hud_game_cores)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        for (group in data.coreGroups) {
            for (core in group.cores) {
                // Negative load and non-positive clock readings mean "unknown".
                val load = device?.perCorePercent?.getOrNull(core)?.takeIf { it >= 0 }
                val mhz = device?.perCoreClockMhz?.getOrNull(core)?.takeIf { it > 0 }
                Row(
                    modifier = Modifier.fillMaxWidth().height(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 40 dp label width plus the 10 dp row spacing is why the group
                    // caption below is indented by 50 dp.
                    Small("C$core", 14.sp, StatsColors.cpu, Modifier.width(40.dp))
                    Box(
                        Modifier
                            .weight(1f)
                            .height(14.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color.White.copy(alpha = 0.07f)),
                    ) {
                        // The bar appears only for a positive load and fills that share of the
                        // track, for example 45 → 45% of its width.
                        if (load != null && load > 0) {
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(load / 100f)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(
                                                Color(0xFF2B6FC9),
                                                if (load >= 80) HudInk.amber else StatsColors.cpu,
                                            ),
                                        ),
                                    ),
                            )
                        }
                    }
                    Line(
                        buildAnnotatedString {
                            // The readout shows load and clock side by side, for example "45%
                            // 1804MHz", with dashes for unknown values.
                            num(load?.toString() ?: "–", "%", 14.sp)
                            append(" ")
                            num(mhz?.toString() ?: "–", "MHz", 14.sp)
                        },
                        14.sp,
                        Modifier.width(118.dp),
                        TextAlign.End,
                    )
                }
            }
            // With a known top clock the caption gets the core count and the GHz value to two
            // decimals, for example 4 cores at 2.4 → "2.40". Otherwise a separate string without
            // the clock is used.
            val groupLabel = group.maxGhz?.let {
                stringResource(R.string.stats_hud_core_group, group.cores.size, String.format("%.2f", it))
            } ?: stringResource(R.string.stats_hud_core_group_unknown, group.cores.size)
            Row(
                modifier = Modifier.padding(start = 50.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Small(groupLabel, 11.5.sp)
                // The tag appears when any core of this group is in data.gameCores.
                if (data.gameCores.isNotEmpty() && group.cores.any { it in data.gameCores }) {
                    Text(
                        gameCoresLabel.uppercase(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(StatsColors.cpu)
                            .padding(horizontal = 4.dp),
                        color = Color(0xFF0A0B0D),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Mono,
                    )
                }
            }
        }
    }
}

/** Temperature column — list order CPU, GPU, BAT. */
@Composable
private fun ColumnScope.Heat(data: HudData) {
    // The three bars use the CPU, GPU and battery sensors in that order. Each gets its own red
    // threshold through HeatBar.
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
            value = buildAnnotatedString { num(data.fanRpm?.toString() ?: "–", "", 28.sp) },
            sub = "rpm")
        // Power shows only a positive battery draw, to one decimal; anything else shows a dash.
        Tile("POWER", StatsColors.bat,
            value = buildAnnotatedString {
                num(m?.battery?.watts?.takeIf { it > 0 }?.let { String.format("%.1f", it) } ?: "–", "W", 28.sp, unitScale = 0.5f)
            },
            sub = stringResource(R.string.stats_hud_whole_device))
        Tile("BATTERY", StatsColors.bat,
            value = buildAnnotatedString {
                // Interpolates the nullable percent directly, so an unknown value shows a dash
                // followed by the % unit.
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
    // The sensor's red threshold in °C, which may be null.
    val red = data.redC(sensor)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth().height(28.dp)
    ) {
        Small(label, size = 15.sp, color = color, modifier = Modifier.width(48.dp))
        // BoxWithConstraints provides maxWidth, which the red mark needs to turn its °C threshold
        // into an x offset.
        BoxWithConstraints(
            Modifier.weight(1f).height(20.dp).clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.07f))
        ) {
            if (tempC != null && tempC > 0) {
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth((tempC / 100f).coerceIn(0f, 1f))
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.55f), color)))
                )
            }
            // The mark is drawn only for thresholds from 1 to 99, where it falls strictly inside
            // the track.
            if (red != null && red in 1..99) {
                Box(Modifier.offset(x = maxWidth * (red / 100f)).width(2.dp).fillMaxHeight().background(Color(0xFFEF5350)))
            }
        }
        // The readout follows the Fahrenheit setting, although the bar itself stays in Celsius.
        Line(buildAnnotatedString { temp(data, sensor, tempC, 24.sp) },
            size = 24.sp, modifier = Modifier.width(92.dp), align = TextAlign.End)
    }
}

// Grace period during which a game still counts as active in the recent list.
internal const val ACTIVE_GRACE_MS = 120_000L

// Clock speed color ramp: gray→blue→teal→green→yellow→red.
internal fun mhzRamp(mhz: Int): Color {
    // Stops are (MHz, color) pairs in ascending order, and the interpolation loop depends on that
    // order.
    val stops = listOf(
        0f    to Color(0xFF5E6470),
        900f  to Color(0xFF4A9EFF),
        1400f to Color(0xFF3FE0C0),
        1800f to Color(0xFF5BE874),
        2200f to Color(0xFFF0E050),
        2800f to Color(0xFFF07A4A),
    )
    // Anything at or below 0 MHz gets the first color, and anything at or above 2800 MHz gets the
    // last.
    if (mhz <= stops.first().first) return stops.first().second
    if (mhz >= stops.last().first) return stops.last().second
    for (i in 0 until stops.size - 1) {
        val (lo, loCol) = stops[i]
        val (hi, hiCol) = stops[i + 1]
        if (mhz.toFloat() in lo..hi) {
            // Linear blend between the two surrounding stops. For example, 1600 MHz lies between
            // 1400 and 1800, so f = 0.5 and the result is midway between those two colors, channel
            // by channel.
            val f = (mhz - lo) / (hi - lo)
            val r = (loCol.red   + (hiCol.red   - loCol.red)   * f)
            val g = (loCol.green + (hiCol.green - loCol.green) * f)
            val b = (loCol.blue  + (hiCol.blue  - loCol.blue)  * f)
            return Color(r, g, b, 1f)
        }
    }
    return Color(0xFF4A9EFF)
}

@Composable
private fun UtilValue(
    label: String, fraction: Float, value: String,
    modifier: Modifier = Modifier,
) {
    // Shows a label over a big percentage whose color comes from tempRamp; fraction is expected on
    // a 0–1 scale.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Small(label, 12.sp, HudInk.dim)
        // For example, a fraction of 0.9 becomes 90, which lands exactly on the 90 stop's color.
        Big(value, "%", 38.sp, tempRamp(fraction * 100f),
            glow = false, unitSize = 0.5f)
    }
}

// Busy percentage 0–100 → temperature-style color.
internal fun tempRamp(pct: Float): Color {
    // Input is clamped to 0–100 first, so out-of-range values get an end color.
    val v = pct.coerceIn(0f, 100f)
    val stops = listOf(
        0f   to Color(0xFF4A9EFF),
        45f  to Color(0xFF3FE0C0),
        75f  to Color(0xFFF0E050),
        90f  to Color(0xFFF07A4A),
        100f to Color(0xFFFF5A5A),
    )
    for (i in 0 until stops.size - 1) {
        val (lo, loCol) = stops[i]
        val (hi, hiCol) = stops[i + 1]
        if (v in lo..hi) {
            // For example, 60 lies between the 45 and 75 stops, so f = 0.5 and each channel is the
            // average of those two stop colors.
            val f = (v - lo) / (hi - lo)
            return Color(
                loCol.red   + (hiCol.red   - loCol.red)   * f,
                loCol.green + (hiCol.green - loCol.green) * f,
                loCol.blue  + (hiCol.blue  - loCol.blue)  * f,
                1f,
            )
        }
    }
    return stops.last().second
}

@Composable
private fun ColumnScope.GameCard(data: HudData, accent: Color) {
    // Layout: a fixed-width cover on the left, a text column beside it, and a short frame graph
    // across the bottom.
    val coverW = 150.dp
    val gap = 20.dp

    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The cover box always has a gradient from the accent darkened 55% toward black; it shows
        // through when there is no image.
        Box(
            modifier = Modifier
                .width(coverW)
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(Brush.linearGradient(
                    listOf(lerp(accent, Color.Black, 0.55f), Color(0xFF0B0D10)),
                )),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The image is cropped to fill the rounded box and is clipped by it.
            if (data.cover != null) {
                AsyncImage(
                    model = data.cover,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Without a cover, the title, up to three lines, is drawn at the bottom-left over
                // the gradient. A null title shows nothing.
                Text(
                    (data.title ?: ""),
                    modifier = Modifier.padding(12.dp),
                    color = Color.White.copy(0.85f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    maxLines = 3,
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                data.title ?: "",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 26.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (data.played != null) {
                Small(stringResource(R.string.stats_hud_playing_for, data.played), 13.5.sp)
            }
            Line(buildAnnotatedString {
                withStyle(SpanStyle(color = accent)) { append(data.engine) }
                // The dim separator is added only when both the engine and the Proton text are
                // present.
                if (data.engine.isNotEmpty() && data.proton != null)
                    withStyle(SpanStyle(color = HudInk.dim)) { append(" · ") }
                data.proton?.let { withStyle(SpanStyle(color = HudInk.vram)) { append(it) } }
            }, 13.5.sp)
            // The resolution line is skipped entirely when the text is empty.
            if (data.resolution.isNotEmpty()) Small(data.resolution, 13.5.sp)

            // Primary FPS + lows
            Big(f1(data.fps), "fps", 60.sp, accent, true, 0.30f, Modifier.padding(top = 6.dp))
            // The lows line here leaves out the 0.01% figure.
            Line(lowsText(data, size = 14.sp, accent = accent, deep = false), 14.sp)
        }
    }

    // The graph sits below the row, which has taken all remaining height through weight.
    Spacer(Modifier.height(10.dp))
    FrameGraph(data, accent, 40.dp)
}






@Composable
private fun RowScope.Tile(
    label: String,
    color: Color,
    value: AnnotatedString,
    sub: String,
    glow: Color? = null,            // tinted value shadow
) {
    // weight(1f) in the RowScope makes every tile in a row share its width equally, and
    // fillMaxHeight matches the row's height.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(9.dp))
            .background(HudInk.tile)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Layout: a small label in the given color, the value at 28.sp, then a dim sub line.
        Small(label, 12.sp, color)
        Text(
            text = value,
            color = HudInk.value,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Mono,
            maxLines = 1,
            softWrap = false,
            style = if (glow != null)
                TextStyle(
                    shadow = Shadow(
                        color = glow.copy(alpha = .85f),
                        offset = Offset.Zero,
                        blurRadius = 16f,
                    )
                )
            else TextStyle.Default,
        )
        Small(sub)
    }
}



/** The compact frame-time graph: a row of bars; bars well above the average
 *  frame time are drawn red. */
@Composable
private fun FrameGraph(data: HudData, accent: Color, height: androidx.compose.ui.unit.Dp) {
    // Samples of 999 ms or more are left out of the peak and are drawn in HudInk.low. The peak is
    // at least 1, so the later division never divides by zero.
    val graph = data.graph
    val peak = graph.filter { it < 999f }.maxOrNull()?.coerceAtLeast(1f) ?: 1f
    val avg = data.avgFps ?: 0f
    // Average frame time is derived from avgFps, and only when a positive current frame time is
    // known; otherwise it is 0 and no bar is marked red.
    val avgMs = if ((data.frametimeMs ?: 0f) > 0f && avg > 0f) 1000f / avg else 0f
    Box(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp).height(height)) {
        Row(
            Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            graph.forEach { ms ->
                val h = (ms.coerceAtMost(peak) / peak).coerceIn(0.03f, 1f)
                // For example, avgFps 60 → 16.67 ms average, so any bar above 26.67 ms turns red.
                // The red test runs first, so a 999 ms sample is also red whenever it exceeds that
                // threshold.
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
    // Each row is aligned to the column's end, so rows of different widths line up on their right
    // edges.
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.End,
    ) {
        rows.forEach { (key, value) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Labels get a fixed width so the values in rows of equal width start at the same
                // x position.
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
 * Packs a label, its color and its value into the nested pair that Rows takes apart again.
 */
private fun row(
    label: String, color: Color, value: AnnotatedString,
): Pair<Pair<String, Color>, AnnotatedString> = (label to color) to value

@Composable
private fun ColumnScope.Full(d: HudData, accent: Color) {
    // Two label/value columns are built from the device snapshot and the frame data; rows with an
    // empty label continue the row above them.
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

    // The device column and the frame column sit side by side, with label widths of 52 dp and 62
    // dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Rows(deviceRows, size, width = 52.dp, gap = 6.dp)
        Rows(frameRows, size, width = 62.dp, gap = 6.dp)
    }

    // The weighted spacer pushes the caption and graph to the bottom of the card.
    Spacer(Modifier.weight(1f))

    // Frame-time caption with the min/max of the graph, then the graph itself.
    Line(
        buildAnnotatedString {
            withStyle(SpanStyle(color = accent)) { append(stringResource(R.string.stats_hud_frametime)) }
            withStyle(SpanStyle(color = HudInk.dim)) {
                // The minimum uses only positive samples, while the maximum takes every sample in
                // the graph; an empty graph shows 0.0 for both.
                val valid = d.graph.filter { it > 0f }
                val lo = valid.minOrNull() ?: 0f
                val hi = d.graph.maxOrNull() ?: 0f
                append("  min %.1f · max %.1f ms".format(lo, hi))
            }
        },
        size = 12.5.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // The frame graph is 44 dp tall, under the caption.
    FrameGraph(d, accent, 44.dp)
}

/** Large FPS ring beside a column of GPU/CPU and RAM/battery rings. */
@Composable
private fun ColumnScope.Rings(
    d: HudData,
    fpsC: Color,
) {
    // Layout: a 200 dp FPS ring on the left, with a two-by-two grid of 96 dp rings for GPU, CPU,
    // RAM and battery beside it.
    val h = d.device
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Progress is FPS divided by the refresh rate. For example, 45 fps on a 60 Hz display
        // gives 0.75, which is a 270° arc. Ring clamps any value above 1 to a full circle.
        Ring(
            d = 200.dp,
            progress = d.fps?.let { it / d.hz },
            color = fpsC,
            value = stringResource(R.string.stats_hud_fps_of, d.hz),
            label = "1% ${f1(d.lows.low1Fps)} · 0.1% ${f1(d.lows.low01Fps)}",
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
                // GPU and CPU rings map their percentages to a 0–1 progress; temperature labels
                // appear only when known.
                Ring(
                    d = 96.dp,
                    progress = h?.gpuPercent?.let { it / 100f },
                    color = StatsColors.gpu,
                    value = "GPU",
                    label = h?.gpuTempC?.let { tempLabel(d, it) },
                ) {
                    Big(h?.gpuPercent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
                Ring(
                    d = 96.dp,
                    progress = h?.cpuPercent?.let { it / 100f },
                    color = StatsColors.cpu,
                    value = "CPU",
                    label = h?.cpuTempC?.let { tempLabel(d, it) },
                ) {
                    Big(h?.cpuPercent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Whenever a snapshot exists, the RAM ring shows the used-bytes label and
                // percentage; ramPercent is 0 when the total is unknown.
                Ring(
                    d = 96.dp,
                    progress = h?.let { it.ramPercent / 100f },
                    color = StatsColors.ram,
                    value = "RAM",
                    label = h?.let { "${gib(it.ramUsedBytes)} GiB" },
                ) {
                    Big(h?.let { "${it.ramPercent.roundToInt()}" } ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
                // Power draw is only shown while it is positive
                val battWatts = h?.battery?.let { it.watts.takeIf { w -> w > 0f } }?.let { "%.1f W".format(it) }
                // Battery progress is the charge percent divided by 100; the label is the positive
                // power draw, or nothing.
                Ring(
                    d = 96.dp,
                    progress = h?.battery?.percent?.let { it / 100f },
                    color = StatsColors.bat,
                    value = "BAT",
                    label = battWatts,
                ) {
                    Big(h?.battery?.percent?.toString() ?: "–", "%", 20.sp, HudInk.value, false, 0.60f)
                }
            }
        }
    }
}


@Composable
private fun ColumnScope.Pacing(d: HudData, accent: Color) {
    // Local helper: a small dim label above a 22.sp bold value.
    @Composable
    fun stat(label: String, value: String, color: Color = HudInk.value) {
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
        // The big FPS figure is bottom-aligned with the stat columns to its right.
        Big(f1(d.fps), "fps", 52.sp, accent, glow = true)
        stat(stringResource(R.string.stats_hud_avg_frame), d.frametimeMs?.let { "%.1f ms".format(it) } ?: "–")
        stat(stringResource(R.string.stats_hud_low), f1(d.lows.low1Fps))
        // The slow-frame count turns amber when it is above zero; null shows a dash.
        val spm = d.slowPerMinute
        stat(
            stringResource(R.string.stats_hud_slow_frames),
            spm?.let { stringResource(R.string.stats_hud_per_minute, it) } ?: "–",
            if ((spm ?: 0) > 0) HudInk.amber else HudInk.value,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Frametime strip graph, y from 0 to 50 ms, with lines at target and 2× target.
    val targetMs = 1000f / d.hz
    // The frame-time target is 1000 / hz, for example 16.7 ms at 60 Hz and 33.3 ms for twice that.
    // BoxWithConstraints provides maxHeight, which is used to place the labels.
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val line = lerp(accent, Color.White, 0.3f)
        Canvas(Modifier.fillMaxSize()) {
            // Axes frame.
            val grid = Color.White.copy(alpha = 0.12f)
            // A left axis and a bottom axis at 12% white form the graph frame.
            drawLine(grid, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
            drawLine(grid, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            // The dash pattern is 6 dp on and 5 dp off, shared by both reference lines.
            val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
            // Reference lines map milliseconds onto the fixed 50 ms scale. For example, 16.7 ms
            // sits at y = height · (1 − 16.7/50), about two thirds of the way down.
            listOf(targetMs to Color.White.copy(alpha = 0.25f),
                   2 * targetMs to HudInk.amber.copy(alpha = 0.5f)).forEach { (ms, color) ->
                val y = size.height * (1f - ms / 50f)
                drawLine(color, Offset(0f, y), Offset(size.width, y), 1.dp.toPx(), pathEffect = dash)
            }
        }
        // Drawn after the grid Canvas, so the line sits on top. Passing graphEnd keeps Graph's
        // sample bands in step as the buffer scrolls.
        Graph(d.graph.toList(), 0f, 50f, line, Modifier.fillMaxSize(), d.graphEnd)
        // Signpost labels for target/2× on the right.
        listOf(targetMs to HudInk.dim, 2 * targetMs to HudInk.amber).forEach { (ms, color) ->
            val y = maxHeight * (1f - ms / 50f) - 17.dp
            // Labels are offset 17 dp above their line at the right edge. The fps value is 1000 /
            // ms rounded, so 16.7 ms reads 60 fps and 33.3 ms reads 30 fps.
            Small(
                "%.1f ms · %d fps".format(ms, (1000f / ms).roundToInt()) ,
                11.sp, color,
                Modifier.align(Alignment.TopEnd).offset(y = y)
            )
        }
    }
}

// Large clock with the frame rate and, when known, the battery level below it.
// With [hud] set, fixed colors are used instead of the palette ones.
@Composable
private fun ColumnScope.Night(data: HudData, hud: Boolean) {
    // With hud set, the clock, FPS and battery all use fixed muted colors; otherwise the clock
    // uses HudInk.value, FPS uses the palette primary and battery uses the battery color.
    val clockColor = if (hud) Color(0xFF6F7A87) else HudInk.value
    val accent = if (hud) Color(0xFF4D7FA8) else LocalPalette.current.primary
    val modeLabel = "fps"
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            data.clock, color = clockColor, fontSize = 88.sp, fontWeight = FontWeight.Light,
            softWrap = false, maxLines = 1
        )
        // A plain builder is used so the battery part can be added conditionally after the FPS
        // part.
        val b = AnnotatedString.Builder()
        b.num(f1(data.fps), modeLabel, 30.sp, accent)
        val batPct = data.device?.battery?.percent
        // The battery level and its separator are added only when the percent is known.
        if (batPct != null) {
            b.withStyle(SpanStyle(color = HudInk.sep)) { append(" · ") }
            b.num("$batPct", "%", 30.sp, if (hud) Color(0xFF6B5A44) else StatsColors.bat)
        }
        Line(b.toAnnotatedString(), 30.sp, Modifier.padding(top = 14.dp))
    }
}

// Full stats panel: the metric rows in two columns, the resolution line and the frame graph.
@Composable
private fun ColumnScope.Mega(data: HudData, fpsColor: Color) {
    // Two columns of rows: device load and per-core detail on the left; memory, network, battery
    // and frame figures on the right. A resolution line and the frame graph follow below.
    val device = data.device
    val fontSize = 13.5.sp

    // Shorthand for a row that holds a single number with a unit at this layout's font size.
    fun numberRow(label: String, labelColor: Color, value: String, unit: String) = row(
        label,
        labelColor,
        buildAnnotatedString {
            num(value, unit, fontSize)
        },
    )

    val leftRows = buildList {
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
        // One row is added per entry in perCorePercent. Clocks are looked up by the same index,
        // and a missing or non-positive clock shows a dash.
        val perCore = device?.perCorePercent?.size ?: 0
        for (i in 0 until perCore) {
            add(
                row("C$i", StatsColors.cpu, buildAnnotatedString {
                    // A negative load shows as a dash, the same rule the Cores layout uses.
                    num(device?.perCorePercent?.getOrNull(i)?.takeIf { it >= 0 }?.toString() ?: "–", "%", fontSize)
                    gap()
                    num(device?.perCoreClockMhz?.getOrNull(i)?.takeIf { it > 0 }?.toString() ?: "–", "MHz", fontSize)
                }),
            )
        }
    }

    // Right column, from top to bottom: memory, swap, network, battery, fan, then the frame
    // figures and lows.
    val rightRows = listOf(
        row("VRAM", HudInk.vram, buildAnnotatedString {
            num(gib(device?.vramUsedBytes), "GiB", fontSize)
        }),
        row("RAM", StatsColors.ram, buildAnnotatedString {
            // Shows used/total in GiB, for example "3.0/8.0"; either side can be a dash on its
            // own.
            num(
                "${gib(device?.ramUsedBytes)}/${gib(device?.ramTotalBytes)}",
                "GiB",
                fontSize,
            )
            gap()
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
            // Bytes per second are divided by 1024 with integer division, for example 3000 → 2.
            // Only the upload value carries the KB/s unit.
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
            // Power appears only when positive, to one decimal; otherwise it shows a dash before
            // the W.
            num(device?.battery?.watts?.takeIf { it > 0f }?.let { "%.1f".format(it) } ?: "–", "W", fontSize)
        }),
        row("FAN", HudInk.dim, buildAnnotatedString {
            num(data.fanRpm?.toString() ?: "–", "rpm", fontSize)
        }),
        row(data.engine.ifEmpty { "FPS" }, fpsColor, buildAnnotatedString {
            // FPS uses the passed color, and the frame time beside it keeps the default value ink.
            num(f1(data.fps), "FPS", fontSize, fpsColor)
            gap()
            num(f1(data.frametimeMs), "ms", fontSize)
        }),
        numberRow("AVG", HudInk.low, f1(data.avgFps), "FPS"),
        numberRow("1%", HudInk.low, f1(data.lows.low1Fps), "FPS"),
        numberRow("0.1%", HudInk.low, f1(data.lows.low01Fps), "FPS"),
        numberRow("0.01%", HudInk.low, f1(data.lows.low001Fps), "FPS"),
    )

    // The label widths of 44 dp and 58 dp suit the short left labels such as C12 and the wider
    // right ones such as 0.01%.
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Rows(leftRows, fontSize, 44.dp, 3.dp)
        Rows(rightRows, fontSize, 58.dp, 3.dp)
    }
    // The weighted spacer pushes the resolution line and the graph to the bottom of the card.
    Spacer(Modifier.weight(1f))
    Line(
        buildAnnotatedString {
            withStyle(SpanStyle(color = HudInk.dim)) { append("RES ") }
            // The resolution is followed by the Proton text and the played time, each only when
            // present.
            append(data.resolution.ifEmpty { "–" })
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
    // The shortest frame graph of all the layouts, 30 dp, in the FPS color.
    FrameGraph(data, fpsColor, 30.dp)
}
