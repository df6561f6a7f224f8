package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

import com.taldevik.launcher.hud.FrameStats
import com.taldevik.launcher.hud.HudMetrics
import com.taldevik.launcher.session.StripMetric

/**
 * The performance HUD's strip snapshot: current readings, their histories and the frame graph.
 */
class StripData(
    val fps: Float?,
    val device: HudMetrics.Snapshot?,
    val fpsHistory: List<Float>,
    val cpuHistory: List<Float>,
    val gpuHistory: List<Float>,
    val wattsHistory: List<Float>,
    val clock: String,
    /** Running game's package (null = not in a game). */
    val game: String? = null,
    /** Detected engine name, "" when unknown. */
    val engine: String = "",
    /** 1%/0.1% lows of the visible fps window, if known. */
    val lows: FrameStats.Lows? = null,
    /** Fps samples for the frame graph; null when there are none. */
    val graph: FloatArray? = null,
    /** Visible strip rows. */
    val metrics: Set<StripMetric> = StripMetric.defaults,
    /** Show °F instead of °C. */
    val fahrenheit: Boolean = false,
    /** Warning color for a sensor reading, if any. */
    val tempColor: ((HudMetrics.TempSensor, Int) -> Color?)? = null,
)
