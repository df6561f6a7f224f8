package com.taldevik.launcher.session

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.Display
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Panel pacing: the display mode the session window asks for so the panel's refresh rate is a whole
 * multiple of the rate the content runs at, within the system's peak refresh setting.
 */
object PerfMode {
    /** The system's peak refresh rate setting; no cap when it isn't set. */
    fun peakRefreshCap(context: Context): Float =
        runCatching { Settings.System.getFloat(context.contentResolver, "peak_refresh_rate") }
            .getOrNull()?.takeIf { it > 1f } ?: Float.POSITIVE_INFINITY

    /** The rate the game's frames come at: the fps limit, else the detected cadence; 0 when unknown. */
    fun pacedRate(limit: Int, guestFrameRate: Int, guestRefresh: Int, cadence: Int): Int = when {
        limit > 0 -> limit
        cadence > 0 -> cadence
        guestRefresh > 0 && guestFrameRate in 1 until guestRefresh -> guestFrameRate
        else -> 0
    }

    /** The output rate once frame generation multiplies the paced rate (or aims at its [target]). */
    fun contentRate(paced: Int, factor: Int, target: Int): Int = when {
        target > 0 -> target
        paced <= 0 -> 0
        else -> paced * factor.coerceAtLeast(1)
    }

    private fun display(activity: Activity): Display? =
        if (Build.VERSION.SDK_INT >= 30) activity.display else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay

    /** The modes of the current resolution the panel may run at, under the peak cap and the mirror limit. */
    private fun modes(activity: Activity, mirrorLimit: Int): List<Display.Mode> {
        val d = display(activity) ?: return emptyList()
        val current = d.mode
        val cap = minOf(peakRefreshCap(activity), if (mirrorLimit > 0) mirrorLimit + 0.5f else Float.POSITIVE_INFINITY)
        return d.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .filter { it.refreshRate <= cap + 0.5f }
            .ifEmpty { listOf(current) }
    }

    /**
     * Asks for the lowest mode whose rate is a whole multiple of [panel] (or of [guestRefresh] when no
     * content rate is known); the highest mode when none is. Until the panel is [panelHeld] it stays on
     * the highest mode. Returns what was chosen, for the log.
     */
    fun apply(activity: Activity, panel: Int, mirrorLimit: Int, guestRefresh: Int, panelHeld: Boolean): String {
        val modes = modes(activity, mirrorLimit)
        val highest = modes.maxByOrNull { it.refreshRate } ?: return "no display"
        val want = if (panel > 0) panel else guestRefresh
        val chosen = if (want <= 0 || !panelHeld) highest else modes
            .filter { mode -> val n = (mode.refreshRate / want).roundToInt(); n >= 1 && abs(mode.refreshRate - n * want) < 0.6f }
            .minByOrNull { it.refreshRate } ?: highest
        val window = activity.window
        val attrs = window.attributes
        if (attrs.preferredDisplayModeId != chosen.modeId) {
            attrs.preferredDisplayModeId = chosen.modeId
            window.attributes = attrs
        }
        return "content=$want panel=${chosen.refreshRate} mode=${chosen.modeId} held=$panelHeld"
    }

    /** The rates the compositor may pace at: every allowed mode's rate, or only the current one once held. */
    fun panelRates(activity: Activity, mirrorLimit: Int, panelHeld: Boolean): IntArray {
        if (panelHeld) {
            display(activity)?.mode?.refreshRate?.let { return intArrayOf(it.roundToInt()) }
        }
        return modes(activity, mirrorLimit).map { it.refreshRate.roundToInt() }.distinct().sorted().toIntArray()
    }
}
