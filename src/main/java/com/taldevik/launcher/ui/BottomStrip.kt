package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.taldevik.launcher.hud.BottomHudPresence
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.hud.GameFrameFeed
import com.taldevik.launcher.hud.HudMetrics
import com.taldevik.launcher.hud.KeyValueSet
import com.taldevik.launcher.hud.MangoReadings
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.StripMetric
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The hudlet's bottom perf strip over the Tabs UI. Polled and sampled here in ONE place and handed to
 * [LineStrip] as a [StripData]; the metric fields are limited to the metrics chosen in Session Setup. FPS
 * (`fps` lambda) and the game frame feed are sampled every ~33 ms; the device snapshot and the clock are a
 * slower refresh. The Session Setup flags are re-read on each slow tick so their toggles apply live. Drawn
 * only while the strip is enabled on Tabs and the page isn't Telemetry. While Steam has focus the engine
 * label is left blank.
 */
@Composable
fun SessionBottomStrip(page: String, fps: () -> Float) {
    val ctx = LocalContext.current
    val feed = remember { GameFrameFeed.forRoot(LinuxRuntime.rootDir(ctx)) }
    // The feed is closed when the strip leaves composition or the feed key changes.
    DisposableEffect(feed) { onDispose { feed.close() } }
    // Wrapped so the long-running loop below reads the current page without restarting on every
    // page change.
    val pageState = rememberUpdatedState(page)
    var frame by remember { mutableIntStateOf(0) }
    val snap = remember { mutableStateOf<HudMetrics.Snapshot?>(null) }
    val clock = remember { mutableStateOf("") }
    // Read once up front so the first composition already knows whether to draw, before the first
    // slow tick. Later ticks overwrite it within about 500 ms.
    val shown = remember { mutableStateOf(SessionPrefs.bottomHud(ctx) && SessionPrefs.bottomStripOnTabs(ctx)) }
    val metrics = remember { mutableStateOf(SessionPrefs.bottomStripMetrics(ctx)) }
    // Per-sensor thresholds keyed by sensor, threaded to LineStrip's `limits` so its per-sensor temp values
    // are coloured by them. Resolved once off the main thread, after `hudMetrics.mangoReadings` is wired (below).
    val tlimits = remember { mutableStateOf(emptyMap<HudMetrics.TempSensor, HudMetrics.Thresholds>()) }
    // Computed once per composition lifetime; unlike the flags, temperature display settings are
    // not re-read live.
    val tdisp = remember { HudMetrics.TempDisplay.from(KeyValueSet(TaldeVikHudConfig.encode(TaldeVikHudConfig.load(ctx)))) }

    // Fast fps+frametime sample (~30 Hz), so the live fps/frame readouts and the graph update at frame rate.
    LaunchedEffect(feed) {
        while (isActive) {
            // Tick the fps/graph redraw when a new frame was sampled (or the feed isn't live); a `poll` that
            // finds nothing new returns false, so a static page doesn't redraw the strip. The device
            // snapshot/clock update on the slower tick below.
            if (feed.poll(System.nanoTime()) || !feed.live) frame++
            delay(STRIP_FRAME_MS)
        }
    }

    LaunchedEffect(Unit) {
        val hudMetrics = HudMetrics(ctx)
        hudMetrics.mangoReadings = MangoReadings(File(ctx.filesDir, "session"), LinuxRuntime.rootDir(ctx))
        // A sensor whose thresholds fail to resolve is dropped from the map, and `limits` then
        // falls back to the plain colour for it.
        tlimits.value = withContext(Dispatchers.IO) {
            HudMetrics.TempSensor.values().mapNotNull { s ->
                runCatching { s to hudMetrics.resolveThresholds(s, tdisp) }.getOrNull()
            }.toMap()
        }
        // Device snapshot + clock at a slower rate (they drive no animation). The presence beat is sent only
        // when GPU/VRAM is among the chosen metrics. Skip all of it while the strip is hidden or on the
        // Telemetry page. Each sample runs off the main thread; a failed read leaves no snapshot.
        while (isActive) {
            shown.value = SessionPrefs.bottomHud(ctx) && SessionPrefs.bottomStripOnTabs(ctx)
            metrics.value = SessionPrefs.bottomStripMetrics(ctx)
            if (shown.value && pageState.value != "telemetry") {
                if (StripMetric.GPU in metrics.value || StripMetric.VRAM in metrics.value) BottomHudPresence.beat()
                // A failed read replaces any previous snapshot with null rather than keeping stale
                // values.
                snap.value = withContext(Dispatchers.IO) { runCatching { hudMetrics.snapshot() }.getOrNull() }
                clock.value = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            }
            delay(STRIP_METRICS_MS)
        }
    }

    // The return sits below both effects on purpose: they stay running while the strip is hidden,
    // so the slow loop can notice a toggle back on. Moving it above them would cancel the loops.
    if (!shown.value || page == "telemetry") return
    frame // read so each sampled frame recomposes the strip
    // Read once so fps, graph, engine and lows in this composition all agree on whether the feed
    // is live.
    val live = feed.live
    val st = feed.stats
    // Sample buffer for the strip's graph; FrameStats.graph fills it only while the feed is live.
    val graph = FloatArray(200)
    if (live) st.graph(graph)
    // Game fps = the live frametime rate when the feed is live, else the `fps` lambda.
    val gameFps = if (live) st.fps else fps()
    StripData(
        fps = gameFps, device = snap.value,
        fpsHistory = emptyList(), cpuHistory = emptyList(),
        gpuHistory = emptyList(), wattsHistory = emptyList(),
        clock = clock.value, engine = if (live && !feed.steamFocused) feed.engine else "",
        lows = if (live) st.lows(System.nanoTime()) else null,
        graph = graph, metrics = metrics.value,
        fahrenheit = tdisp.fahrenheit,
        tempColor = { sensor, c -> tlimits.value[sensor]?.let { Color(HudMetrics.tempColor(c.toFloat(), it, tdisp, STRIP_TEMP_PLAIN)) } ?: Color(STRIP_TEMP_PLAIN) },
    ).LineStrip()
}

