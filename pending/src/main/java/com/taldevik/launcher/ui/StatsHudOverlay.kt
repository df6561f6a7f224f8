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

// The in-game overlay version of the stats HUD, split out of StatsHud.kt: it reads the
// hudData / hudDevice / hudGame / hudShown flows and gauges that StatsHudView does not use.

/**
 * The in-game performance overlay: FPS + frametime (from [hudData]) and the device's
 * telemetry (from [hudDevice]). Shown only while in-game ([hudGame]) and visible
 * ([hudShown]). Presented as a centred, dimmed modal: the scrim blocks input from
 * reaching the game underneath and a tap dismisses it.
 */
@Composable
fun StatsHud(modifier: Modifier, opacity: Float) {
    val data by hudData.collectAsState()
    val device by hudDevice.collectAsState()
    val game by hudGame.collectAsState()
    val shown by hudShown.collectAsState()
    // The HUD needs a game, the shown flag, and at least one source of numbers. Returning early
    // drops all state remembered below, so reopening starts with no gauge expanded.
    val visible = game != null && shown && (data.hasFps || device != null)
    if (!visible) return

    // Holds the currently expanded gauge, or null when none is. Every FlipGauge gets it and a
    // setter, so expanding one replaces the other.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Back first collapses an expanded gauge and only hides the HUD on a second press. The handler
    // exists only while the HUD is composed.
    BackHandler {
        if (expanded != null) expanded = null else hudShown.value = false
    }
    val rot = rememberFanRotation()
    // Gauge hues.
    val cpuC = Color(0xFF00E5FF.toInt())
    val ramC = Color(0xFF00E676.toInt())
    val fanC = Color(0xFFFFC107.toInt())
    val gpuC = Color(0xFFFF9100.toInt())
    val fanDown = device == null || (device!!.fanRpm ?: 0) <= 0

    // Scrim shimmer (a drifting primary wash) + hub breath.
    val shim = rememberInfiniteTransition(label = "shim")
    // The phase sweeps 2.2 units over 6.5 s, well past both ends of the 0–1 gradient. The
    // 0.44-wide band therefore spends part of each cycle off the gradient before restarting. That
    // leaves a pause between passes.
    val phase by shim.animateFloat(
        -0.6f,
        1.6f,
        infiniteRepeatable(tween(6500, easing = LinearEasing), RepeatMode.Restart),
        label = "shim-phase",
    )
    // Pulses 0.45 → 1 → 0.45, 1.1 s each way, and drives the hub glow strength.
    val breath by shim.animateFloat(
        0.45f,
        1f,
        infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "hub-breath",
    )
    val reduceMotion = rememberReduceMotion()
    val primary = MaterialTheme.colorScheme.primary

    // The gradient wash is drawn first and the clamped black scrim over it, so the wash shows
    // through the dimming. Clamping opacity to 0.25–0.92 keeps the scrim from vanishing or going
    // fully opaque.
    Box(
        modifier =
        modifier
            .fillMaxSize()
            .zIndex(9f)
            .background(
                Brush.linearGradient(
                    colorStops =
                    arrayOf(
                        (phase - 0.22f).coerceAtLeast(0f) to Color.Transparent,
                        (phase - 0.05f).coerceAtLeast(0f) to primary.copy(alpha = 0.22f),
                        (phase + 0.05f).coerceAtMost(1f) to primary.copy(alpha = 0.22f),
                        (phase + 0.22f).coerceAtMost(1f) to Color.Transparent,
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1600f, 1200f),
                ),
            )
            .background(Color.Black.copy(alpha = opacity.coerceIn(0.25f, 0.92f)))
            .clickable { hudShown.value = false }, // tap the scrim to dismiss
        contentAlignment = Alignment.Center,
    ) {
        // This click handler has no indication and does nothing. It consumes taps on the panel so
        // they never reach the scrim's dismiss handler.
        Column(
            modifier =
            Modifier
                .width(500.dp)
                .padding(20.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) { /* swallow so the panel body doesn't dismiss */ },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header: glowing hub (FPS readout sized to its radius) + title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(112.dp)) {
                    drawHubGlow(breath)
                    val ring =
                        Brush.sweepGradient(
                            listOf(primary, primary.copy(alpha = 0.45f), HudInk.amber, primary),
                        )
                    // Fourteen ticks spaced 360/14 ≈ 25.7° apart. Offsets and sizes in this
                    // DrawScope are raw pixels, not dp.
                    repeat(14) { i ->
                        rotate(i * (360f / 14)) {
                            drawRoundRect(
                                brush = ring,
                                topLeft = Offset(-2.2f, -47.4f),
                                size = Size(4.4f, 12f),
                                cornerRadius = CornerRadius(2.2f, 2.2f),
                            )
                        }
                    }
                }
                // Shows "—" rather than a number until an FPS reading exists.
                val fpsText = if (data.hasFps) f1(data.fps) else "—"
                Big(fpsText, "FPS", 40.sp, 0L, true, 0.4f)
                Spacer(Modifier.width(6.dp).height(90.dp).background(MaterialTheme.colorScheme.outlineVariant))
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        stringResource(R.string.stats_hud_title),
                        color = primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.5.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Falls back from the data's game name to the game title to the localized "in
                    // game" text. An empty string counts as missing. Uppercasing uses the default
                    // locale.
                    Text(
                        (data.game?.ifEmpty { null } ?: game?.title?.ifEmpty { null }
                            ?: stringResource(R.string.stats_hud_in_game)).uppercase(),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // GPU ring, then flip gauges for CPU, RAM and FAN.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A negative GPU percent shows as "–". The clock is converted from MHz, so 850
                // becomes "0.85GHz". Locale.US keeps the decimal point a dot.
                GaugeRing(
                    label = "GPU",
                    value = "${device?.gpuPercent?.takeIf { it >= 0 } ?: "–"}",
                    unit = "%",
                    sub = device?.gpuClockMhz?.takeIf { it > 0 }
                        ?.let { String.format(Locale.US, "%.2fGHz", it / 1000f) } ?: "–",
                    frac = (device?.gpuPercent ?: 0) / 100f,
                    color = gpuC,
                    rotAngle = rot,
                )
                // The trailing lambda maps w to (w − 100) × 0.2, so 600 becomes 100 and 100
                // becomes 0.
                FlipGauge(
                    "CPU", "°C", "GHz", cpuC,
                    device?.cpuTempC, "MinTemp", 0, "MaxTemp", 100,
                    device?.cpuMinFreq, "MinGHz", 0, "MaxGHz", 100,
                    device?.cpuTempMin, device?.cpuTempAvg, device?.cpuTempMax,
                    device?.cpuMinFreqGhz, device?.cpuAvgFreqGhz, device?.cpuMaxFreqGhz,
                    expanded,
                    { expanded = it },
                    { w: Float -> (w-100)*200 / 1000f },
                )
                // RAM and FAN pass null for the mapping lambda that CPU supplies.
                FlipGauge(
                    "RAM", "%", "GHz", ramC,
                    device?.ramUsedPercent, "MinPct", 0, "MaxPct", 100,
                    device?.ramMinWatts, "MIN", 0, "MAX", 100,
                    device?.ramMinPercent, device?.ramAvgPercent, device?.ramMaxPercent,
                    device?.ramUsedGhz, device?.ramAvgGhz, device?.ramMaxGhz,
                    expanded, { expanded = it }, null,
                )
                // The FAN gauge's primary scale runs 0–4000 RPM, and its secondary reads fan
                // temperature.
                FlipGauge(
                    "FAN", "RPM", "°C", fanC,
                    device?.fanRpm, "MinRPM", 0, "MaxRPM", 4000,
                    device?.fanTempC, "MinTemp", 0, "MaxTemp", 100,
                    device?.fanMinRpm, device?.fanAvgRpm, device?.fanMaxRpm,
                    device?.fanTempMinC, device?.fanTempAvgC, device?.fanTempC,
                    expanded, { expanded = it }, null,
                )
            }

            // FPS strip, its width eased with fps and frametime.
            val fpsFraction by animateFloatAsState(
                targetValue =
                0.26f +
                    minOf((data.fps ?: 0f) / 90f, 1f) *
                    (minOf((data.frametimeMs ?: 0f) / 20f, 1f) * 0.24f),
                animationSpec = if (reduceMotion) snap() else tween(260),
                label = "hud-fps-frac",
            )
            // The strip's target width runs from 0.26 to 0.50 of the row: 0.26 plus min(fps/90, 1)
            // × min(frametime/20, 1) × 0.24. At 60 fps and 16.7 ms that is 0.26 + 0.667 × 0.835 ×
            // 0.24 ≈ 0.39. A missing fps or frametime counts as zero, which leaves 0.26. With
            // reduce motion on, the width snaps instead of easing over 260 ms.
            Box(Modifier.fillMaxWidth(fpsFraction), contentAlignment = Alignment.Center) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    SectionRail(primary)
                    Big(f1(data.fps), "fps", 24.sp, 0L, false, 0.6f, Modifier.weight(1f))
                    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
                    Big(
                        if (data.frametimeMs != null) String.format(Locale.ROOT, "%.1f", data.frametimeMs) else "—",
                        "ms",
                        18.sp,
                        primary,
                        false,
                        0.5f,
                        Modifier.weight(1f),
                    )
                    // An empty engine name shows as "—".
                    Small(data.engine.ifEmpty { null } ?: "—", 16.sp, primary, Modifier.weight(1f))
                }
            }

            // Two-column deck: hardware facts left, CPU cores right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SectionRail(ramC, modifier = Modifier.weight(0.55f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "DEVICE",
                            color = ramC,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.weight(1f))
                        // Falls back to "·" both when the chipset name is missing and when it is
                        // empty.
                        Text(
                            device?.chipsetName?.ifEmpty { "·" } ?: "·",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                        )
                    }
                    // Fahrenheit only when the device explicitly says so. No device means Celsius.
                    HudRows(tempIsF = device?.tempIsF == true, data = data, device = device)
                }
                SectionRail(cpuC, modifier = Modifier.weight(0.45f), topSpacing = 5.dp) {
                    // Passes the rail's ColumnScope through so Cores can lay out inside it.
                    Cores(this, data, primary)
                }
            }
        }
    }
}
