package com.taldevik.launcher.session

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.core.content.edit
import com.taldevik.launcher.R
import com.taldevik.launcher.core.TextureFiltering

/**
 * Getters supply the defaults and validate stored values, so callers never see an out-of-range or
 * unknown setting. Setters save with apply(), which writes asynchronously.
 */
object SessionPrefs {

    const val CARDBOARD_KEY = "cardboard"
    const val CONTROLLER_DECK = "deck"
    const val CONTROLLER_DS4 = "dualshock4"
    const val CONTROLLER_DUALSENSE = "dualsense"
    const val CONTROLLER_NONE = "none"
    const val CONTROLLER_STEAM = "steamcontroller"
    const val CONTROLLER_XBOX360 = "xbox360"
    private const val DECKY_ZIP_WARNING_SEEN = "deckyZipWarningSeen"
    private const val DEFAULT_FEX_PRESET = "PERFORMANCE_TSO"
    const val DEFAULT_GUEST_HOSTNAME = "TaldeVik"
    const val DEFAULT_STORAGE_ASK = "ask"
    const val DEFAULT_STORAGE_EXTERNAL = "external"
    const val DEFAULT_STORAGE_INTERNAL = "internal"
    const val DEFAULT_STORES_VIEW = "capsules"
    const val FPS_LIMIT_MAX = 165
    const val FPS_LIMIT_OFF = 15
    const val FPS_UNPACED = -1
    const val GAME_STORAGE_OFF = "off"
    private const val GAME_UPSCALER_OVERRIDES_KEY = "upscaler.gameOverrides"
    const val GPU_DRIVERS_AUTO = "auto"
    const val GPU_DRIVERS_MANUAL = "manual"
    const val GPU_DRIVERS_MIX = "mix"
    const val HUD_COLOR_MINT = "mint"
    const val HUD_OPACITY_DEFAULT = 70
    private const val LEGACY_SUSPEND_DOWNLOADS = "downloads"
    private const val LOW_STORAGE_WARNING = "lowStorageWarning"
    const val MEMORY_HUD_ADVANCED = "advanced"
    const val MEMORY_HUD_OFF = "off"
    const val MEMORY_HUD_SIMPLE = "simple"
    const val OSC_ALWAYS = "always"
    const val OSC_AUTO = "auto"
    const val OSC_NEVER = "never"
    const val OSC_STEAM_QAM = "steam-qam"
    const val OSC_STEAM_TOUCH = "steam-touch"
    const val PC_KEYBOARD_OPACITY_DEFAULT = 100
    const val PC_KEYBOARD_SIZE_DEFAULT = 47
    const val PEN_BUTTON_MIDDLE = "middle"
    const val PEN_BUTTON_OFF = "off"
    const val PEN_BUTTON_RIGHT = "right"
    const val PEN_MOUSE = "mouse"
    const val PEN_TOUCH = "touch"
    const val SCREEN_EFFECTS_ACTIVE_PROFILE_KEY = "screenEffects.activeProfile"
    private const val SCREEN_EFFECTS_PROFILES_KEY = "screenEffects.profiles"
    const val SHAPE_AUTO = "auto"
    const val SHAPE_EXACT = "exact"
    const val SHAPE_WIDE = "16:9"
    private const val SLOW_USB_DISMISSED = "slowUsbDismissed"
    private const val SLOW_USB_WARNING_OFF = "slowUsbWarningOff"
    const val STARTUP_DESKTOP = "desktop"
    const val STARTUP_OFF = ""
    const val STARTUP_STEAM = "steam"
    private const val STEAM_DOWNLOADS_IN_BACKGROUND = "steamDownloadsInBackground"
    const val SURFACE_STICK = "stick"
    const val SURFACE_TRACKPAD = "trackpad"
    const val SUSPEND_AUTO = "auto"
    const val SUSPEND_MANUAL = "manual"
    const val SUSPEND_NATIVE = "native"
    const val SUSPEND_NEVER = "never"
    const val SYNC_ESYNC = "esync"
    const val SYNC_FSYNC = "fsync"
    const val SYNC_NTSYNC = "ntsync"
    const val SYNC_WINESERVER = "wineserver"
    const val TOUCH_AUTO = "auto"
    const val TOUCH_DIRECT = "direct"
    const val TOUCH_GESTURES = "gestures"
    const val TOUCH_OFF = "off"
    const val TOUCH_PAD = "touchpad"
    const val TP_UBWC_AUTO = "auto"
    const val TP_UBWC_OFF = "off"
    const val TP_UBWC_ON = "on"
    const val WOW_CHAT_KEYBOARD = "keyboard"
    const val WOW_CHAT_VOICE = "voice"