/** FPS/graph sample period (ms): fine enough for the live fps/frame readouts and a lively graph. */
private const val STRIP_FRAME_MS = 33L
/** Device snapshot + clock period (ms): not animation-driving, so they refresh slower. */
private const val STRIP_METRICS_MS = 500L
/** Plain temp/default colour, ARGB 0xFFF2F5F9. */
private const val STRIP_TEMP_PLAIN = -854535

/**
 * The strip itself: the game's fps, then each chosen metric in [StripData.metrics] order (engine,
 * frame graph, lows, GPU and CPU load and temperature, RAM, VRAM, clock) on one line.
 */
@Composable
fun StripData.LineStrip() {
    val ink = Color(STRIP_TEMP_PLAIN)
    val dim = ink.copy(alpha = 0.6f)
    val dev = device
    fun temp(sensor: HudMetrics.TempSensor, c: Int?): Pair<String, Color> {
        if (c == null) return "–" to dim
        val shown = if (fahrenheit) "${(c * 9 / 5 + 32)}°F" else "$c°C"
        return shown to (tempColor?.invoke(sensor, c) ?: ink)
    }
    Row(
        Modifier.fillMaxWidth().height(28.dp).background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StripText(fps?.let { "${it.roundToInt()} FPS" } ?: "– FPS", ink)
        for (m in StripMetric.entries) {
            if (m !in metrics) continue
            when (m) {
                StripMetric.ENGINE -> if (engine.isNotEmpty()) StripText(engine, dim)
                StripMetric.GRAPH -> graph?.let { FrameGraph(it, ink) }
                StripMetric.LOWS -> lows?.let { StripText("1% ${it.low1Fps.roundToInt()} · 0.1% ${it.low01Fps.roundToInt()}", dim) }
                StripMetric.LOW001 -> lows?.let { StripText("0.01% ${it.low001Fps.roundToInt()}", dim) }
                StripMetric.GPU -> StripText("GPU ${dev?.gpuPercent?.let { "$it%" } ?: "–"}", ink)
                StripMetric.GPU_TEMP -> temp(HudMetrics.TempSensor.GPU, dev?.gpuTempC).let { (t, c) -> StripText(t, c) }
                StripMetric.CPU -> StripText("CPU ${dev?.cpuPercent?.let { "$it%" } ?: "–"}", ink)
                StripMetric.CPU_TEMP -> temp(HudMetrics.TempSensor.CPU, dev?.cpuTempC).let { (t, c) -> StripText(t, c) }
                StripMetric.RAM -> StripText("RAM ${dev?.ramUsedText() ?: "–"}", ink)
                StripMetric.VRAM -> StripText("VRAM ${dev?.vramText() ?: "–"}", ink)
                StripMetric.CLOCK -> if (clock.isNotEmpty()) StripText(clock, ink)
            }
        }
    }
}

@Composable
private fun StripText(text: String, color: Color) {
    Text(text, color = color, fontSize = 12.sp, maxLines = 1, fontWeight = FontWeight.SemiBold)
}

/** The frame times of [ms] (oldest first) as a line, taller for slower frames. */
@Composable
private fun FrameGraph(ms: FloatArray, color: Color) {
    Canvas(Modifier.width(80.dp).height(18.dp)) {
        if (ms.size < 2) return@Canvas
        val top = maxOf(ms.maxOrNull() ?: 0f, 1f)
        val step = size.width / (ms.size - 1)
        val path = Path()
        ms.forEachIndexed { i, v ->
            val x = i * step
            val y = size.height - (v / top).coerceIn(0f, 1f) * size.height
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 1.5f))
    }
}
