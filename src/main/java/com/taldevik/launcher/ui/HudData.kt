package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import com.taldevik.launcher.hud.FrameStats
import com.taldevik.launcher.hud.HudMetrics
import java.io.File

/** One snapshot of everything the HUD shows. The frame fields are nullable
 * so device telemetry can be shown before the first frame arrives. */
class HudData(
    val fps: Float?,
    val avgFps: Float?,
    val lows: FrameStats.Lows,
    val graph: FloatArray,
    val slowPerMinute: Int?,
    val engine: String,
    val resolution: String,
    val refreshHz: Int,
    val proton: String?,
    val device: HudMetrics.Snapshot?,
    val gpuName: String,
    val fanRpm: Long?,
    /** The running game's name. */
    val title: String?,
    /** Its artwork. */
    val cover: File?,
    val played: String?,
    val clock: String,
    /** The rolling series the sparklines draw. */
    val fpsHistory: List<Float>,
    val cpuHistory: List<Float>,
    val gpuHistory: List<Float>,
    val coreGroups: List<CoreGroup>,
    /** The cores the game runs on. */
    val gameCores: Set<Int>,
    /** Show temperatures in Fahrenheit. */
    val fahrenheit: Boolean,
    /** Colour for a sensor's temperature. */
    val tempColor: (HudMetrics.TempSensor, Int) -> Color,
    val redC: (HudMetrics.TempSensor) -> Int,
    val historySeconds: Int = 0,
    val graphEnd: Long = 0,
) {
    /**
     * Null when fps is missing, zero or negative; 60 fps gives about 16.7 ms.
     */
    val frametimeMs: Float? get() = fps?.takeIf { it > 0f }?.let { 1000f / it }
    /**
     * An unknown refresh rate of 0 or less falls back to 60.
     */
    val hz: Int get() = if (refreshHz > 0) refreshHz else 60
}