    @StringRes val BACK_MENU_THEN_QAM: Int = R.string.back_menu_then_qam
    @StringRes val BACK_QAM_THEN_MENU: Int = R.string.back_qam_then_menu

    // Selectable session orientations paired with their label resources.
    val orientationOptions: List<Pair<Int, Int>> = listOf(
        ActivityInfo.SCREEN_ORIENTATION_USER to R.string.setup_launcher_orientation_auto,
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to R.string.setup_orientation_portrait,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to R.string.setup_orientation_auto,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to R.string.setup_orientation_landscape,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to R.string.setup_orientation_reverse,
    )

    private val LEGACY_STORES_TAB_ORDER: List<String> = listOf(
        "gog", "epic", "amazon", "xbox", "itch", "gamejolt",
        "battlenet", "ubisoft", "ea", "rockstar",
    )
    private val STORES_SORTS: List<String> = listOf(
        "lastPlayed", "recentlyInstalled", "titleAsc", "titleDesc",
        "sizeDesc", "sizeAsc", "releaseDateDesc",
    )
    private val STORES_VIEWS: List<String> = listOf("cards", "capsules", "list")
    /**
     * These literals must match DEFAULT_STORAGE_ASK, DEFAULT_STORAGE_INTERNAL and
     * DEFAULT_STORAGE_EXTERNAL.
     */
    private val DEFAULT_STORAGE_VALUES: Set<String> = setOf("ask", "internal", "external")
    private val PC_KEYBOARD_SIZE_RANGE: IntRange = 25..70
    private val PC_KEYBOARD_OPACITY_RANGE: IntRange = 30..100
    private val HUD_COLORS: List<String> = listOf("mint", "white", "sky", "amber", "violet")
    private val HUD_OPACITY_RANGE: IntRange = 30..100
    /**
     * This gives eight steps: 100, 200, … 800 ms.
     */
    private val BACK_DOUBLE_TAP_MS_OPTIONS: List<Int> = (100..800 step 100).toList()
    private val PEN_SETTINGS: Map<String, Set<String>> = mapOf(
        "pen" to setOf("mouse", "touch"),
        "penButton" to setOf("right", "middle", "off"),
    )
    private val picturePositions: Set<String> = setOf("center", "top", "bottom", "left", "right")
    private val addedGameLock = Any()
    /**
     * The first value is the stored code and the second is the display name. List order sets the
     * display order, and the codes are neither sorted nor contiguous.
     */
    private val upscalerChoices: List<Pair<Int, String>> = listOf(
        2 to "Nearest",
        0 to "Linear",
        4 to "AMD FSR 1",
        3 to "Snapdragon GSR",
        8 to "Snapdragon GSR (quality)",
        7 to "NVIDIA NIS",
        6 to "Sharpen only",
    )
    private val upscalerLabels: Map<Int, Int> = mapOf(
        0 to R.string.sprefs_upscaler_linear,
        2 to R.string.sprefs_upscaler_nearest,
        8 to R.string.sprefs_upscaler_gsr_quality,
        6 to R.string.sprefs_upscaler_sharpen,
    )
    /**
     * 0 is shown as "Off" and every other level as "<n>x", e.g. 16 → "16x".
     */
    private val textureAnisotropyChoices: List<Pair<Int, String>> =
        TextureFiltering.ANISOTROPY.map { it to (if (it != 0) "${it}x" else "Off") }
    /**
     * "0" and "auto" get readable labels; any other bias is shown as its raw string.
     */
    private val textureLodBiasChoices: List<Pair<String, String>> =
        TextureFiltering.LOD_BIAS.map {
            it to when (it) {
                "0" -> "Off"
                "auto" -> "Auto (match scaling)"
                else -> it
            }
        }

