/*
 * Keeps controller and on-screen controls settings in one private SharedPreferences file named
 * "controller", one key per setting. read gathers every key into an immutable Settings snapshot,
 * clamping numbers to ranges and falling back to defaults for missing keys. The single-value
 * getters read their keys directly, and each setter writes its key with apply, which does not
 * clamp, so ranges are enforced only when values are read back. Legacy gamepad positions are
 * stored as JSON per screen size, and named screen-key layouts sit under a shared key prefix that
 * screenLayouts finds by scanning every entry.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences
import com.taldevik.launcher.R
import org.json.JSONObject

/** Controller and on-screen controls preferences. */
object ControllerPrefs {
    /** Dead-zone choices in percent. */
    val deadZones: List<Int> = listOf(0, 5, 10, 15, 20, 25, 30)

    /** Tints offered for the on-screen controls (colour, label); null (gray) is offered apart. */
    val tints: List<Pair<Int?, Int>> = listOf(
        0xFF1A9FFF.toInt() to R.string.ctrl_tint_steam_blue,
        0xFF5AC8FA.toInt() to R.string.ctrl_tint_sky,
        0xFF34C759.toInt() to R.string.ctrl_tint_green,
        0xFFFFB300.toInt() to R.string.ctrl_tint_amber,
        0xFFFF3B30.toInt() to R.string.ctrl_tint_red,
        0xFFFF6FB5.toInt() to R.string.ctrl_tint_pink,
        0xFF9B6BFF.toInt() to R.string.ctrl_tint_violet,
        0xFFFFFFFF.toInt() to R.string.ctrl_tint_white,
    )

    /**
     * Each default equals the fallback read uses when that key is absent, so Settings() matches a
     * fresh, empty preferences file.
     */
    data class Settings(
        /** On-screen controls size, percent. */
        val size: Int = 100,
        /** On-screen controls opacity, percent. */
        val opacity: Int = 100,
        /** On-screen controls tint; null for gray. */
        val tint: Int? = 0xFF1A9FFF.toInt(),
        val rumble: Boolean = true,
        /** Stick dead zone, percent. */
        val deadZone: Int = 10,
        val adaptiveSticks: Boolean = false,
        val joyConVr: Boolean = false,
        /** Legacy per-button remapping: control id to control id or "off". */
        val mapping: Map<String, String> = emptyMap(),
        /** Legacy: Select acts as Steam's guide button. */
        val selectSteam: Boolean = false,
        /** Stick clicks on the on-screen sticks. */
        val stickClick: Boolean = true,
        val steamButton: Boolean = true,
        val qamButton: Boolean = true,
        val keyboardButton: Boolean = true,
    )

    /**
     * Every getter and setter goes through this one file, so resetAll also wipes saved gamepad
     * layouts and named screen-key layouts.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("controller", Context.MODE_PRIVATE)

    fun read(context: Context): Settings {
        val p = prefs(context)
        // A stored 0 reads back as null (gray), because an int preference cannot hold null; only a
        // missing key yields the default blue.
        val tint = if (p.contains("tint")) p.getInt("tint", 0).takeIf { it != 0 } else Settings().tint
        // Size is clamped to 50..200 and the dead zone to 0..90; opacity goes through
        // onScreenOpacity, so it gets the same 10..100 clamp.
        return Settings(
            size = p.getInt("size", 100).coerceIn(50, 200),
            opacity = onScreenOpacity(context),
            tint = tint,
            rumble = p.getBoolean("rumble", true),
            deadZone = p.getInt("deadZone", 10).coerceIn(0, 90),
            adaptiveSticks = p.getBoolean("adaptiveSticks", false),
            joyConVr = p.getBoolean("joyConVr", false),
            mapping = runCatching {
                // A missing key parses as "{}"; malformed JSON makes runCatching drop the whole
                // mapping to an empty map rather than failing read.
                val json = JSONObject(p.getString("mapping", null) ?: "{}")
                json.keys().asSequence().associateWith { json.getString(it) }
            }.getOrDefault(emptyMap()),
            selectSteam = p.getBoolean("selectSteam", false),
            stickClick = p.getBoolean("stickClick", true),
            steamButton = p.getBoolean("steamButton", true),
            qamButton = p.getBoolean("qamButton", true),
            keyboardButton = p.getBoolean("keyboardButton", true),
        )
    }

    /** The stick dead zone as a fraction. */
    fun deadZone(context: Context): Float = deadZone(read(context))

