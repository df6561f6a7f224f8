package com.taldevik.launcher.ui

import android.graphics.BlurMaskFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.hud.HudMetrics

private val Mono = FontFamily.Monospace
private val HEADER = 40.dp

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
    val headerInk = if (plain) Color(0xFF7D8794) else HudInk.header
    val accentA = if (plain) accent.copy(alpha = 0.5f) else accent
    Column(
        Modifier
            .fillMaxSize()
            .drawWithCache {
                val w = size.width
                val h = size.height
                val s = 2.dp.toPx() // stroke width
                val cut = 7.dp.toPx() // left corner radius
                // Each right-hand arc spans twice the radius, so capping it at half the height
                // keeps the two arcs from overlapping; at 100 px tall they meet exactly at 50 px.
                val notch = minOf(h / 2f, 64.dp.toPx())
                val headerBottom = HEADER.toPx()
                val accentArgb = accent.toArgb()
                val outer = dPath(0f, 0f, w, h, notch, cut)
                // Stroke path inset by half the stroke so the whole line stays inside the bounds.
                val inset = s / 2f
                // The radius shrinks by the same inset so the stroke's arcs stay concentric with
                // the fill outline.
                val inner = dPath(inset, inset, w - inset, h - inset, notch - inset, cut)

                // Backing — the near-opaque card fill.
                val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (plain) argb(245, 0xFF040507.toInt()) else argb(240, 0xFF0E1014.toInt())
                }
                // 1) Header sheen — an accent highlight fading from left to right across the header band.
                val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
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
                    c.drawPath(outer, fillPaint)
                    // The clip applies only to the sheen and accent line; the rim is drawn after
                    // restore so its blur can spread past the outline.
                    c.save()
                    c.clipPath(outer)
                    // The sheen runs one pixel past the header so it meets the accent line with no
                    // gap.
                    c.drawRect(0f, 0f, w, headerBottom + 1f, sheenPaint)
                    // The line is at least one pixel tall, and one dp tall on denser screens: at
                    // density 2.75 it covers 2.75 px below the header.
                    c.drawRect(0f, headerBottom, w, headerBottom + maxOf(1f, density), plateTopPaint)
                    c.restore()
                    // Two blurred passes for the glow, then one sharp pass.
                    for (i in 0 until 3) {
                        rim.maskFilter = if (i < 2) glow else null
                        c.drawPath(inner, rim)
                    }
                    // The paint is built once per cached size and reused on every draw, so it is
                    // left without the blur for the next frame.
                    rim.maskFilter = null
                }
            }
            .padding(start = 24.dp, top = 0.dp, end = 34.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().height(HEADER),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Wordmark(fontSize = 14.dp, base = headerInk, accentCol = accentA)
            // With no device name the separator dot is dropped as well.
            if (device.isNotEmpty()) {
                Text("·", color = HudInk.sep, fontSize = 13.sp, fontFamily = Mono)
                Text(device, color = HudInk.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Mono, maxLines = 1)
            }
            if (rightNow != null) {
                // The weighted spacer pushes the time to the right end of the header.
                Spacer(Modifier.weight(1f))
                Text(rightNow, color = HudInk.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Mono, maxLines = 1)
            }
        }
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
private fun dPath(l: Float, t: Float, r: Float, b: Float, rad: Float, cut: Float): Path = Path().apply {
    moveTo(l, t + cut)                                      // left edge, from below the top-left corner…
    lineTo(l, b - cut)                                      // …down to the bottom-left corner,
    quadTo(l, b, l + cut, b)                                // bottom-left: small rounded corner
    lineTo(r - rad, b)                                      // …along the bottom edge,
    arcTo(r - 2 * rad, b - 2 * rad, r, b, 90f, -90f, false) // bottom-right: large rounded corner
    lineTo(r, t + rad)                                      // …up the right edge,
    arcTo(r - 2 * rad, t, r, t + 2 * rad, 0f, -90f, false)  // top-right: large rounded corner
    lineTo(l + cut, t)                                      // …across the header band,
    quadTo(l, t, l, t + cut)                                // top-left: small rounded corner
    close()
}

/**
 * Zero, negative and null all show a dash; 12.34 gives "12.3" in the default locale's decimal
 * style.
 */
private fun f1(v: Float?): String =
    v?.takeIf { it > 0f }?.let { "%.1f".format(it) } ?: "–"

/**
 * Binary gibibytes: 1073741824 bytes gives "1.0". Zero shows "0.0", not a dash.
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
    withStyle(SpanStyle(color = color)) { append(value) }
    if (unit.isNotEmpty()) {
        // At 14 sp the unit is drawn at 14 × 0.62 = 8.68 sp.
        withStyle(SpanStyle(color = HudInk.dim, fontSize = size * unitScale)) { append(unit) }
    }
}

private fun AnnotatedString.Builder.gap() = append("  ")

/**
 * Integer maths truncates: 37 °C gives 333 / 5 = 66, shown as 98°F. Keep this formula in step with
 * temp().
 */
private fun tempLabel(d: HudData, c: Int): String =
    if (d.fahrenheit) "${c * 9 / 5 + 32}°F" else "${c}°C"

private fun AnnotatedString.Builder.temp(d: HudData, sensor: HudMetrics.TempSensor, c: Int?, size: TextUnit) {
    // A missing reading shows a bare dash in the default value colour, with no unit.
    if (c == null) {
        num("–", "", size)
        return
    }
    val value = if (d.fahrenheit) "${c * 9 / 5 + 32}" else "$c"
    num(value, if (d.fahrenheit) "°F" else "°C", size, color = d.tempColor(sensor, c))
}