    /**
     * When inverted is true, the quick-access menu comes before the main menu.
     */
    fun backActionsOrder(inverted: Boolean): Int =
        if (inverted) BACK_QAM_THEN_MENU else BACK_MENU_THEN_QAM

    /**
     * Every setting here lives in the single private "session" file, so key strings must be unique
     * across the whole object.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun orientation(context: Context): Int {
        val value = prefs(context).getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        // A stored value outside orientationOptions reads back as SENSOR_LANDSCAPE, the same as
        // the default for an absent key.
        return if (orientationOptions.any { it.first == value }) value
               else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /** Orientation for a session mode. A null or unknown mode, or a missing or
     *  invalid override, falls back to the global `orientation` setting. */
    fun orientation(context: Context, mode: String?): Int {
        // "run" shares the steam override and "lxqt" shares the desktop override. Any other mode,
        // including null, reads only the global setting.
        val key = when (mode) {
            "run" -> "orientation.steam"
            "lxqt" -> "orientation.desktop"
            "steam" -> "orientation.steam"
            "desktop" -> "orientation.desktop"
            else -> null
        } ?: return orientation(context)
        // Int.MIN_VALUE marks an absent key. It matches none of orientationOptions, so the
        // validity check below would also reject it.
        val raw = prefs(context).getInt(key, Int.MIN_VALUE)
        if (raw == Int.MIN_VALUE) return orientation(context)
        return if (orientationOptions.any { it.first == raw }) raw else orientation(context)
    }

    /** Set the orientation override for the "steam" or "desktop" mode.
     *  Validates against the same list as [orientation]. */
    fun setOrientation(context: Context, mode: String, orientation: Int) {
        // Only "steam" and "desktop" can be written; "run" and "lxqt" are read-side aliases.
        // Anything else throws IllegalArgumentException before the preferences are touched.
        require(mode == "steam" || mode == "desktop")
        require(orientationOptions.any { it.first == orientation })
        val key = if (mode == "steam") "orientation.steam" else "orientation.desktop"
        prefs(context).edit().putInt(key, orientation).apply()
    }

    /** Persisted drawer width override; null when unset or not positive. */
    fun drawerWidthDp(context: Context): Int? =
        prefs(context).getInt("drawerWidthDp", 0).takeIf { it > 0 }

    /**
     * Any value is stored, but zero or negative reads back as null from drawerWidthDp.
     */
    fun setDrawerWidthDp(context: Context, dp: Int) {
        prefs(context).edit().putInt("drawerWidthDp", dp).apply()
    }
    /**
     * This rejects orientations not in orientationOptions with IllegalArgumentException, so only
     * readable values are persisted.
     */
    fun setOrientation(context: Context, orientation: Int) {
        require(orientationOptions.any { it.first == orientation })
        prefs(context).edit().putInt("orientation", orientation).apply()
    }