    /**
     * A stored 15 gives 0.15f; because read clamps, the result never exceeds 0.9.
     */
    fun deadZone(settings: Settings): Float = settings.deadZone / 100f

    /**
     * The value is stored unclamped: writing 95 keeps 95, but read reports 90.
     */
    fun setDeadZone(context: Context, percent: Int) = prefs(context).edit().putInt("deadZone", percent).apply()

    /**
     * Unclamped as well: a stored 40 reads back as 50 and a stored 250 as 200.
     */
    fun setSize(context: Context, percent: Int) = prefs(context).edit().putInt("size", percent).apply()

    /**
     * A stored 5 reads as 10, so the controls never become fully invisible.
     */
    fun onScreenOpacity(context: Context): Int = prefs(context).getInt("opacity", 100).coerceIn(10, 100)

    fun setOnScreenOpacity(context: Context, percent: Int) = prefs(context).edit().putInt("opacity", percent).apply()

    fun rumbleEnabled(context: Context): Boolean = prefs(context).getBoolean("rumble", true)

    fun setRumble(context: Context, on: Boolean) = prefs(context).edit().putBoolean("rumble", on).apply()

    fun joyConVr(context: Context): Boolean = prefs(context).getBoolean("joyConVr", false)

    fun setJoyConVr(context: Context, on: Boolean) = prefs(context).edit().putBoolean("joyConVr", on).apply()

    fun setAdaptiveSticks(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("adaptiveSticks", on).apply()

    /** Snap on-screen elements to the grid while editing. Default on. */
    fun snap(context: Context): Boolean = prefs(context).getBoolean("snap", true)

    fun setSnap(context: Context, on: Boolean) = prefs(context).edit().putBoolean("snap", on).apply()

    /**
     * Saved positions of the legacy gamepad's groups for a [width]×[height] screen, as fractions
     * of the screen.
     */
    fun layout(context: Context, width: Int, height: Int): Map<String, Pair<Float, Float>> = runCatching {
        // The key embeds the size, e.g. 1920 by 1080 gives "layout.1920x1080"; a missing key
        // returns an empty map straight from the inline lambda.
        val json = JSONObject(prefs(context).getString("layout.${width}x$height", null) ?: return emptyMap())
        json.keys().asSequence().associateWith { id ->
            val pos = json.getJSONArray(id)
            // Each value must be an array holding x then y; one bad entry makes the whole map fall
            // back to empty.
            pos.getDouble(0).toFloat() to pos.getDouble(1).toFloat()
        }
    }.getOrDefault(emptyMap())

    /** Named screen-key layouts (name to encoded keys). */
    fun screenLayouts(context: Context): Map<String, String> =
        prefs(context).all.entries
            .filter { it.key.startsWith(SCREEN_LAYOUT) && it.value is String }
            .associate { it.key.removePrefix(SCREEN_LAYOUT) to it.value as String }
            .toSortedMap()

    /**
     * Saving under an existing name overwrites it; the prefix is stripped again by screenLayouts,
     * which lists names sorted.
     */
    fun saveScreenLayout(context: Context, name: String, keys: String) =
        prefs(context).edit().putString(SCREEN_LAYOUT + name, keys).apply()

    /**
     * Removing a name that was never saved leaves the file unchanged.
     */
    fun deleteScreenLayout(context: Context, name: String) =
        prefs(context).edit().remove(SCREEN_LAYOUT + name).apply()

    /** Screen keys in their stored text form, which [decodeScreenKeys] reads back. */
    fun encodeScreenKeys(keys: List<LegacyScreenKey>): String = keys.joinToString("") { key ->
        listOf(
            key.codes.joinToString(""),
            "${key.x},${key.y},${key.size}",
            key.glyph, key.text, key.image,
            key.opacity.toString(), key.shape.toString(),
            if (key.toggle) "1" else "0", if (key.labels) "1" else "0",
        ).joinToString("")
    }

    /**
     * Any exception while parsing yields an empty list, so corrupt text looks the same as a layout
     * with no keys.
     */
    fun decodeScreenKeys(text: String): List<LegacyScreenKey> =
        runCatching { LegacyScreenKeyMigration.parse(text) }.getOrDefault(emptyList())

    /** Clears every controller preference. */
    fun resetAll(context: Context) = prefs(context).edit().clear().apply()

    /**
     * screenLayouts also requires a String value, so a non-string entry under this prefix is
     * skipped.
     */
    private const val SCREEN_LAYOUT = "screenLayout."
}
