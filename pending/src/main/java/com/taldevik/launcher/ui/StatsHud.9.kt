package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R

// Grace period during which a game still counts as active in the recent list.
internal const val ACTIVE_GRACE_MS = 120_000L

// Clock speed color ramp: gray→blue→teal→green→yellow→red.
internal fun mhzRamp(mhz: Int): Color {
    // Stops must stay in ascending MHz order, because the loop only checks neighbouring pairs.
    val stops = listOf(
        0f    to Color(0xFF5E6470),
        900f  to Color(0xFF4A9EFF),
        1400f to Color(0xFF3FE0C0),
        1800f to Color(0xFF5BE874),
        2200f to Color(0xFFF0E050),
        2800f to Color(0xFFF07A4A),
    )
    // The clamps at both ends keep the fraction inside 0 to 1; readings at or above 2800 all share
    // the last color.
    if (mhz <= stops.first().first) return stops.first().second
    if (mhz >= stops.last().first) return stops.last().second
    for (i in 0 until stops.size - 1) {
        val (lo, loCol) = stops[i]
        val (hi, hiCol) = stops[i + 1]
        if (mhz in lo..hi) {
            // The Int clock minus a Float stop gives a Float fraction from 0 to 1; for example,
            // 1150 MHz gives (1150 - 900) / 500 = 0.5, halfway from blue to teal.
            val f = (mhz - lo) / (hi - lo)
            // Channels are mixed one by one from their stored components, and alpha is always
            // forced to 1.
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
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Line(label, 12.sp, HudInk.dim)
        // The fraction is expected in 0 to 1 and is scaled to a percentage, both for the color and
        // as the unit shown.
        Big(value, "%", 38.sp, tempRamp(fraction * 100f),
            unitDim = true, unitSize = 0.5f)
    }
}

// Busy percentage 0–100 → temperature-style color.
internal fun tempRamp(pct: Float): Color {
    // Clamping means every finite input falls inside some segment. NaN fails every range check, so
    // it ends up as the last color, red.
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
        // A value that sits exactly on a stop matches the lower segment with f = 1, which still
        // gives that stop's own color.
        if (v in lo..hi) {
            // For example, 60% gives (60 - 45) / 30 = 0.5, halfway from teal to yellow.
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
    val coverW = 150.dp
    val gap = 20.dp

    // The weight gives this row whatever height is left over after the spacer and the graph.
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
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
            if (data.cover != null) {
                AsyncImage(
                    model = data.cover,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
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
                // The separator appears only when both an engine and a proton label are present.
                if (data.engine.isNotEmpty() && data.proton != null)
                    withStyle(SpanStyle(color = HudInk.dim)) { append(" · ") }
                data.proton?.let { withStyle(SpanStyle(color = HudInk.vram)) { append(it) } }
            }, 13.5.sp)
            if (data.resolution.isNotEmpty()) Small(data.resolution, 13.5.sp)

            // Primary FPS + lows
            Big(f1(data.fps), "fps", 60.sp, accent, true, 0.30f, Modifier.padding(top = 6.dp))
            Line(lowsText(data, size = 14.sp, accent = accent, deep = false), 14.sp)
        }
    }

    Spacer(Modifier.height(10.dp))
    FrameGraph(data, accent, 40.dp)
}


@Composable
private fun FrameGraph(data: HudData, accent: Color, height: androidx.compose.ui.unit.Dp) {
    val samples = data.graphSamples
    Box(modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp).height(height)) {
        // With no samples, the box still takes up its fixed height, so the layout does not jump.
        if (samples.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                samples.forEachIndexed { idx, v ->
                    // Fade inner bars so the baseline reads as 'old → new'. Clamp alpha
                    // so the oldest bar isn't invisible against the background.
                    val t = idx.toFloat() / (samples.size - 1).coerceAtLeast(1)
                    val alpha = 0.35f + 0.65f * t
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight(v.coerceIn(0.02f, 1f))
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                                .background(accent.copy(alpha = alpha)),
                        )
                    }
                }
            }
        }
    }
}