    /** Window orientation for a session. A stored override for the mode wins;
     *  otherwise, when following the screen on a display at least 600dp wide
     *  with no global orientation stored, the window follows the user's
     *  rotation setting. */
    fun windowOrientation(
        context: Context,
        followScreen: Boolean,
        smallestWidthDp: Int,
        mode: String? = null,
    ): Int {
        // This repeats the mode-to-key mapping in orientation(context, mode). The two must stay in
        // step, or the contains check tests a different key from the one that is read.
        val scoped = when (mode) {
            "run" -> "orientation.steam"
            "lxqt" -> "orientation.desktop"
            "steam" -> "orientation.steam"
            "desktop" -> "orientation.desktop"
            else -> null
        }
        val prefs = prefs(context)
        // Presence of the scoped key, not its validity, decides this branch. An override that is
        // stored but invalid still goes through orientation(context, mode), which falls back to
        // the global setting and never to USER.
        if (scoped != null && prefs.contains(scoped)) return orientation(context, mode)
        // The wide-screen USER behaviour only applies while no global "orientation" has been
        // saved. Once setOrientation(context, orientation) runs, that stored value wins even on
        // large displays.
        return if (followScreen && smallestWidthDp >= 600 && !prefs.contains("orientation")) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            orientation(context)
        }
    }

    /** True when the session orientation is portrait, or USER while the
     *  screen is currently in portrait. */
    fun portrait(context: Context, mode: String? = null): Boolean =
        when (orientation(context, mode)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> true
            // USER is resolved against the current configuration, so the result can change when
            // the device rotates.
            ActivityInfo.SCREEN_ORIENTATION_USER ->
                context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            else -> false
        }

    /** The launcher full-screen policy; without a stored mode the legacy
     *  `launcherFullscreen` flag decides between ALWAYS and OFF. */
    fun launcherFullscreenMode(context: Context): FullscreenMode {
        val prefs = prefs(context)
        // A recognised stored mode wins. When fromStored gives null, the legacy boolean decides,
        // and its default of true makes a fresh install ALWAYS.
        FullscreenMode.fromStored(prefs.getString("launcherFullscreenMode", null))?.let { return it }
        return if (prefs.getBoolean("launcherFullscreen", true)) {
            FullscreenMode.ALWAYS
        } else {
            FullscreenMode.OFF
        }
    }

    fun setLauncherFullscreenMode(context: Context, mode: FullscreenMode) {
        // This stores the enum name for fromStored to read back. After this the legacy
        // launcherFullscreen flag is no longer consulted.
        prefs(context).edit { putString("launcherFullscreenMode", mode.name) }
    }

    /** The session full-screen policy; a missing key means ALWAYS. */
    fun sessionFullscreenMode(context: Context): FullscreenMode =
        FullscreenMode.fromStored(prefs(context).getString("sessionFullscreenMode", null))
            ?: FullscreenMode.ALWAYS

    fun setSessionFullscreenMode(context: Context, mode: FullscreenMode) {
        prefs(context).edit { putString("sessionFullscreenMode", mode.name) }
    }

    // Frosted glass is opt-in, absent key → off.
    fun launcherFrost(context: Context): Boolean =
        prefs(context).getBoolean("launcherFrost", false)

    fun setLauncherFrost(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("launcherFrost", on) }
    }

    /** Whether the wallpaper layer is frosted. Absent key → on. */
    fun frostWallpaper(context: Context): Boolean =
        prefs(context).getBoolean("frostWallpaper", true)

    fun setFrostWallpaper(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("frostWallpaper", on) }
    }

    fun frostCards(context: Context): Boolean =
        prefs(context).getBoolean("frostCards", true)

    fun setFrostCards(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("frostCards", on) }
    }

    /** Wallpaper frost transparency, 0–100 (default 80). */
    fun frostTransparency(context: Context): Int = frostPercent(context, "frostTransparency", 80)
    fun setFrostTransparency(context: Context, percent: Int) =
        setFrostPercent(context, "frostTransparency", percent)

    /** Card frost transparency, 0–100 (default 50). */
    fun frostCardTransparency(context: Context): Int =
        frostPercent(context, "frostCardTransparency", 50)
    fun setFrostCardTransparency(context: Context, percent: Int) =
        setFrostPercent(context, "frostCardTransparency", percent)

    /**
     * The value is clamped on read as well as on write, so a value stored by other means is still
     * kept to 0–100.
     */
    private fun frostPercent(context: Context, key: String, default: Int): Int =
        prefs(context).getInt(key, default).coerceIn(0, 100)

    private fun setFrostPercent(context: Context, key: String, percent: Int) {
        // For example, 130 is saved as 100 and -5 as 0.
        prefs(context).edit { putInt(key, percent.coerceIn(0, 100)) }
    }

    /** Haptic feedback for the controller. Absent key → on. */
    fun controllerHaptics(context: Context): Boolean =
        prefs(context).getBoolean("controllerHaptics", true)

    fun setControllerHaptics(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("controllerHaptics", on) }
    }

    /** Black-frame insertion. Absent key → off. */
    fun blackFrameInsertion(context: Context): Boolean =
        prefs(context).getBoolean("blackFrameInsertion", false)

    fun setBlackFrameInsertion(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("blackFrameInsertion", on) }
    }

    // UI animations. Absent key → on.
    fun animationsEnabled(context: Context): Boolean =
        prefs(context).getBoolean("animations", true)

    fun setAnimationsEnabled(context: Context, on: Boolean) {
        prefs(context).edit { putBoolean("animations", on) }
    }

}
