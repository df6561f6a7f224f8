package com.taldevik.launcher.hud

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

/**
 * The HUD's settings as MangoHud-style options ("key=value,..."): its size, dock, scale and
 * look, which readings it shows ("show…" keys set to "1") and, per size, their order. Stored
 * through [SessionPrefs.taldeVikHudConfig].
 */
object TaldeVikHudConfig {
    /** Every reading, in the order the sizes without their own list show them. */
    val ORDER: List<String> = listOf(
        "showFPS", "showFPSGraph", "showAvg", "showLow1", "showLow01", "showLow001", "showLatency",
        "showGpuModel", "showGPULoad", "showGpuTemp", "showCPUUsage", "showPerCore", "showTemp",
        "showVram", "showRAM", "showSwap", "showBattery", "showBatteryTemp", "showBatteryTime",
        "showPower", "showEngine", "showDisplay", "showHdr", "showResolution", "showProton",
        "showNet", "showSession", "showClock",
    )

    private const val ORDER_KEY = "hudOrder."
    private const val ORDER_SEPARATOR = '|'

    /** What a fresh HUD shows. */
    private val DEFAULTS: Map<String, String> = linkedMapOf(
        "hudSize" to TaldeVikHudSize.FULL.token,
        "hudScale" to "100",
        "hudOpacity" to "80",
        "showFPS" to "1",
        "showFPSGraph" to "1",
        "showLow1" to "1",
        "showGPULoad" to "1",
        "showGpuTemp" to "1",
        "showCPUUsage" to "1",
        "showTemp" to "1",
        "showRAM" to "1",
        "showBattery" to "1",
    )

    /** The stored settings over the defaults. */
    fun load(context: Context): Map<String, String> =
        DEFAULTS + decode(SessionPrefs.taldeVikHudConfig(context).orEmpty())

    /** Stores [key] = [value]; the settings after the change. */
    fun set(context: Context, key: String, value: String): Map<String, String> =
        save(context, load(context) + (key to value))

    /**
     * Turns readings on or off ([switches]) and stores their [order] for the current size; the
     * settings after the change.
     */
    fun choose(context: Context, switches: Map<String, Boolean>, order: List<String>): Map<String, String> {
        val current = load(context)
        val size = TaldeVikHudSize.from(current["hudSize"])
        val next = current + switches.mapValues { if (it.value) "1" else "0" } +
            (ORDER_KEY + size.token to order.joinToString(ORDER_SEPARATOR.toString()))
        return save(context, next)
    }

    /** Forgets every stored reading order. */
    fun clearOrder(context: Context): Map<String, String> =
        save(context, load(context).filterKeys { !it.startsWith(ORDER_KEY) })

    /** Back to the defaults. */
    fun reset(context: Context): Map<String, String> = save(context, DEFAULTS)

    /** The stored reading order of [size] in [values]; empty when none is stored. */
    fun storedOrder(values: Map<String, String>, size: TaldeVikHudSize): List<String> =
        values[ORDER_KEY + size.token]?.split(ORDER_SEPARATOR)?.filter { it.isNotBlank() }.orEmpty()

    /** [values] in the option-string form [KeyValueSet] reads. */
    fun encode(values: Map<String, String>): String =
        values.entries.joinToString(",") { (key, value) -> "$key=$value" }

    private fun decode(text: String): Map<String, String> = text.split(',', '\n')
        .map(String::trim).filter(String::isNotEmpty)
        .associate { entry ->
            val at = entry.indexOf('=')
            if (at < 0) entry to "1" else entry.substring(0, at).trim() to entry.substring(at + 1).trim()
        }

    private fun save(context: Context, values: Map<String, String>): Map<String, String> {
        SessionPrefs.setTaldeVikHudConfig(context, encode(values))
        return values
    }
}
