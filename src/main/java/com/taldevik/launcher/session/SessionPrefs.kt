package com.taldevik.launcher.session

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.content.edit
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.core.BackgroundAppLimit
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.core.TextureFiltering
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.DriverBundle
import com.taldevik.launcher.gpu.DriverPairs
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.ScreenEffects
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.gpu.VulkanInfo
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.storage.SteamStorage
import com.taldevik.launcher.ui.CustomThemeColors
import java.io.File
import kotlin.jvm.JvmStatic
import org.json.JSONObject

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
    val STORES_SORTS: List<String> = listOf(
        "lastPlayed", "recentlyInstalled", "titleAsc", "titleDesc",
        "sizeDesc", "sizeAsc", "releaseDateDesc",
    )
    val STORES_VIEWS: List<String> = listOf("cards", "capsules", "list")
    /**
     * These literals must match DEFAULT_STORAGE_ASK, DEFAULT_STORAGE_INTERNAL and
     * DEFAULT_STORAGE_EXTERNAL.
     */
    private val DEFAULT_STORAGE_VALUES: Set<String> = setOf("ask", "internal", "external")
    val PC_KEYBOARD_SIZE_RANGE: IntRange = 25..70
    val PC_KEYBOARD_OPACITY_RANGE: IntRange = 30..100
    val HUD_COLORS: List<String> = listOf("mint", "white", "sky", "amber", "violet")
    val HUD_OPACITY_RANGE: IntRange = 30..100
    /**
     * This gives eight steps: 100, 200, … 800 ms.
     */
    val BACK_DOUBLE_TAP_MS_OPTIONS: List<Int> = (100..800 step 100).toList()
    private val PEN_SETTINGS: Map<String, Set<String>> = mapOf(
        "pen" to setOf("mouse", "touch"),
        "penButton" to setOf("right", "middle", "off"),
    )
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

    /** The upscaler choices in display order, their names localized where a translation exists. */
    fun upscalerChoices(context: Context): List<Pair<Int, String>> =
        upscalerChoices.map { (code, name) -> code to (upscalerLabels[code]?.let(context::getString) ?: name) }
    /**
     * 0 is shown as "Off" and every other level as "<n>x", e.g. 16 → "16x".
     */
    val textureAnisotropyChoices: List<Pair<Int, String>> =
        TextureFiltering.ANISOTROPY.map { it to (if (it != 0) "${it}x" else "Off") }
    /**
     * "0" and "auto" get readable labels; any other bias is shown as its raw string.
     */
    val textureLodBiasChoices: List<Pair<String, String>> =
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

    /**
     * Must stay non-empty: storesSort and setStoresSort fall back to its first entry, and first()
     * throws on an empty list.
     */

    /**
     * Values not in [modes] read as absent, so a stale or unknown stored mode falls
     * through to the caller's fallback instead of reaching the session.
     */
    private fun savedDualScreenMode(context: Context, key: String, modes: List<String> = DualScreen.modes): String? =
        prefs(context).getString(key, null)?.takeIf(modes::contains)

    private fun legacyDualScreenMode(context: Context): String {
        // The legacy switch defaults to true, so it only forces "off" when it was explicitly
        // stored as false. Both setters remove it, so after either one runs this line never
        // decides the result.
        if (!prefs(context).getBoolean("dualScreenLauncher", true)) return "off"
        return savedDualScreenMode(context, "dualScreenMode") ?: "auto"
    }

    /** Persisted preference. Not always the mode currently applied to the session. */
    fun dualScreenMode(context: Context): String {
        // With nothing stored and no legacy switch, this returns "auto".
        return legacyDualScreenMode(context)
    }

    fun setDualScreenMode(context: Context, mode: String) {
        // Keep the session's applied mode unchanged while replacing the old shared switch.
        val sessionMode = dualScreenSessionMode(context)
        // Pins the session mode explicitly before dropping the legacy switch. Otherwise a session
        // still on the fallback would change when the switch goes. For example, with
        // dualScreenLauncher false the session reads "off", but after removal it would read the
        // new mode.
        prefs(context).edit().remove("dualScreenLauncher").putString("dualScreenMode", mode)
            .putString("dualScreenSessionMode", sessionMode).apply()
    }

    /** Dual-screen mode applied to sessions; falls back to the legacy preference. */
    fun dualScreenSessionMode(context: Context): String {
        // Until a session mode is stored, this returns the same value as dualScreenMode.
        // Sessions also take "swapped" (the game on the bottom screen).
        return savedDualScreenMode(context, "dualScreenSessionMode", DualScreen.modes + "swapped") ?: legacyDualScreenMode(context)
    }

    fun setDualScreenSessionMode(context: Context, mode: String) {
        // Mirrors setDualScreenMode: the preference is pinned before the legacy switch is removed,
        // so a legacy "off" keeps reading "off" afterwards.
        val preference = dualScreenMode(context)
        prefs(context).edit().remove("dualScreenLauncher")
            .putString("dualScreenMode", preference).putString("dualScreenSessionMode", mode).apply()
    }

    /** What the bottom display shows, per session kind. `null` = the default. */
    fun secondScreenPanel(context: Context, desktop: Boolean): String? {
        val preferences = prefs(context)
        val key = secondScreenPanelKey(desktop)
        // The per-kind key always wins over the legacy global key. Any stored string, including an
        // empty one, is returned as-is.
        preferences.getString(key, null)?.let { return it }
        // Only game sessions inherit the old global key; desktop sessions get null when their own
        // key is unset.
        if (!desktop) {
            // Fall back to the old global game-panel key, ignoring "custom-controls".
            preferences.getString("secondScreenPanel", null)?.takeIf { it != "custom-controls" }?.let { return it }
        }
        return null
    }

    /**
     * Writes only the per-kind key. For game sessions the legacy global key stays stored but is
     * shadowed from then on.
     */
    fun setSecondScreenPanel(context: Context, desktop: Boolean, mode: String) {
        prefs(context).edit().putString(secondScreenPanelKey(desktop), mode).apply()
    }

    private fun secondScreenPanelKey(desktop: Boolean): String =
        if (desktop) "secondScreenPanel.desktop" else "secondScreenPanel.game"

    /** Per-game bottom-screen panel. Absent = the global default. */
    fun gameSecondScreenPanel(context: Context, game: String): String? =
        prefs(context).getString("secondScreenPanel.app.$game", null)

    fun setGameSecondScreenPanel(context: Context, game: String, mode: String) {
        prefs(context).edit().putString("secondScreenPanel.app.$game", mode).apply()
    }

    /** The game-panel page last left open for this title. */
    fun gameBottomPage(context: Context, game: String): String? =
        prefs(context).getString("bottomPage.app.$game", null)

    fun setGameBottomPage(context: Context, game: String, page: String) {
        prefs(context).edit().putString("bottomPage.app.$game", page).apply()
    }

    /** Brightness of the bottom display in percent. Null when unset. */
    fun bottomBrightness(context: Context): Int? =
        prefs(context).getInt("bottomBrightness", -1).takeIf { it >= 0 }

    /**
     * The getter treats any negative value as unset, so storing a negative percent reads back as
     * null. The value is stored without a range check.
     */
    fun setBottomBrightness(context: Context, percent: Int) {
        prefs(context).edit().putInt("bottomBrightness", percent).apply()
    }

    /** Whether the bottom display dims automatically. On by default. */
    fun bottomAutoDim(context: Context): Boolean = prefs(context).getBoolean("bottomAutoDim", true)

    fun setBottomAutoDim(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("bottomAutoDim", on).apply()
    }

    /** Per-game mirrored region. Null when unset. */
    fun mirrorRegion(context: Context, game: String): String? =
        prefs(context).getString("mirrorRegion.app.$game", null)

    fun setMirrorRegion(context: Context, game: String, region: String) {
        prefs(context).edit().putString("mirrorRegion.app.$game", region).apply()
    }

    /** What one title does with its upper screen while mirrored. Absent = "off". */
    fun mirrorHide(context: Context, game: String): String =
        prefs(context).getString("mirrorHide.app.$game", null) ?: "off"

    fun setMirrorHide(context: Context, game: String, mode: String) {
        prefs(context).edit().putString("mirrorHide.app.$game", mode).apply()
    }

    /** The chosen quick-access layout id. Null when unset. */
    fun quickAccessLayout(context: Context): String? =
        prefs(context).getString("bottomQamLayout", null)

    fun setQuickAccessLayout(context: Context, id: String) {
        prefs(context).edit().putString("bottomQamLayout", id).apply()
    }

    /** Forgets all title-specific bottom-screen choices for one game. */
    fun clearGameBottomScreen(context: Context, game: String) {
        // All four per-title keys are dropped in a single edit, so they clear together. Global
        // defaults are left untouched.
        prefs(context).edit()
            .remove("secondScreenPanel.app.$game")
            .remove("bottomPage.app.$game")
            .remove("mirrorRegion.app.$game")
            .remove("mirrorHide.app.$game")
            .apply()
    }

    /** Direct touch on the bottom Desktop screen. Off by default. */
    fun bottomDesktopDirectTouch(context: Context): Boolean =
        prefs(context).getBoolean("bottomDesktopDirectTouch", false)

    fun setBottomDesktopDirectTouch(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("bottomDesktopDirectTouch", on).apply()
    }

    /** The performance strip setting id. Null when unset. */
    fun statsStrip(context: Context): String? = prefs(context).getString("statsStrip", null)

    fun setStatsStrip(context: Context, id: String) {
        prefs(context).edit().putString("statsStrip", id).apply()
    }

    /** What the bottom-screen performance strip shows, stored encoded as [StripMetric] ids. */
    fun bottomStripMetrics(context: Context): Set<StripMetric> =
        StripMetric.parse(prefs(context).getString("bottomStripMetrics", null))

    fun setBottomStripMetric(context: Context, metric: StripMetric, on: Boolean) {
        // Read-modify-write of the whole encoded set. Adding a metric already present, or removing
        // one that is absent, rewrites an unchanged set.
        val next = bottomStripMetrics(context).let { if (on) it + metric else it - metric }
        prefs(context).edit().putString("bottomStripMetrics", StripMetric.encode(next)).apply()
    }

    /** Whether the performance HUD is on. On by default. */
    fun bottomHud(context: Context): Boolean = prefs(context).getBoolean("bottomHud", true)

    fun setBottomHud(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("bottomHud", on).apply()
    }

    /** Whether the performance strip also shows on other bottom tabs. On by default. */
    fun bottomStripOnTabs(context: Context): Boolean = prefs(context).getBoolean("bottomStripTabs", true)

    fun setBottomStripOnTabs(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("bottomStripTabs", on).apply()
    }

    /** HUD metric set id. Null when unset. */
    fun statsHud(context: Context): String? = prefs(context).getString("statsHud", null)

    fun setStatsHud(context: Context, id: String) {
        prefs(context).edit().putString("statsHud", id).apply()
    }

    /** Speed unit id for network-speed stats. Null when unset. */
    fun statsSpeedUnit(context: Context): String? = prefs(context).getString("statsSpeedUnit", null)

    fun setStatsSpeedUnit(context: Context, id: String) {
        prefs(context).edit().putString("statsSpeedUnit", id).apply()
    }

    /** The active stats dashboard tab id. Null when unset. */
    fun statsDash(context: Context): String? = prefs(context).getString("statsDash", null)

    fun setStatsDash(context: Context, id: String) {
        prefs(context).edit().putString("statsDash", id).apply()
    }

    /** Automatic telemetry charts. On by default. */
    fun telemetryAuto(context: Context): Boolean = prefs(context).getBoolean("telemetryAuto", true)

    fun setTelemetryAuto(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("telemetryAuto", on).apply()
    }

    /** Recent settings searches, stored as a JSON array. Empty if unset or unreadable. */
    fun settingsSearches(context: Context): List<String> = runCatching {
        // A missing key parses as an empty array. Malformed JSON, or any error while reading
        // items, yields an empty list through runCatching.
        val arr = org.json.JSONArray(prefs(context).getString("settingsSearches", null) ?: "[]")
        (0 until arr.length()).map(arr::getString)
    }.getOrDefault(emptyList())

    fun setSettingsSearches(context: Context, searches: List<String>) {
        // Order and duplicates are kept exactly as given; callers decide trimming and
        // deduplication.
        prefs(context).edit()
            .putString("settingsSearches", org.json.JSONArray(searches).toString()).apply()
    }

    /** Telemetry charts the user switched off, by key. */
    fun telemetryOff(context: Context): Set<String> =
        prefs(context).getStringSet("telemetryOff", null)?.toSet() ?: emptySet()

    fun setTelemetryOff(context: Context, keys: Set<String>) {
        // Stores a copy, so later changes to a mutable set passed by the caller do not reach the
        // saved value.
        prefs(context).edit().putStringSet("telemetryOff", keys.toSet()).apply()
    }

    /** Session controls for dual-screen sessions. On by default. */
    fun dualScreenSessionControls(context: Context): Boolean =
        prefs(context).getBoolean("dualScreenSessionControls", true)

    fun setDualScreenSessionControls(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("dualScreenSessionControls", on).apply()
    }

    /** Android keyboard for text fields. Off by default. */
    fun androidTextFieldKeyboard(context: Context): Boolean =
        prefs(context).getBoolean("androidTextFieldKeyboard", false)

    fun setAndroidTextFieldKeyboard(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("androidTextFieldKeyboard", on).apply()
    }

    /** Let the soundtrack player play while a title runs. Off by default. */
    fun soundtracksIngame(context: Context): Boolean =
        prefs(context).getBoolean("soundtracksIngame", false)

    fun setSoundtracksIngame(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("soundtracksIngame", on).apply()
    }

    /** The game-stores catalog speed tier. "fast" by default. */
    fun gameStoresSpeedTier(context: Context): String =
        prefs(context).getString("gameStoresSpeedTier", "fast") ?: "fast"

    fun setGameStoresSpeedTier(context: Context, tier: String) {
        prefs(context).edit().putString("gameStoresSpeedTier", tier).apply()
    }

    /** How free Epic Games rows are shown. "adaptive" by default. */
    fun storesEpicMode(context: Context): String =
        prefs(context).getString("storesEpicMode", "adaptive") ?: "adaptive"

    /** Include mature titles in the stores. Off by default. */
    fun storesShowMature(context: Context): Boolean =
        prefs(context).getBoolean("storesShowMature", false)

    fun setStoresShowMature(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("storesShowMature", show).apply()
    }

    /** The stores catalog order, validated against [STORES_SORTS]; falls back to its first entry. */
    fun storesSort(context: Context): String {
        // Unknown stored values read as the first entry rather than being passed on.
        return prefs(context).getString("storesSort", null)?.takeIf { it in STORES_SORTS } ?: STORES_SORTS.first()
    }

    fun setStoresSort(context: Context, sort: String) {
        // Also coerced on write, so only an entry of STORES_SORTS is ever persisted.
        prefs(context).edit().putString("storesSort", sort.takeIf { it in STORES_SORTS } ?: STORES_SORTS.first()).apply()
    }

    /** The stores layout, validated against [STORES_VIEWS]; falls back to "capsules". */
    fun storesView(context: Context): String {
        return prefs(context).getString("storesView", null)?.takeIf { it in STORES_VIEWS } ?: "capsules"
    }

    fun setStoresView(context: Context, view: String) {
        // Values outside STORES_VIEWS are stored as "capsules", the same fallback the getter uses.
        prefs(context).edit().putString("storesView", view.takeIf { it in STORES_VIEWS } ?: "capsules").apply()
    }

    /** The library card detail level. 2 by default. */
    fun libraryCardLevel(context: Context): Int =
        prefs(context).getInt("libraryCardLevel", 2)

    /**
     * Stored as given, without clamping to any range.
     */
    fun setLibraryCardLevel(context: Context, level: Int) {
        prefs(context).edit().putInt("libraryCardLevel", level).apply()
    }

    /** Show the title on library cards. Off by default. */
    fun libraryShowTitle(context: Context): Boolean = prefs(context).getBoolean("libraryShowTitle", false)

    fun setLibraryShowTitle(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("libraryShowTitle", show).apply()
    }

    /**
     * Show the size on library cards. Off by default.
     */
    fun libraryShowSize(context: Context): Boolean = prefs(context).getBoolean("libraryShowSize", false)

    fun setLibraryShowSize(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("libraryShowSize", show).apply()
    }

    /** Whether hidden titles appear in the main library. Off by default. */
    fun libraryShowHidden(context: Context): Boolean = prefs(context).getBoolean("libraryShowHidden", false)

    fun setLibraryShowHidden(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("libraryShowHidden", show).apply()
    }

    /** The user-hidden titles, by key. */
    fun libraryHidden(context: Context): Set<String> =
        prefs(context).getStringSet("libraryHidden", null)?.toSet() ?: emptySet()

    /** Persist the full hidden set. */
    fun setLibraryHidden(context: Context, keys: Set<String>) {
        // Replaces the whole set; callers add or remove a key by writing the full updated set.
        prefs(context).edit().putStringSet("libraryHidden", keys.toSet()).apply()
    }

    /** Nav-rail labels. Off by default. */
    fun railLabels(context: Context): Boolean = prefs(context).getBoolean("railLabels", false)

    fun setRailLabels(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("railLabels", show).apply()
    }

    /** Developer tools; defaults to whether agent commands are enabled. */
    fun developerTools(context: Context): Boolean =
        prefs(context).getBoolean("developerTools", AgentAccess.commandsEnabled(context))

    fun setDeveloperTools(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("developerTools", on).apply()
    }

    /** Keyboard shortcut previews. Off by default. */
    fun previewShortcuts(context: Context): Boolean =
        prefs(context).getBoolean("previewShortcuts", false)

    fun setPreviewShortcuts(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("previewShortcuts", on).apply()
    }

    // ── frame-rate limit preset: one desktop default, one value per game ──

    /** The saved cap for this key, or 0 = unlimited. */
    fun savedFpsLimit(context: Context, key: String?): Int =
        if (key != null) prefs(context).getInt(key, 0) else 0

    /** The preferences key for a target: mode "run" with a valid game id selects that
     * game's key, "lxqt" the desktop key; otherwise null. */
    fun fpsLimitKey(mode: String?, game: String?): String? = when (mode) {
        "lxqt" -> "fpsLimit.desktop"
        "run" -> game?.trim()?.takeIf(GameLaunchLink::validId)?.let { "fpsLimit.game.$it" }
        else -> null
    }

    /** Persist a positive cap, or clear the key (unlimited). */
    fun saveFpsLimit(context: Context, key: String?, fps: Int) {
        // A null key means fpsLimitKey found no valid target, so nothing is written.
        if (key == null) return
        // A cap of zero or less removes the key, which savedFpsLimit reads back as 0, meaning
        // unlimited. For example, saving 60 reads back 60, and saving 0 or -5 reads back 0.
        prefs(context).edit().apply { if (fps > 0) putInt(key, fps) else remove(key) }.apply()
    }
    // ── end frame-rate limit preset ──────────────────────────────────

    /** Drawer corner tap. On by default only on Oculus/Meta devices. */
    fun drawerCornerTap(context: Context): Boolean = prefs(context).getBoolean(
        "drawerCornerTap",
        Build.MANUFACTURER.equals("Oculus", ignoreCase = true) || Build.MANUFACTURER.equals("Meta", ignoreCase = true),
    )

    fun setDrawerCornerTap(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("drawerCornerTap", on).apply()
    }

    /** How many times the drawer-corner hint was shown. */
    fun drawerHintShown(context: Context): Int = prefs(context).getInt("drawerHintShown", 0)

    /** Record one more impression of the drawer-corner hint. */
    fun countDrawerHint(context: Context) {
        // Read-modify-write starting from 0: the first call stores 1, the second stores 2.
        prefs(context).edit().putInt("drawerHintShown", drawerHintShown(context) + 1).apply()
    }

    /** Show uninstalled store catalog rows. Off by default. */
    fun libraryShowUninstalled(context: Context): Boolean = prefs(context).getBoolean("libraryShowUninstalled", false)

    private const val KEY_LIBRARY_SHOW_UNINSTALLED = "libraryShowUninstalled"

    fun setLibraryShowUninstalled(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(KEY_LIBRARY_SHOW_UNINSTALLED, show).apply()
    }

    fun libraryFavorites(context: Context): Set<String> =
        prefs(context).getStringSet("libraryFavorites", null)?.toSet() ?: emptySet()

    fun setLibraryFavorites(context: Context, keys: Set<String>) {
        // A copy is stored, so later changes to the caller's set are not carried in.
        prefs(context).edit().putStringSet("libraryFavorites", keys.toSet()).apply()
    }

    /** Has the user explicitly arranged the Stores tabs in the editor? */
    fun storesTabOrderCustomized(context: Context): Boolean =
        prefs(context).getBoolean("storesTabOrderCustomized", false)

    fun setStoresTabOrderCustomized(context: Context, customized: Boolean) {
        prefs(context).edit().putBoolean("storesTabOrderCustomized", customized).apply()
    }

    /**
     * The Stores tab display order — a comma-separated store-key order
     * list (empty ⇒ default order).
     */
    fun storesTabOrder(context: Context): List<String> =
        idList(prefs(context).getString("storesTabOrder", null))

    /**
     * Persist a Stores editor save. The hidden set is always written; the order is
     * written only once the tabs count as customised (`arranged` marks them so).
     */
    fun saveStoresTabs(
        context: Context, order: List<String>, hidden: Set<String>, arranged: Boolean,
    ) {
        // This must run before the check on the next line, so a save that marks the tabs arranged
        // also writes its order in the same call.
        if (arranged) setStoresTabOrderCustomized(context, true)
        // An unarranged save writes its order only if an earlier save already marked the tabs
        // customised; otherwise the stored order stays as it was.
        if (storesTabOrderCustomized(context)) setStoresTabOrder(context, order)
        setStoresTabHidden(context, hidden)
    }

    /**
     * Drop a stored order that equals the legacy or the given default order; any
     * other stored order is marked as customised.
     */
    fun settleStoresTabOrder(context: Context, defaults: List<String>) {
        // Once the tabs are customised, a stored order is kept even if it matches a default.
        if (storesTabOrderCustomized(context)) return
        val order = storesTabOrder(context)
        if (order.isEmpty()) return
        // The match is exact, element by element and in sequence. The same keys in another order
        // count as customised.
        val obsolete = order == LEGACY_STORES_TAB_ORDER || order == defaults
        // Removing the order makes storesTabOrder return an empty list, which means the default
        // order.
        if (obsolete) prefs(context).edit().remove("storesTabOrder").apply()
        else setStoresTabOrderCustomized(context, true)
    }

    fun setStoresTabOrder(context: Context, order: List<String>) {
        prefs(context).edit()
            .putString("storesTabOrder", order.joinToString(","))
            .apply()
    }

    /**
     * Saved placements on the Library pager, or null when none are stored.
     * Recorded as comma-separated `key=value` pairs.
     */
    fun libraryTabPlaces(context: Context): List<Pair<String, String>>? {
        val raw = prefs(context).getString("libraryTabPlaces", null) ?: return null
        return raw.split(',').mapNotNull { entry ->
            val parts = entry.split('=', limit = 2)
            // Entries without '=' or with an empty key are skipped. The limit of 2 lets the value
            // keep any further '='. Neither key nor value may contain ',', because that splits the
            // entry.
            if (parts.size != 2 || parts[0].isEmpty()) return@mapNotNull null
            parts[0] to parts[1]
        }
    }

    /** Write placements (key → value) from a Library layout editor save. */
    fun setLibraryTabPlaces(context: Context, places: List<Pair<String, String>>) {
        prefs(context).edit()
            .putString("libraryTabPlaces", places.joinToString(",") { it.first + "=" + it.second })
            .apply()
    }

    /** Library pager keys the user hid in the layout editor. */
    fun libraryTabsHidden(context: Context): Set<String> =
        idList(prefs(context).getString("libraryTabsHidden", null)).toSet()

    fun setLibraryTabsHidden(context: Context, hidden: Set<String>) {
        prefs(context).edit()
            .putString("libraryTabsHidden", hidden.joinToString(","))
            .apply()
    }

    /** Stores catalogues hidden from the top-level strip in the editor. */
    fun storesTabHidden(context: Context): Set<String> =
        idList(prefs(context).getString("storesTabHidden", null)).toSet()

    fun setStoresTabHidden(context: Context, hidden: Set<String>) {
        prefs(context).edit()
            .putString("storesTabHidden", hidden.joinToString(","))
            .apply()
    }

    /**
     * The nav pill layout: custom display order (comma-separated ids; empty ⇒ default).
     */
    fun navTabOrder(context: Context): List<String> =
        idList(prefs(context).getString("navTabOrder", null))

    fun setNavTabOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString("navTabOrder", order.joinToString(",")).apply()
    }

    /** Shelved pill ids, or null when none recorded. */
    fun navTabShelved(context: Context): Set<String>? {
        // A stored empty string yields an empty set, not null. Null means the key was never
        // written.
        val raw = prefs(context).getString("navTabShelved", null) ?: return null
        return idList(raw).toSet()
    }

    fun setNavTabShelved(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("navTabShelved", keys.joinToString(",")).apply()
    }

    /** Hidden pill ids, or null when none is recorded. */
    fun navTabHidden(context: Context): Set<String>? {
        val raw = prefs(context).getString("navTabHidden", null) ?: return null
        return idList(raw).toSet()
    }

    /** Stored tab layout version; 0 when none is stored. */
    fun navTabLayoutVersion(context: Context): Int =
        prefs(context).getInt("navTabLayout", 0)

    /**
     * The retired per-tab switches' raw state. "touched" tells whether any of the
     * tab layout or switch keys has ever been stored.
     */
    class LegacyTabSwitches(
        val touched: Boolean,
        val stores: Boolean,
        val soundtracks: Boolean,
        val agent: Boolean,
    )

    fun legacyTabSwitches(context: Context): LegacyTabSwitches {
        val p = prefs(context)
        return LegacyTabSwitches(
            touched = listOf("navTabOrder", "navTabShelved", "navTabHidden",
                "gameStoresEnabled", "soundtracksEnabled", "agentTab").any { p.contains(it) },
            stores = p.getBoolean("gameStoresEnabled", true),
            soundtracks = p.getBoolean("soundtracksEnabled", true),
            agent = p.getBoolean("agentTab", false) &&
                p.getBoolean("developerTools", true),
        )
    }

    /**
     * Retire the per-tab switches: clear the tab keys, stamp the layout version,
     * and grant Developer Tools to any prior agent-switch-on user, in one edit.
     */
    fun finishTabSwitchMigration(context: Context, version: Int) {
        val p = prefs(context)
        // This is read before the edit, because the same edit removes "agentTab".
        val wasEnabled = p.getBoolean("agentTab", false)
        // All changes go into one editor and one apply(), so they are applied together.
        p.edit().apply {
            // Only when the master toggle hasn't been made explicit.
            if (!p.contains("developerTools") && wasEnabled) {
                putBoolean("developerTools", true)
            }
            // Only the switch keys are removed here. The nav order, shelved and hidden keys are
            // left in place.
            remove("gameStoresEnabled")
            remove("soundtracksEnabled")
            remove("agentTab")
            putInt("navTabLayout", version)
            apply()
        }
    }

    /** Settings drawer page order/visibility keys. */
    fun drawerPageOrder(context: Context): List<String> =
        idList(prefs(context).getString("drawerPageOrder", null))

    fun setDrawerPageOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString("drawerPageOrder", order.joinToString(",")).apply()
    }

    fun drawerPageHidden(context: Context): Set<String> =
        idList(prefs(context).getString("drawerPageHidden", null)).toSet()

    fun setDrawerPageHidden(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("drawerPageHidden", keys.joinToString(",")).apply()
    }

    /** Drawer section expanded states keyed by section key; absent key = default. */
    fun drawerSections(context: Context): Map<String, Boolean> =
        idList(prefs(context).getString("drawerSections", null)).mapNotNull {
            // The split uses the last '=', so a key may itself contain '='. For example, "a=b=1"
            // gives key "a=b" set to true. Requiring i > 0 drops entries with no '=' or an empty
            // key.
            val cut = it.lastIndexOf('=').takeIf { i -> i > 0 } ?: return@mapNotNull null
            // Only "1" reads as expanded. Any other value, including an empty one, reads as
            // collapsed.
            it.substring(0, cut) to (it.substring(cut + 1) == "1")
        }.toMap()

    fun setDrawerSections(context: Context, sections: Map<String, Boolean>) {
        prefs(context).edit().putString(
            "drawerSections",
            sections.entries.filter { ',' !in it.key } // keys are comma-joined
                .joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" }
        ).apply()
    }

    fun setNavTabHidden(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("navTabHidden", keys.joinToString(",")).apply()
    }

    /** Whether the Apps tab home has been seen, or null when never recorded. */
    fun appsTabHomeSeen(context: Context): Boolean? {
        val p = prefs(context)
        // The contains() check separates "never recorded" (null) from a stored false.
        if (!p.contains("appsTabHomeSeen")) return null
        return p.getBoolean("appsTabHomeSeen", false)
    }

    fun setAppsTabHomeSeen(context: Context, seen: Boolean) {
        prefs(context).edit().putBoolean("appsTabHomeSeen", seen).apply()
    }

    /**
     * Null or blank input gives an empty list. Entries are trimmed and empty ones dropped, so " a,
     * ,b" becomes [a, b].
     */
    private fun idList(raw: String?): List<String> =
        (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // -- Game Essentials / Stores install behaviour --------------------------

    /** Install directory for store installs; "" when none is set. */
    fun storesInstallTarget(context: Context): String =
        prefs(context).getString("storesInstallTarget", "") ?: ""

    fun setStoresInstallTarget(context: Context, path: String) {
        prefs(context).edit().putString("storesInstallTarget", path).apply()
    }

    /** Language code for store installs; "" when none is set. */
    fun storesInstallLanguage(context: Context): String =
        prefs(context).getString("storesInstallLanguage", "") ?: ""

    fun setStoresInstallLanguage(context: Context, code: String) {
        prefs(context).edit().putString("storesInstallLanguage", code).apply()
    }

    // -- Game Essentials / default storage target ----------------------------

    /** The default storage choice; unknown values fall back to "ask". */
    fun defaultStorage(context: Context): String {
        val v = prefs(context).getString("defaultStorage", "ask") ?: "ask"
        // Reads are checked as well as writes, so a stored value outside DEFAULT_STORAGE_VALUES
        // still comes back as "ask".
        return if (v in DEFAULT_STORAGE_VALUES) v else "ask"
    }

    fun setDefaultStorage(context: Context, value: String) {
        // An unknown value is stored as "ask" rather than being rejected.
        prefs(context).edit().putString("defaultStorage", if (value in DEFAULT_STORAGE_VALUES) value else "ask").apply()
    }

    /** The default storage folder and its label ("" when none). */
    fun defaultStorageFolder(context: Context): String =
        prefs(context).getString("defaultStorageFolder", "") ?: ""

    fun defaultStorageFolderLabel(context: Context): String =
        prefs(context).getString("defaultStorageFolderLabel", "") ?: ""

    /** Store the default storage folder together with its label. */
    fun setDefaultStorageFolder(context: Context, path: String, label: String) {
        // Path and label are written in one edit, so they always change together.
        prefs(context).edit()
            .putString("defaultStorageFolder", path)
            .putString("defaultStorageFolderLabel", label)
            .apply()
    }

    /** Clear the default storage folder and its label. */
    fun clearDefaultStorageFolder(context: Context) {
        prefs(context).edit()
            .remove("defaultStorageFolder")
            .remove("defaultStorageFolderLabel")
            .apply()
    }

    // -- Game Essentials / Stores install fan-out ----------------------------
    //
    // How many store packages are installed in parallel (1 = sequential, the
    // default); reads and writes are clamped to 1..3.

    fun gameStoresParallel(context: Context): Int =
        prefs(context).getInt("gameStoresParallel", 1).coerceIn(1, 3)

    fun setGameStoresParallel(context: Context, count: Int) {
        // Out-of-range counts are clamped, not rejected: 0 is stored as 1 and 5 as 3.
        prefs(context).edit().putInt("gameStoresParallel", count.coerceIn(1, 3)).apply()
    }

    // -- Performance HUD --------------------------------------------------

    fun hudEnabled(context: Context): Boolean =
        prefs(context).getBoolean(hudKey(context), false)

    /** "Only show during a game" HUD option. */
    fun hudOnlyDuringGame(context: Context): Boolean =
        prefs(context).getBoolean("hudOnlyDuringGame", false)

    fun setHudOnlyDuringGame(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudOnlyDuringGame", on).apply()
    }

    fun setHudEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(hudKey(context), on).apply()
    }

    fun hudShowFps(context: Context): Boolean =
        prefs(context).getBoolean("hudFps", true)

    fun setHudShowFps(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudFps", on).apply()
    }

    fun hudShowBattery(context: Context): Boolean =
        prefs(context).getBoolean("hudBattery", true)

    fun setHudShowBattery(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudBattery", on).apply()
    }

    fun hudShowGraph(context: Context): Boolean =
        prefs(context).getBoolean("hudGraph", true)

    fun setHudShowGraph(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudGraph", on).apply()
    }

    fun hudColor(context: Context): String {
        val v = prefs(context).getString("hudColor", "mint") ?: "mint"
        // A stored colour that is not in HUD_COLORS reads back as "mint".
        return if (v in HUD_COLORS) v else "mint"
    }

    fun setHudColor(context: Context, color: String) {
        // An unknown colour is ignored without any error, and the previous value is kept.
        if (color in HUD_COLORS) prefs(context).edit().putString("hudColor", color).apply()
    }

    /** Stored HUD opacity as a percentage within [HUD_OPACITY_RANGE]. Defaults to 70. */
    fun hudOpacity(context: Context): Int =
        prefs(context).getInt("hudOpacity", 70)
            .takeIf { it in HUD_OPACITY_RANGE } ?: 70

    fun setHudOpacity(context: Context, percent: Int) {
        // Writes are clamped into range. The reader still validates and falls back to 70 for
        // anything outside the range.
        prefs(context).edit().putInt("hudOpacity", percent.coerceIn(HUD_OPACITY_RANGE)).apply()
    }

    /** Stored touchscreen PC keyboard size as a percentage within [PC_KEYBOARD_SIZE_RANGE]. Defaults to 47. */
    fun pcKeyboardSize(context: Context): Int =
        prefs(context).getInt("pcKeyboardSize", 47)
            .takeIf { it in PC_KEYBOARD_SIZE_RANGE } ?: 47

    fun setPcKeyboardSize(context: Context, percent: Int) {
        prefs(context).edit().putInt("pcKeyboardSize", percent.coerceIn(PC_KEYBOARD_SIZE_RANGE)).apply()
    }

    /** The saved WoW chat input ("voice" or "keyboard"), or null if unset. */
    fun wowChatInput(context: Context): String? {
        val stored = prefs(context).getString("wowChatInput", null)
        return stored?.takeIf { it == "voice" || it == "keyboard" }
    }

    /**
     * The mode is not validated here. An unrecognized string is stored but reads back as null.
     */
    fun setWowChatInput(context: Context, mode: String?) {
        prefs(context).edit().apply {
            // Null removes the key rather than storing a null string.
            if (mode == null) remove("wowChatInput") else putString("wowChatInput", mode)
        }.apply()
    }

    /** Stored touchscreen PC keyboard opacity as a percentage within [PC_KEYBOARD_OPACITY_RANGE]. Defaults to 100. */
    fun pcKeyboardOpacity(context: Context): Int =
        prefs(context).getInt("pcKeyboardOpacity", 100)
            .takeIf { it in PC_KEYBOARD_OPACITY_RANGE } ?: 100

    fun setPcKeyboardOpacity(context: Context, percent: Int) {
        prefs(context).edit().putInt("pcKeyboardOpacity", percent.coerceIn(PC_KEYBOARD_OPACITY_RANGE)).apply()
    }

    /** Stored hidden touchscreen PC keyboard keys. */
    fun pcKeyboardHiddenKeys(context: Context): Set<String> =
        idList(prefs(context).getString("pcKeyboardHiddenKeys", null)).toSet()

    fun setPcKeyboardHiddenKeys(context: Context, hidden: Set<String>) {
        // An empty set is stored as an empty string rather than removing the key.
        prefs(context).edit().putString("pcKeyboardHiddenKeys", hidden.joinToString(",")).apply()
    }

    /** Stored HUD config string, or null if unset. */
    fun taldeVikHudConfig(context: Context): String? =
        prefs(context).getString("__KEEP_taldeVikHud__", null)

    fun setTaldeVikHudConfig(context: Context, config: String) {
        prefs(context).edit().putString("__KEEP_taldeVikHud__", config).apply()
    }

    /** Stored HUD position as "x,y", or null if unset or malformed. */
    fun taldeVikHudPosition(context: Context): Pair<Float, Float>? =
        prefs(context).getString("__KEEP_taldeVikHudPos__", null)
            ?.split(',')
            ?.mapNotNull { it.toFloatOrNull() }
            ?.takeIf { it.size == 2 }
            ?.let { it[0] to it[1] }

    fun setTaldeVikHudPosition(context: Context, x: Float, y: Float) {
        // Float.toString never uses a locale decimal comma, so the single ',' separator splits
        // back into exactly two parts.
        prefs(context).edit().putString("__KEEP_taldeVikHudPos__", "$x,$y").apply()
    }

    /** Key for HUD settings: "hudDeck" in a mangoapp Steam session, otherwise "hud". */
    private fun hudKey(context: Context): String = when {
        // The key follows the current session mode at call time, so the same device can switch
        // between the two keys.
        mangoappSession(context) -> "hudDeck"
        else -> "hud"
    }

    private fun mangoappSession(context: Context): Boolean =
        SessionState.mode == "steam" && mangoapp(context)

    /** Low-latency mode. Default on. */
    fun lowLatency(context: Context): Boolean = prefs(context).getBoolean("lowLatency", true)
    fun setLowLatency(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("lowLatency", on).apply()
    }

    /** Evdev mouse input. Default off. */
    fun evdevMouse(context: Context): Boolean = prefs(context).getBoolean("evdevMouse", false)
    fun setEvdevMouse(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("evdevMouse", on).apply()
    }

    /** Direct-cursor mode. Default off. */
    fun directCursor(context: Context): Boolean = prefs(context).getBoolean("directCursor", false)
    fun setDirectCursor(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("directCursor", on).apply()
    }

    /** Whether Back is triggered by holding. Default on. */
    fun backHold(context: Context): Boolean = prefs(context).getBoolean("backHold", true)
    fun setBackHold(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("backHold", on).apply()
    }

    /** Docked controller-menu mode. Default off. */
    fun dockedMenuController(context: Context): Boolean =
        prefs(context).getBoolean("dockedMenuController", false)
    fun setDockedMenuController(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("dockedMenuController", on).apply()
    }

    /** Whether the Back-button actions are inverted. Default off. */
    fun backActionsInverted(context: Context): Boolean =
        prefs(context).getBoolean("backActionsInverted", false)
    fun setBackActionsInverted(context: Context, inverted: Boolean) {
        prefs(context).edit().putBoolean("backActionsInverted", inverted).apply()
    }

    /**
     * Back double-tap interval in ms; 500 unless the stored value is one of [BACK_DOUBLE_TAP_MS_OPTIONS].
     */
    fun backDoubleTapMs(context: Context): Int =
        prefs(context).getInt("backDoubleTapMs", 500)
            .takeIf { it in BACK_DOUBLE_TAP_MS_OPTIONS } ?: 500
    fun setBackDoubleTapMs(context: Context, ms: Int) {
        // Unlike the clamping setters, an unlisted interval throws IllegalArgumentException
        // instead of being adjusted.
        require(ms in BACK_DOUBLE_TAP_MS_OPTIONS)
        prefs(context).edit().putInt("backDoubleTapMs", ms).apply()
    }

    /** The touch mode. Default "auto". */
    fun touchMode(context: Context): String = prefs(context).getString("touch", "auto") ?: "auto"
    fun setTouchMode(context: Context, mode: String) {
        prefs(context).edit().putString("touch", mode).apply()
    }

    /** The stored stylus option, falling back to [default] when it is not one of the known values. */
    private fun penSetting(context: Context, key: String, default: String) =
        prefs(context).getString(key, default)?.takeIf { it in PEN_SETTINGS.getValue(key) } ?: default

    /** Set one stylus option, rejecting anything outside its known values. */
    fun setPenSetting(context: Context, key: String, value: String) {
        // getValue throws NoSuchElementException for an unknown key before the value is checked.
        require(value in PEN_SETTINGS.getValue(key))
        prefs(context).edit().putString(key, value).apply()
    }

    fun penMode(context: Context): String = penSetting(context, "pen", "mouse")
    fun penButton(context: Context): String = penSetting(context, "penButton", "right")

    fun pen(context: Context): Pen = Pen(penMode(context), penButton(context))

    /** Whether the stylus has been seen at least once. */
    fun penSeen(context: Context): Boolean = prefs(context).getBoolean("penSeen", false)
    fun setPenSeen(context: Context) {
        // The flag only ever goes from false to true. The check avoids rewriting it once set.
        if (!penSeen(context)) prefs(context).edit().putBoolean("penSeen", true).apply()
    }

    /**
     * The desired output shape. A stored value always wins; with none, a device with a hinge
     * sensor defaults to 16:9 and every other device to "auto".
     */
    private fun shapeMode(context: Context): String {
        // Any stored string is returned as-is, with no check against known shapes.
        prefs(context).getString("shape", null)?.let { return it }
        // Nothing is persisted on this path, so the hinge check runs on every call while no shape
        // is saved.
        val foldable = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
        return if (foldable) "16:9" else "auto"
    }

    /** The on-screen controls mode. Default "auto"; "steam-qam" falls back to "auto" outside a
     *  Steam session. */
    fun oscMode(context: Context, steamSession: Boolean = true): String {
        val mode = prefs(context).getString("osc", "auto") ?: "auto"
        // Example: stored "steam-qam" with steamSession false yields "auto". The stored value
        // itself is kept for the next Steam session.
        return if (steamSession || mode != "steam-qam") mode else "auto"
    }

    fun setOscMode(context: Context, mode: String) {
        prefs(context).edit().putString("osc", mode).apply()
    }

    /** Whether the rear-button overlay is shown. Default off. */
    fun oscRearButtons(context: Context): Boolean =
        prefs(context).getBoolean("oscRearButtons", false)

    fun setOscRearButtons(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean("oscRearButtons", shown).apply()
    }

    /** Whether the trackpad overlay is shown. Default off. */
    fun oscTrackpads(context: Context): Boolean =
        prefs(context).getBoolean("oscTrackpads", false)

    fun setOscTrackpads(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean("oscTrackpads", shown).apply()
    }

    /**
     * The saved Linux driver id, or "" when none. Falls back to the legacy Steam and desktop keys.
     */
    fun linuxDriver(context: Context): String = prefs(context).getString("linuxDriver", null)
        ?: prefs(context).getString("linuxDriver.steam", null)
        ?: prefs(context).getString("linuxDriver.desktop", "") ?: ""

    /** Save the Linux driver choice under the unified key. */
    fun setLinuxDriver(context: Context, id: String) {
        // The legacy keys are not removed. They are only shadowed because the unified key is read
        // first.
        prefs(context).edit().putString("linuxDriver", id).apply()
    }

    /** The UBWC mode: "auto", "on" or "off". Default "auto". */
    fun tpUbwcMode(context: Context): String =
        prefs(context).getString("tpUbwcMode", "auto")?.takeIf { it in setOf("auto", "on", "off") } ?: "auto"

    /** Write the mode synchronously. */
    fun setTpUbwcMode(context: Context, mode: String) {
        // This set must match the one tpUbwcMode accepts, or stored values read back as "auto".
        require(mode in setOf("auto", "on", "off"))
        // commit() writes synchronously before returning, unlike the apply() setters. Its success
        // flag is ignored.
        prefs(context).edit().putString("tpUbwcMode", mode).commit()
    }

    /**
     * How the GPU component [comp] resolves its driver: "auto" (the default) or "manual".
     */
    fun componentMode(context: Context, comp: String): String =
        prefs(context).getString("componentMode.$comp", "auto")
            ?.takeIf { it == "auto" || it == "manual" } ?: "auto"

    /** Whether a mode was explicitly stored for [comp]. */
    fun componentModeChosen(context: Context, comp: String): Boolean =
        prefs(context).contains("componentMode.$comp")
    fun setComponentMode(context: Context, comp: String, mode: String) {
        require(mode == "auto" || mode == "manual")
        // This write is synchronous like setTpUbwcMode, so componentModeChosen is true as soon as
        // this returns.
        prefs(context).edit().putString("componentMode.$comp", mode).commit()
    }

    /** The saved GPU-driver mode. Default "auto". */
    fun gpuDriverMode(context: Context): String =
        prefs(context).getString("gpuDriverMode", "auto") ?: "auto"

    fun setGpuDriverMode(context: Context, mode: String) {
        prefs(context).edit().putString("gpuDriverMode", mode).apply()
    }

    /** Resolve an unset GPU-driver mode: a saved custom driver means "manual", otherwise "auto". */
    fun settleGpuDriverMode(context: Context) {
        val p = prefs(context)
        // Once any mode is stored, it is never re-derived, even if the saved drivers later change.
        if (p.contains("gpuDriverMode")) return
        // A non-empty Android or Linux driver id counts as a custom choice. Empty strings mean
        // none.
        val manual = androidDriver(context).isNotEmpty() || linuxDriver(context).isNotEmpty()
        p.edit().putString("gpuDriverMode", if (manual) "manual" else "auto").apply()
    }

    /** Reconcile the automatic drivers using the cached Vulkan info. */
    @JvmStatic
    fun ensurePowerVrAutoDrivers(context: Context) = reconcilePowerVrAutoDrivers(
        context, SystemVulkanDriver.isPowerVr(), SystemVulkanDriver.isXclipse(),
        VulkanInfo::cachedOrNull,
    )

    /** Reconcile the automatic drivers after a GPU query. */
    fun ensurePowerVrAutoDriversAfterGpuQuery(context: Context) = reconcilePowerVrAutoDrivers(
        context, SystemVulkanDriver.isPowerVr(), SystemVulkanDriver.isXclipse(),
        VulkanInfo::queryGpu,
    )

    /** [vulkan] is probed only when [xclipse]; a null snapshot skips the reconciliation. An active
     *  open driver is kept unless the Xclipse is unsupported and the driver is not the upstream
     *  RADV one. */
    internal fun reconcilePowerVrAutoDrivers(
        context: Context,
        powerVr: Boolean,
        xclipse: Boolean,
        vulkan: () -> Map<String, String>?,
    ) {
        // When xclipse is true and the snapshot is null, the whole reconciliation returns here
        // without touching anything. When xclipse is false, the vulkan supplier is never called.
        val vulkanInfo = if (xclipse) vulkan() ?: return else null
        // The lambda runs only when xclipse is true, because the && short-circuits. So the system
        // driver name is never looked up for other GPUs.
        val systemXclipseWithoutUpstream = unsupportedXclipse(xclipse) {
            GpuInfo.systemDriverName(SystemVulkanDriver.gpuName(), vulkanInfo)
        }

        // The active bundle id is first passed through DriverPairs.nonAdreno. Only the mapped id
        // is compared below, and it is null when no bundle is active.
        val active = DriverBundle.active(context)?.id?.let(DriverPairs::nonAdreno)
        // This matches the exact upstream id or any id that extends it with a "-" suffix. An id
        // that continues without the dash does not match.
        val clearingUpstream = active == "nad:radv-xclipse-upstream" ||
            active?.startsWith("nad:radv-xclipse-upstream-") == true
        // An active open driver is left alone unless the Xclipse lacks upstream support and the
        // driver is not an upstream RADV build. Only that case falls through to reconciliation.
        if (DeviceSupport.openDriverActive(context) && (!systemXclipseWithoutUpstream || clearingUpstream)) return
        ensurePowerVrAutoDrivers(context, powerVr, systemXclipseWithoutUpstream)
    }

    /** Whether an Xclipse GPU needs the upstream driver. */
    internal fun unsupportedXclipse(xclipse: Boolean, gpuName: () -> String): Boolean =
        xclipse && DriverPairs.xclipseNeedsUpstream(gpuName())

    const val GPU_DRIVER_AUTO = "auto"

    private const val KEY_GPU_AUTO_INSTALLED = "gpuAutoInstalled"

    /** On PowerVR in automatic mode, clears the selected Linux and Android
     * drivers; with autoOwnedOnly, only the ones Automatic installed. */
    internal fun ensurePowerVrAutoDrivers(context: Context, powerVr: Boolean, autoOwnedOnly: Boolean) {
        // This applies only on PowerVR while the GPU mode is automatic. The empty string stored
        // below means autodetect (see displayDriverFromAuto).
        if (!powerVr || gpuDriverMode(context) != GPU_DRIVER_AUTO) return
        val autoOwned = gpuAutoInstalled(context)
        val editor = prefs(context).edit()
        // With autoOwnedOnly, a driver the user picked by hand is kept. Only ids recorded in
        // gpuAutoInstalled are cleared.
        if (!autoOwnedOnly || linuxDriver(context) in autoOwned) editor.putString("linuxDriver", "")
        if (!autoOwnedOnly || androidDriver(context) in autoOwned) editor.putString("androidDriver", "")
        // apply() runs even when neither driver changed. An empty edit commits nothing.
        editor.apply()
    }

    /** Catalog ids Automatic installed and selected. */
    fun gpuAutoInstalled(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_GPU_AUTO_INSTALLED, emptySet()) ?: emptySet()

    fun setGpuAutoInstalled(context: Context, ids: Set<String>) {
        // A copy is stored, so later changes to the caller's set do not reach the saved value.
        prefs(context).edit().putStringSet(KEY_GPU_AUTO_INSTALLED, ids.toSet()).apply()
    }

    /** Whether the display uses a driver Automatic chose: the selected Android
     * driver is empty (autodetect), or the mode is automatic and the selected
     * id is one Automatic installed. */
    fun displayDriverFromAuto(context: Context): Boolean {
        // An empty selection counts as automatic in any mode. A non-empty id counts only while the
        // mode is automatic.
        val android = androidDriver(context)
        return android.isEmpty() ||
            (gpuDriverMode(context) == GPU_DRIVER_AUTO && android in gpuAutoInstalled(context))
    }

    private val picturePositions = setOf("top", "center", "bottom")

    private fun picturePositionKey(portrait: Boolean) =
        if (portrait) "picturePosition.portrait" else "picturePosition.landscape"

    /** Where the scaled game sits when it doesn't fill the display. Defaults by
     *  orientation: top in portrait, center in landscape. Per-orientation with a
     *  legacy single-key fallback. */
    fun picturePosition(context: Context, portrait: Boolean): String {
        val prefs = prefs(context)
        // The per-orientation key wins. Values outside picturePositions are ignored, as if the key
        // were absent.
        prefs.getString(picturePositionKey(portrait), null)
            ?.takeIf { it in picturePositions }?.let { return it }
        // The legacy single key applies to both orientations until each one gets its own value.
        return prefs.getString("picturePosition", null)?.takeIf { it in picturePositions }
            ?: if (portrait) "top" else "center"
    }

    fun setPicturePosition(context: Context, portrait: Boolean, position: String) {
        // Only top, center or bottom are accepted. Anything else throws IllegalArgumentException.
        require(position in picturePositions)
        // Only the per-orientation key is written. The legacy key remains as the fallback for the
        // other orientation.
        prefs(context).edit().putString(picturePositionKey(portrait), position).apply()
    }

    /** Integer scaling of the game image; off by default. */
    fun integerScaling(context: Context): Boolean =
        prefs(context).getBoolean("integerScaling", false)

    fun setIntegerScaling(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("integerScaling", enabled).apply()
    }

    /** true (default): return to the menu when the game closes.
     *  false: stay on the Steam window. */
    fun returnAfterGame(context: Context): Boolean =
        prefs(context).getBoolean("returnAfterGame", true)

    /** Whether Steam Play fetches Valve's Proton on demand. On by default. */
    fun valveProtonOnDemand(context: Context): Boolean =
        prefs(context).getBoolean("valveProtonOnDemand", true)

    fun setValveProtonOnDemand(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("valveProtonOnDemand", on).apply()
    }

    /**
     * Whether Steam Play tries our own Proton first: only while on-demand
     * Proton is on and it has not been declined.
     */
    fun ownProtonFirst(context: Context): Boolean =
        valveProtonOnDemand(context) && !ProtonExtras.declined(context)

    fun setReturnAfterGame(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("returnAfterGame", on).apply()
    }

    /**
     * The marker file sits inside the Linux root, so it is gone whenever that root is removed.
     */
    private fun shaderPrecacheApplied(context: Context): File =
        File(LinuxRuntime.rootDir(context), "root/.dd-shader-precache-applied")

    /** The shader-precache choice still waiting to be applied, or null when
     * Steam's own config holds it. A marker file carrying the applied value
     * ("1"/"0") clears the pending choice once it matches. */
    fun pendingShaderPrecache(context: Context): Boolean? {
        // A missing pref with Steam's config present means Steam already owns the setting. Without
        // that config, the default true is stored so that there is a choice to apply.
        val prefs = prefs(context)
        if (!prefs.contains("shaderPrecache")) {
            // Once the marker has cleared the pref, this path returns null on later calls for as
            // long as the config exists.
            if (steamConfig(context).exists()) return null
            prefs.edit().putBoolean("shaderPrecache", true).apply()
        }
        val wanted = prefs.getBoolean("shaderPrecache", true)
        val applied = shaderPrecacheApplied(context)
        // A missing or unreadable marker means nothing has been applied yet, so the stored choice
        // stays pending.
        val marker = runCatching { applied.readText().trim() }.getOrNull() ?: return wanted
        // The marker is used once. If it does not match, the next call finds no marker and keeps
        // returning the wanted value.
        applied.delete()
        // For example, wanted true with marker "1" clears the pref, but marker "0" leaves the
        // choice pending.
        if (marker != if (wanted) "1" else "0") return wanted
        prefs.edit().remove("shaderPrecache").apply()
        return null
    }

    fun setShaderPrecache(context: Context, on: Boolean) {
        // The marker is deleted before the new value is stored, so a marker left from an earlier
        // choice cannot clear this one.
        shaderPrecacheApplied(context).delete()
        prefs(context).edit().putBoolean("shaderPrecache", on).apply()
    }

    /**
     * The path depends on steamClientArch, so a change of arch points at a different config file.
     */
    private fun steamConfig(context: Context): File =
        File(steamRoot(context, steamClientArch(context)), "config/config.vdf")

    /** The pending choice if there is one, else the value in Steam's config;
     * true when that can't be read. */
    fun shaderPrecache(context: Context): Boolean =
        pendingShaderPrecache(context)
            ?: runCatching { SteamStorage.shaderPrecache(steamConfig(context).readText()) }.getOrDefault(true)

    fun stretch16x9(context: Context): Boolean = prefs(context).getBoolean("stretch16x9", false)

    fun setStretch16x9(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("stretch16x9", on).apply()

    fun avoidNotch(context: Context): Boolean = prefs(context).getBoolean("avoidNotch", false)

    fun setAvoidNotch(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("avoidNotch", on).apply()

    fun directAudio(context: Context): Boolean = prefs(context).getBoolean("directAudio", true)

    fun setDirectAudio(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("directAudio", on).apply()

    /**
     * Microphone access; off by default. The player is asked once, then the
     * answer is kept (see micAsked).
     */
    fun micEnabled(context: Context): Boolean = prefs(context).getBoolean("mic", false)

    fun micAsked(context: Context): Boolean = prefs(context).getBoolean("micAsked", false)

    fun bluetoothAsked(context: Context): Boolean = prefs(context).getBoolean("bluetoothAsked", false)

    fun setBluetoothAsked(context: Context) =
        prefs(context).edit().putBoolean("bluetoothAsked", true).apply()

    fun setMicAsked(context: Context) =
        prefs(context).edit().putBoolean("micAsked", true).apply()

    fun setMicEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mic", on).apply()

    fun wifiDiscoveryEnabled(context: Context): Boolean =
        prefs(context).getBoolean("wifiDiscovery", false)

    fun setWifiDiscoveryEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("wifiDiscovery", on).apply()

    fun wifiDiscoveryAsked(context: Context): Boolean =
        prefs(context).getBoolean("wifiDiscoveryAsked", false)

    fun setWifiDiscoveryAsked(context: Context) =
        prefs(context).edit().putBoolean("wifiDiscoveryAsked", true).apply()

    /** Whether to override the automatic CPU pin for the Linux GUI children. */
    fun clientCpusOverride(context: Context): Boolean =
        prefs(context).getBoolean("clientCpusOverride", false)

    fun setClientCpusOverride(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("clientCpusOverride", on).apply()
    }

    /** Logical-CPU spec spawned clients are pinned to. Stored as typed. */
    fun clientCpus(context: Context): String = prefs(context).getString("clientCpus", "") ?: ""

    /**
     * The spec is stored unparsed and unvalidated. An empty string is also the value returned when
     * nothing is set.
     */
    fun setClientCpus(context: Context, list: String) {
        prefs(context).edit().putString("clientCpus", list).apply()
    }

    /** The launching game's own cores, kept in their own pref. Setting them
     *  also publishes them to the game environment. */
    fun gameCpus(context: Context): String = prefs(context).getString("gameCpus", "") ?: ""

    fun setGameCpus(context: Context, list: String) {
        prefs(context).edit().putString("gameCpus", list).apply()
        // This runs after apply(), which updates the in-memory prefs at once, so reads made while
        // publishing see the new list.
        GameEnvironmentStore.publishGameCores(context)
    }

    /** Keeps Xalia out; on by default. */
    fun noXalia(context: Context): Boolean = prefs(context).getBoolean("noXalia", true)

    fun setNoXalia(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("noXalia", on).apply()

    /*—— sync · GPU ————————————————————————————————————————————————————————————*/

    /** NTSYNC; on by default. */
    fun fastSync(context: Context): Boolean = prefs(context).getBoolean("fastSync", true)

    fun setFastSync(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("fastSync", on).apply()

    /** On: prefer fsync over esync/wineserver. ntsync still wins in
     * syncBackendOf. Off by default. */
    fun fsyncFirst(context: Context): Boolean = prefs(context).getBoolean("fsyncFirst", false)

    fun setFsyncFirst(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("fsyncFirst", on).apply()

    /** The chosen synchronisation server, one of four values: "ntsync" /
     * "fsync" / "esync" / "wineserver". ntsync wins over the others; fsync
     * takes precedence over esync; with everything off it is wineserver. */
    fun syncBackend(context: Context): String =
        syncBackendOf(fastSync(context), fsyncFirst(context), syncFallback(context))

    /** Pure mapping from the three flags to the backend name. */
    fun syncBackendOf(fastSync: Boolean, fsyncFirst: Boolean, syncFallback: Boolean): String = when {
        // The order of the branches sets the precedence: fastSync hides the other two flags, and
        // syncFallback only matters when both earlier flags are off.
        fastSync -> "ntsync"
        fsyncFirst -> "fsync"
        syncFallback -> "esync"
        else -> "wineserver"
    }

    /**
     * Anything but the four names throws IllegalArgumentException before any pref changes.
     */
    fun setSyncBackend(context: Context, backend: String) {
        require(backend == "esync" || backend == "ntsync" || backend == "fsync" || backend == "wineserver") {
            "unknown sync $backend"
        }
        // All three flags are written in one batch. syncFallback stays true for every backend
        // except wineserver. For example, "fsync" stores fastSync=false, fsyncFirst=true,
        // syncFallback=true, and syncBackendOf maps that back to "fsync".
        prefs(context).edit()
            .putBoolean("fastSync", backend == "ntsync")
            .putBoolean("fsyncFirst", backend == "fsync")
            .putBoolean("syncFallback", backend != "wineserver")
            .apply()
    }

    /** Switches to NTSYNC exactly once (guarded by ntsyncDefaultV1), clearing
     * fsyncFirst and turning the esync fallback on. */
    fun applyNtsyncDefault(context: Context) {
        val prefs = prefs(context)
        // The guard flag is written in the same batch as the sync flags, so this runs once per
        // install. Choices the user makes later are not overwritten.
        if (prefs.getBoolean("ntsyncDefaultV1", false)) return
        prefs.edit()
            .putBoolean("fastSync", true)
            .putBoolean("fsyncFirst", false)
            .putBoolean("syncFallback", true)
            .putBoolean("ntsyncDefaultV1", true)
            .apply()
    }

    /** On (default): esync as the fallback. Off: the builtin wineserver. */
    fun syncFallback(context: Context): Boolean = prefs(context).getBoolean("syncFallback", true)

    fun setSyncFallback(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("syncFallback", on).apply()

    /** Core pacing for the game; on by default. */
    fun paceCores(context: Context): Boolean = prefs(context).getBoolean("paceCores", true)

    fun setPaceCores(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("paceCores", on).apply()

    /** Off by default. Realtime scheduling for gamescope. */
    fun gamescopeRealtime(context: Context): Boolean =
        prefs(context).getBoolean("gamescopeRealtime", false)

    fun setGamescopeRealtime(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("gamescopeRealtime", on).apply()

    /** Off by default. Pinning the GPU clock is an explicit opt-in. */
    fun gpuClockPin(context: Context): Boolean = prefs(context).getBoolean("gpuClockPin", false)

    fun setGpuClockPin(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("gpuClockPin", on).apply()

    /** On by default: hint the foreground game's own threads. */
    fun gameThreadHints(context: Context): Boolean = prefs(context).getBoolean("gameThreadHints", true)

    /* Shared-storage mount is ON by default. */
    @JvmStatic
    fun mountSharedStorage(context: Context): Boolean =
        prefs(context).getBoolean("mountSharedStorage", true)

    fun setMountSharedStorage(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mountSharedStorage", on).apply()

    /** Handing the game's window to a child process; on by default. */
    fun childProcessHandoff(context: Context): Boolean =
        prefs(context).getBoolean("childProcessHandoff", true)

    fun desktopAsUser(context: Context): Boolean =
        prefs(context).getBoolean("desktopAsUser", false)

    fun setDesktopAsUser(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("desktopAsUser", on).apply()

    /** Composite the hardware cursor into the game frame; on by default. */
    fun cursorComposite(context: Context): Boolean =
        prefs(context).getBoolean("cursorComposite", true)

    fun setCursorComposite(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("cursorComposite", on).apply()

    /**
     * The stock proot binary is opt-in only: a taldevik-stock-proot file in
     * the external files dir allows it.
     */
    @JvmStatic
    fun allowStockProot(context: Context): Boolean =
        context.getExternalFilesDir(null)?.resolve("taldevik-stock-proot")?.isFile == true

    /** DNS-safe container hostname; falls back to TaldeVik. */
    @JvmStatic
    fun guestHostname(context: Context): String =
        validGuestHostname(prefs(context).getString("guestHostname", null)) ?: "TaldeVik"

    fun setGuestHostname(context: Context, name: String) {
        val safe = validGuestHostname(name)
        // An invalid name removes the pref instead of storing it, so guestHostname falls back to
        // TaldeVik.
        prefs(context).edit().run { if (safe == null) remove("guestHostname") else putString("guestHostname", safe) }.apply()
    }

    /**
     * The name is trimmed and must be 1 to 63 letters, digits or hyphens, starting and ending with
     * a letter or digit. For example, " my-deck " becomes "my-deck", while "-deck", "deck-" and ""
     * give null.
     */
    fun validGuestHostname(name: String?): String? =
        name?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) }

    /** Turnip sysmem; on by default. */
    fun tuSysmem(context: Context): Boolean = prefs(context).getBoolean("tuSysmem", true)

    fun setTuSysmem(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("tuSysmem", on).apply()

    /** Zink's own GL thread; on by default. */
    fun glThread(context: Context): Boolean = prefs(context).getBoolean("glThread", true)

    fun setGlThread(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("glThread", on).apply()

    /** GL error checking off; on by default. */
    fun noGlError(context: Context): Boolean = prefs(context).getBoolean("noGlError", true)

    fun setNoGlError(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("noGlError", on).apply()

    /*—— input ——————————————————————————————————————————————————————————————*/

    /** The controller presented to Steam: the profile id ("deck",
     *  "steamcontroller", "xbox360", "dualshock4", "dualsense") or "none"
     *  for no built-in pad. "deck" by default. */
    fun steamController(context: Context): String =
        prefs(context).getString("steamController", "deck") ?: "deck"

    /**
     * Any id is stored as given. padType treats an unknown id like "deck", and builtinPad treats
     * it as present.
     */
    fun setSteamController(context: Context, id: String) {
        prefs(context).edit().putString("steamController", id).apply()
    }

    /** Whether a built-in pad is created at all; false for "none". */
    fun builtinPad(context: Context): Boolean = steamController(context) != "none"

    /** Numeric pad type for a controller id; 0 for deck, none and any other id. */
    fun padType(id: String): Int = when (id) {
        "dualshock4" -> 3
        "dualsense" -> 4
        "steamcontroller" -> 1
        "xbox360" -> 2
        else -> 0
    }

    /** MangoApp HUD; on by default. */
    fun mangoapp(context: Context): Boolean =
        prefs(context).getBoolean("mangoapp", true)

    /** Turnip vsync thread; on by default. */
    fun vsyncThread(context: Context): Boolean =
        prefs(context).getBoolean("vsyncThread", true)

    /** Render on commit; on by default. */
    fun renderOnCommit(context: Context): Boolean =
        prefs(context).getBoolean("renderOnCommit", true)

    fun setMangoapp(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mangoapp", on).apply()

    /** Zink's lazy descriptor mode; on by default. */
    fun zinkLazy(context: Context): Boolean = prefs(context).getBoolean("zinkLazy", true)

    /** Vulkan bridge for Zink games. Default tracks the device: on for Mali. */
    @JvmStatic
    fun vkBridge(context: Context): Boolean = prefs(context).getBoolean("vkBridge", DeviceSupport.mali())

    /** Whether the stored value is the user's rather than the default. */
    fun vkBridgeExplicit(context: Context): Boolean = prefs(context).contains("vkBridge")

    /** Venus; off by default. */
    fun venus(context: Context): Boolean = prefs(context).getBoolean("venus", false)

    /**
     * contains() tells a stored user choice apart from the default that venus() returns. An
     * explicit false counts as explicit.
     */
    fun venusExplicit(context: Context): Boolean = prefs(context).contains("venus")

    /** Host Vulkan API knob ("" = auto). */
    fun hostVulkanApi(context: Context): String =
        prefs(context).getString("hostVulkanApi", "") ?: ""

    fun setHostVulkanApi(context: Context, api: String) {
        // The write is skipped when the stored value already matches.
        if (api != hostVulkanApi(context)) {
            prefs(context).edit().putString("hostVulkanApi", api).apply()
        }
    }

    /** Persisted: the bridge fell back to another driver route. */
    fun bridgeFellBack(context: Context) = prefs(context).getBoolean("bridgeFellBack", false)

    /** True when the most recent bridge fallback was a low-memory one. */
    fun bridgeFellBackForMemory(context: Context):
    Boolean = prefs(context).getString("bridgeFallbackReason", "") == "memory"

    /**
     * The reason is stored only while the fallback is on; turning it off clears the reason to "".
     */
    fun setBridgeFellBack(
        context: Context,
        on: Boolean,
        reason: String = "",
    ) { prefs(context).edit().putBoolean("bridgeFellBack", on).putString("bridgeFallbackReason", if (on) reason else "").apply() }

    /** Whether the Steam game session composites framebuffers on the GPU.
     *  ON by default where allowed; forced OFF (and cleared) where not. */
    fun steamGpuCompositing(context: Context): Boolean {
        // Where compositing is not allowed, a stored true is overwritten with false and the read
        // is always false, whatever was saved earlier.
        if (!steamGpuCompositingAllowed()) {
            if (prefs(context).getBoolean("steamGpuCompositing", false)) {
                prefs(context).edit().putBoolean("steamGpuCompositing", false).apply()
            }
            return false
        }
        // Where allowed, a missing key reads as true.
        return prefs(context).getBoolean("steamGpuCompositing", true)
    }

    /** GPU compositing is not offered on Adreno or Mali devices. */
    fun steamGpuCompositingAllowed(): Boolean = !DeviceSupport.adreno() && !DeviceSupport.mali()

    /**
     * The stored value is false whenever compositing is disallowed, even if on is true.
     */
    fun setSteamGpuCompositing(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("steamGpuCompositing", on && steamGpuCompositingAllowed()).apply() }

    /** Set when a game session was ended for low memory. One-shot: [takeMemoryKillNotice]
     *  clears it once read. */
    fun takeMemoryKillNotice(context: Context): Boolean {
        // The flag is cleared only when it was set, so a read that finds it set returns true once
        // and later reads return false.
        val on = prefs(context).getBoolean("memoryKillNotice", false)
        if (on) {
            prefs(context).edit().putBoolean("memoryKillNotice", false).apply()
        }
        return on
    }

    fun setMemoryKillNotice(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("memoryKillNotice", on).apply() }

    /**
     * The route "Auto" settled on for Mali, or "" if none has been recorded.
     */
    fun maliFallbackByAuto(context: Context) = prefs(context).getString("maliFallbackByAuto", "") ?: ""

    /**
     * Whether any Mali fallback route has ever been recorded — tells "never recorded" apart from
     * a recorded empty route, which [maliFallbackByAuto] alone cannot distinguish.
     */
    fun maliFallbackKnown(context: Context) = prefs(context).contains("maliFallbackByAuto")

    fun setMaliFallbackByAuto(
        context: Context,
        route: String,
    ) { prefs(context).edit().putString("maliFallbackByAuto", route).apply() }

    fun setVenus(context: Context, on: Boolean) = prefs(context).edit().putBoolean("venus", on).apply()

    /**
     * The key is removed rather than set to false, so the store no longer holds any value for it.
     */
    fun clearVenus(context: Context) = prefs(context).edit().remove("venus").apply()

    /**
     * Changing the bridge switch always resets the fallback flag, whatever the new value is.
     */
    fun setVkBridge(context: Context, on: Boolean) = prefs(context).edit()
        .putBoolean("vkBridge", on).putBoolean("bridgeFellBack", false).apply()

    /**
     * Opt-in for the DXVK family inside the Bridge; off by default.
     */
    @JvmStatic
    fun bridgeProtonDxvk(context: Context) = prefs(context).getBoolean("bridgeProtonDxvk", false)

    fun setBridgeProtonDxvk(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("bridgeProtonDxvk", on).apply()

    /**
     * The Bridge mode: Safe (true, the default) vs Performance (false).
     */
    @JvmStatic
    fun vkBridgeSafe(context: Context) = prefs(context).getBoolean("vkBridgeSafe", true)

    fun setVkBridgeSafe(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("vkBridgeSafe", on).apply() }

    /** The Bridge mode as a string: "safe"/"performance". */
    @JvmStatic
    fun vkBridgeMode(context: Context) = if (vkBridgeSafe(context)) "safe" else "performance"

    fun setZinkLazy(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("zinkLazy", on).apply() }

    /**
     * The chosen Android driver id; "" means Auto.
     */
    @JvmStatic
    fun androidDriver(context: Context) = prefs(context).getString("androidDriver", "") ?: ""

    @JvmStatic
    fun setAndroidDriver(
        context: Context,
        id: String,
    ) { prefs(context).edit().putString("androidDriver", id).apply() }

    /** The global ROMs folder pick; "" when none is set. */
    fun romsDir(context: Context): String = prefs(context).getString("romsDir", "") ?: ""

    fun setRomsDir(
        context: Context,
        path: String,
    ) { prefs(context).edit().putString("romsDir", path).apply() }

    /**
     * The logs switch. Default ON.
     */
    fun logsEnabled(context: Context): Boolean = prefs(context).getBoolean("logs", true)

    /**
     * Both log setters lock on GameEnvironmentStore, so reading the old effective state, writing
     * the switch and publishing cannot interleave between the two switches.
     */
    fun setLogsEnabled(
        context: Context,
        on: Boolean,
    ): Boolean = synchronized(GameEnvironmentStore) {
        // newEffective overrides only this switch; the other switch is read from the stored
        // preferences.
        val applied = setLogPreference(
            context = context,
            key = "logs",
            oldValue = logsEnabled(context),
            newValue = on,
            newEffective = gameDebugLogsEffective(context, logs = on),
        )
        // The watermark is notified only when the change applied, including the unchanged case
        // that returns true.
        if (applied) BuildWatermarkSetting.notifyChanged(context)
        applied
    }

    /** Game debug logging switch; default OFF. */
    fun gameDebugLogsEnabled(context: Context): Boolean = prefs(context).getBoolean("gameDebugLogsEnabled", false)

    fun setGameDebugLogsEnabled(
        context: Context,
        on: Boolean,
    ): Boolean = synchronized(GameEnvironmentStore) {
        val applied = setLogPreference(
            context = context,
            key = "gameDebugLogsEnabled",
            oldValue = gameDebugLogsEnabled(context),
            newValue = on,
            newEffective = gameDebugLogsEffective(context, gameLogs = on),
        )
        if (applied) BuildWatermarkSetting.notifyChanged(context)
        applied
    }

    /**
     * Expiry writes with apply() and publishes nothing; the watermark notification is wrapped so a
     * failure there cannot escape to the caller.
     */
    internal fun expireGameDebugLogs(context: Context) {
        prefs(context).edit().putBoolean("gameDebugLogsEnabled", false).apply()
        runCatching { BuildWatermarkSetting.notifyChanged(context) }
    }

    /**
     * Persists a log switch and republishes the game environment when the effective
     * diagnostics state changes, rolling back on failure. Returns whether it applied.
     */
    private fun setLogPreference(
        context: Context,
        key: String,
        oldValue: Boolean,
        newValue: Boolean,
        newEffective: Boolean,
    ): Boolean {
        // An unchanged value counts as applied without writing, so callers still run their success
        // path.
        if (oldValue == newValue) return true
        val preferences = prefs(context)
        val oldEffective = gameDebugLogsEffective(context)

        // When the effective state does not change, nothing is published; commit() is used instead
        // of apply() because its result decides success, and a failed write is followed by writing
        // the old value back.
        if (oldEffective == newEffective) {
            if (preferences.edit().putBoolean(key, newValue).commit()) return true
            preferences.edit().putBoolean(key, oldValue).commit()
            return false
        }

        // Turning diagnostics off: publish the disabled state before persisting the switch.
        if (oldEffective && !newEffective) {
            try {
                // A publish failure here returns false before anything is written, so the stored
                // switch is left untouched.
                publishLogPreference(context, enabled = false)
            } catch (cause: Exception) {
                Log.e("GameEnvironment", "Could not disable game diagnostics", cause)
                return false
            }
            // If persisting fails after the disabled state was published, the old value is written
            // back and the old effective state is republished, so the store and the published
            // environment stay in agreement.
            if (preferences.edit().putBoolean(key, newValue).commit()) return true
            preferences.edit().putBoolean(key, oldValue).commit()
            runCatching { publishLogPreference(context, oldEffective) }
                .onFailure { Log.e("GameEnvironment", "Could not restore game diagnostics", it) }
            return false
        }

        // Turning diagnostics on (or keeping them on) persists the switch first and publishes
        // after, so the published state never runs ahead of what is stored.
        if (!preferences.edit().putBoolean(key, newValue).commit()) {
            preferences.edit().putBoolean(key, oldValue).commit()
            return false
        }
        try {
            publishLogPreference(context, enabled = newEffective)
            return true
        } catch (cause: Exception) {
            // Roll the preference back when publishing fails.
            preferences.edit().putBoolean(key, oldValue).commit()
            // The rollback republishes the previous effective state and only logs if that also
            // fails, so the original publish error is still reported and the call returns false.
            runCatching { publishLogPreference(context, oldEffective) }
                .onFailure { Log.e("GameEnvironment", "Could not restore game diagnostics", it) }
            Log.e("GameEnvironment", "Could not update game diagnostics", cause)
            return false
        }
    }

    private fun publishLogPreference(
        context: Context,
        enabled: Boolean,
    ) {
        GameEnvironmentStore.publish(context, enabled = enabled)
    }

    /** Detailed graphics logging; default OFF. */
    fun detailedGraphicsLogs(context: Context) = prefs(context).getBoolean("detailedGraphicsLogs", false)

    fun setDetailedGraphicsLogs(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("detailedGraphicsLogs", on).apply()

    /**
     * Whether game diagnostics are effective for newly spawned game processes: an active
     * enhanced-diagnostics session, or both log switches on with the current session's logs retained.
     */
    internal fun gameDebugLogsEffective(
        context: Context,
        logs: Boolean = logsEnabled(context),
        gameLogs: Boolean = gameDebugLogsEnabled(context),
    ): Boolean = EnhancedDiagnostics.isCurrentSessionActive(context) ||
        (logs && gameLogs && SessionPaths.currentSessionLogsRetained(context))

    /** One-time Battle.net "no Steam" flag; once set it stays set. */
    fun battleNetNoSteamSet(context: Context) = prefs(context).getBoolean("battleNetNoSteamSet", false)

    /**
     * Only true is ever written, so nothing here unsets the flag.
     */
    fun setBattleNetNoSteamSet(context: Context) = prefs(context).edit().putBoolean("battleNetNoSteamSet", true).apply()

    /** The Battle.net folder remembered for `code`, or null if none was chosen. */
    fun battleNetFolder(
        context: Context,
        code: String,
    ): String? = prefs(context).getString("battleNetFolder:$code", null)

    /**
     * Folders are kept per code under "battleNetFolder:<code>", so each code has its own entry.
     */
    fun setBattleNetFolder(
        context: Context,
        code: String,
        path: String,
    ) { prefs(context).edit().putString("battleNetFolder:$code", path).apply() }

    /** Default-OFF "Clear cached apps" switch. */
    fun clearCachedApps(context: Context) = prefs(context).getBoolean("clearCachedApps", false)

    fun setClearCachedApps(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("clearCachedApps", on).apply()

    /**
     * How many backgrounded app processes may stay resident beyond the game.
     * `-1` is the default; a stored value outside [BackgroundAppLimit.CHOICES] reads as `-1`.
     */
    fun backgroundAppLimit(context: Context): Int = prefs(context).getInt("backgroundAppLimit", -1).takeIf { it in BackgroundAppLimit.CHOICES } ?: -1

    fun setBackgroundAppLimit(
        context: Context,
        limit: Int,
    ) {
        // Values outside CHOICES throw IllegalArgumentException instead of being stored; the
        // reader also maps any such stored value to -1.
        require(limit in BackgroundAppLimit.CHOICES)
        prefs(context).edit().putInt("backgroundAppLimit", limit).apply()
    }

    /**
     * The FPS + memory read-out mode: "off", "simple" or "advanced". Defaults to "off";
     * any unknown stored value reads as "off".
     */
    fun memoryHud(context: Context): String = prefs(context).getString("memoryHud", "off")?.takeIf { it == "simple" || it == "advanced" } ?: "off"

    fun setMemoryHud(
        context: Context,
        value: String,
    ) {
        // Anything other than the three modes throws instead of being stored; the reader maps
        // unknown stored values to "off".
        require(value == "off" || value == "simple" || value == "advanced")
        prefs(context).edit().putString("memoryHud", value).apply()
    }

    /**
     * Storage diagnostics overlay switch. Default OFF.
     */
    fun storageDiagnosticsEnabled(context: Context): Boolean = prefs(context).getBoolean("storageDiagnostics", false)

    fun setStorageDiagnosticsEnabled(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("storageDiagnostics", on).apply()

    /**
     * The "VAC diagnostics" switch. Default OFF.
     */
    fun vacDiagnostics(context: Context): Boolean = prefs(context).getBoolean("vac_diagnostics", false)

    fun setVacDiagnostics(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("vac_diagnostics", on).apply()

    /** The build watermark setting is owned by [BuildWatermarkSetting]. */
    fun buildWatermarkEnabled(context: Context): Boolean = BuildWatermarkSetting.enabled(context)

    fun setBuildWatermarkEnabled(
        context: Context,
        on: Boolean,
    ) = BuildWatermarkSetting.setEnabled(context, on)

    /**
     * The stored resolution cap (a height) for a scope; 720 by default.
     */
    private fun resolutionCap(
        context: Context,
        mode: String,
    ): Int = prefs(context).getInt("resolutionCap.$mode", 720)

    /** Has this scope explicitly chosen a resolution? Includes the legacy cap and custom resolution. */
    fun resolutionChosen(
        context: Context,
        mode: String,
        portrait: Boolean = false,
    ) = prefs(context).contains("displayResolution.$mode") ||
        prefs(context).contains("resolutionCap.$mode") ||
        customResolution(context, mode) != null ||
        (portrait && prefs(context).contains("displayResolution.portrait.$mode"))

    fun resolutionChoice(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
        portrait: Boolean = false,
    ): String = SessionDisplay.effectiveChoice(
        resolutionStored(context, mode, panel, false),
        resolutionStored(context, mode, panel, true),
        portrait,
    )

    /** Follow scales for the landscape and portrait choices. */
    fun followScales(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
    ): Pair<Float?, Float?> = SessionDisplay.followScale(resolutionChoice(context, mode, panel, false)) to
        SessionDisplay.followScale(resolutionChoice(context, mode, panel, true))

    /** Stored resolution per orientation. Portrait defaults to "1280x800" for Steam and
     *  "link/landscape" otherwise. */
    fun resolutionStored(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
        portrait: Boolean,
    ): String {
        // Landscape has its own path, which also handles the legacy cap and custom-resolution
        // keys.
        if (!portrait) return landscapeResolutionStored(context, mode, panel)
        val default = if (mode == "steam") "1280x800" else "link/landscape"
        // policies and presets pass through verbatim; anything else must parse as a resolution
        val stored = prefs(context).getString("displayResolution.portrait.$mode", null)
            ?: return default
        // Policy values, follow values and presets are returned exactly as stored, without
        // parsing.
        if (stored == "link/landscape" || stored == "screen" ||
            SessionDisplay.isFollow(stored) || SessionDisplay.presetHeight(stored) != null
        ) {
            return stored
        }
        // A stored value that parses neither directly nor swapped falls back to the orientation
        // default rather than being returned raw.
        return parseOrientedResolution(stored)?.let { (w, h) -> "${w}x$h" } ?: default
    }

    /** Parses "WxH"; failing that, parses the two parts swapped and swaps the result back. */
    fun parseOrientedResolution(text: String): Pair<Int, Int>? = parseResolution(text)
        ?: text.trim().split('x', 'X', '×', '*').takeIf { it.size == 2 }
            ?.let { parseResolution("${it[1]}x${it[0]}")?.let { (w, h) -> h to w } }

    /** The stored landscape resolution; legacy forms normalize through resolve(). */
    private fun landscapeResolutionStored(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
    ): String {
        // A stored landscape value takes precedence over the legacy cap, shape and custom
        // resolution.
        val stored = prefs(context).getString("displayResolution.$mode", null)
        if (stored != null) {
            // Policies, follow values and presets pass through verbatim.
            if (stored == "screen" || stored == "link/portrait" ||
                SessionDisplay.isFollow(stored) || SessionDisplay.presetHeight(stored) != null
            ) {
                return stored
            }
            // a literal WxH is returned in normalized form
            parseResolution(stored)?.let { (w, h) -> return "${w}x$h" }
        }
        // With no resolution choice and no "shape" key, the result is "720p" without calling
        // resolve().
        if (!resolutionChosen(context, mode) && !prefs(context).contains("shape")) return "720p"
        val custom = customResolution(context, mode)
        // When no cap is stored, resolutionCap supplies 720.
        val resolved = SessionDisplay.resolve(panel, resolutionCap(context, mode), shapeMode(context), custom)
        // A result equal to the panel's screen size is reported as the "screen" policy instead of
        // as a size.
        if (resolved == SessionDisplay.screenSize(panel)) return "screen"
        // without a custom resolution, a result equal to the "auto" preset of its height shows as "<height>p"
        return if (custom == null && resolved == SessionDisplay.resolve(panel, resolved.second, "auto")) {
            "${resolved.second}p"
        } else {
            "${resolved.first}x${resolved.second}"
        }
    }

    private const val KEY_ADDED_DIR = "addedGamesDir"
    private const val KEY_ADDED_DIRS = "addedGamesDirs"
    private const val KEY_GAME_FOLDER_BINDS = "gameFolderBinds"
    private const val KEY_GAMES_FOLDERS_MIGRATED = "gamesFoldersMigrated"
    private const val KEY_RESOLUTION = "displayResolution"
    private const val KEY_RESOLUTION_PORTRAIT = "displayResolution.portrait"
    private const val KEY_SESSION = "startupSession"
    private const val KEY_RUN_STEAM = "runSteamAtStartup"
    private const val KEY_BOOT_MOVIE = "bootMovie"
    private const val KEY_BOOT_MOVIE_SOUND = "bootMovieSound"
    private const val KEY_BOOT_MOVIE_VOLUME = "bootMovieVolume"
    private const val KEY_BOOT_MOVIE_SECONDS = "bootMovieSeconds"
    private const val KEY_BOOT_MOVIE_SKIP = "skipBootMovie"
    private const val KEY_BOOT_MOVIE_APPLY_NEXT = "bootMovieApplyNext"
    private const val KEY_BOOT_MOVIE_STEAM_SEEN = "bootMovieSteamSeen"
    private const val KEY_BOOT_MOVIE_SHUFFLE = "bootMovieShuffle"

    fun setResolutionChoice(
        context: Context,
        mode: String,
        choice: String,
        portrait: Boolean = false,
    ) {
        val linkChoice = if (portrait) "link/landscape" else "link/portrait"
        val normalized =
            when {
                choice == linkChoice -> choice
                choice == "screen" ||
                    SessionDisplay.isFollow(choice) ||
                    SessionDisplay.presetHeight(choice) != null -> choice
                else -> {
                    val (width, height) =
                        (if (portrait) parseOrientedResolution(choice) else parseResolution(choice))
                            ?: throw IllegalArgumentException("Invalid resolution")
                    "${width}x$height"
                }
            }
        val panel = SessionDisplay.panelSize(context)
        val storedLandscape = resolutionStored(context, mode, panel, portrait = false)
        val storedPortrait = resolutionStored(context, mode, panel, portrait = true)
        val editor = prefs(context).edit()
        // Picking the link choice while the other orientation links back would leave both linked,
        // so the other orientation gets its effective value written out first.
        if (normalized == linkChoice &&
            SessionDisplay.isLink(if (portrait) storedLandscape else storedPortrait)
        ) {
            val effOther = SessionDisplay.effectiveChoice(storedLandscape, storedPortrait, !portrait)
            editor.putString(if (portrait) "$KEY_RESOLUTION.$mode" else "$KEY_RESOLUTION_PORTRAIT.$mode", effOther)
        }
        editor.putString(if (portrait) "$KEY_RESOLUTION_PORTRAIT.$mode" else "$KEY_RESOLUTION.$mode", normalized).apply()
    }

    fun fexPreset(context: Context): String =
        prefs(context).getString("fexPreset", "PERFORMANCE_TSO") ?: "PERFORMANCE_TSO"

    fun forceSsbs(context: Context): Boolean = prefs(context).getBoolean("", false)

    fun setForceSsbs(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("", on).apply()
        runCatching { GameEnvironmentStore.publish(context) }
            .onFailure { Log.e("GameEnvironment", "Could not update game environment", it) }
    }

    fun setFexPreset(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString("fexPreset", id).apply()
        runCatching { GameEnvironmentStore.publish(context) }
            .onFailure { Log.e("GameEnvironment", "Could not update game environment", it) }
    }

    fun steamClientArch(context: Context): String = prefs(context).getString("steamClientArch", null) ?: ""

    fun setSteamClientArch(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString("steamClientArch", id).apply()
    }

    // The running session's arch wins over the stored one.
    fun activeSteamClientArch(context: Context): String {
        val live = SessionState.steamClientArch?.takeIf { SessionState.running }
        return live ?: steamClientArch(context)
    }

    fun activeSteamRoot(context: Context): File = steamRoot(context, activeSteamClientArch(context))

    fun steamRoot(
        context: Context,
        arch: String,
    ): File =
        File(
            LinuxRuntime.rootDir(context),
            if (arch == "") "root/.taldevik-x64/.local/share/Steam" else "root/.local/share/Steam",
        )

    fun bootMovie(context: Context): String = prefs(context).getString(KEY_BOOT_MOVIE, "") ?: ""

    fun setBootMovie(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString(KEY_BOOT_MOVIE, id).apply()
    }

    // Boot movie playback: sound on by default, volume as a percentage clamped to 0..100.
    fun bootMovieSound(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SOUND, true)

    fun setBootMovieSound(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SOUND, on).apply()
    }

    fun bootMovieVolume(context: Context): Int = prefs(context).getInt(KEY_BOOT_MOVIE_VOLUME, 100).coerceIn(0, 100)

    fun setBootMovieVolume(
        context: Context,
        percent: Int,
    ) {
        prefs(context).edit().putInt(KEY_BOOT_MOVIE_VOLUME, percent.coerceIn(0, 100)).apply()
    }

    fun bootMovieSeconds(context: Context): Int =
        prefs(context).getInt(KEY_BOOT_MOVIE_SECONDS, 0).coerceAtLeast(0)

    fun setBootMovieSeconds(
        context: Context,
        seconds: Int,
    ) {
        prefs(context).edit().putInt(KEY_BOOT_MOVIE_SECONDS, seconds.coerceAtLeast(0)).apply()
    }

    fun skipBootMovie(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SKIP, false)

    fun setSkipBootMovie(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SKIP, on).apply()
        // Changing the skip setting also flags the boot movie change to apply next.
        setBootMovieApplyNext(context, true)
    }

    fun bootMovieApplyNext(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_APPLY_NEXT, false)

    fun setBootMovieApplyNext(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_APPLY_NEXT, on).apply()
    }

    fun bootMovieSteamSeen(context: Context): String? = prefs(context).getString(KEY_BOOT_MOVIE_STEAM_SEEN, null)

    fun setBootMovieSteamSeen(
        context: Context,
        path: String,
    ) {
        prefs(context).edit().putString(KEY_BOOT_MOVIE_STEAM_SEEN, path).apply()
    }

    fun bootMovieShuffle(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SHUFFLE, false)

    fun setBootMovieShuffle(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SHUFFLE, on).apply()
    }

    // Stored per config path; null when nothing has been stored for this config yet.
    fun bootMovieShuffleSeen(
        context: Context,
        config: File,
    ): Boolean? {
        val key = "bootMovieShuffleSeen:" + config.path
        val pref = prefs(context)
        return if (pref.contains(key)) pref.getBoolean(key, false) else null
    }

    fun setBootMovieShuffleSeen(
        context: Context,
        config: File,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("bootMovieShuffleSeen:" + config.path, on).apply()
    }

    fun bootMovieCustomName(context: Context): String? = prefs(context).getString("bootMovieCustomName", null)

    // A null name removes the stored one.
    fun setBootMovieCustomName(
        context: Context,
        name: String?,
    ) {
        prefs(context).edit().also { editor ->
            if (name == null) editor.remove("bootMovieCustomName") else editor.putString("bootMovieCustomName", name)
        }.apply()
    }

    // Falls back to the legacy runSteamAtStartup flag when no session has been chosen.
    fun startupSession(context: Context): String {
        val p = prefs(context)
        return p.getString(KEY_SESSION, null) ?: if (p.getBoolean(KEY_RUN_STEAM, false)) "steam" else ""
    }

    fun setStartupSession(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString(KEY_SESSION, id).remove(KEY_RUN_STEAM).apply()
    }

    // Stored newline-separated; the older single-folder key is read when the list is absent.
    fun addedGamesDirs(context: Context): List<String> {
        val p = prefs(context)
        val list = p.getString(KEY_ADDED_DIRS, null)
        if (list != null) return list.split('\n').filter { it.isNotEmpty() }
        val legacy = p.getString(KEY_ADDED_DIR, "").orEmpty()
        return if (legacy.isEmpty()) emptyList() else listOf(legacy)
    }

    fun setAddedGamesDirs(
        context: Context,
        dirs: List<String>,
    ) {
        prefs(context)
            .edit()
            .putString(KEY_ADDED_DIRS, dirs.distinct().joinToString("\n"))
            .remove(KEY_ADDED_DIR)
            .apply()
    }

    // Folder to mountpoint pairs, one "folder\tmountpoint" entry per line.
    fun gameFolderBinds(context: Context): List<Pair<String, String>> =
        (prefs(context).getString(KEY_GAME_FOLDER_BINDS, "") ?: "").split('\n').mapNotNull { entry ->
            val parts = entry.split('\t')
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) parts[0] to parts[1] else null
        }

    fun setGameFolderBinds(
        context: Context,
        binds: List<Pair<String, String>>,
    ) {
        // The first bind for each folder wins.
        prefs(context)
            .edit()
            .putString(KEY_GAME_FOLDER_BINDS, binds.distinctBy { it.first }.joinToString("\n") { "${it.first}\t${it.second}" })
            .apply()
    }

    fun gamesFoldersMigrated(context: Context): Boolean = prefs(context).getBoolean(KEY_GAMES_FOLDERS_MIGRATED, false)

    fun setGamesFoldersMigrated(context: Context) = prefs(context).edit().putBoolean(KEY_GAMES_FOLDERS_MIGRATED, true).apply()

    // Folder paths the user removed from the library, stored newline-separated.
    private const val KEY_REMOVED_GAMES = "removedAddedGames"

    private val addedGameLock = Any()

    fun removedAddedGames(context: Context): List<String> =
        (prefs(context).getString(KEY_REMOVED_GAMES, "") ?: "").split('\n').filter { it.isNotEmpty() }

    fun setAddedGameRemoved(
        context: Context,
        folderPath: String,
        removed: Boolean,
    ) {
        synchronized(addedGameLock) {
            val next =
                removedAddedGames(context).filter { it != folderPath } +
                    listOfNotNull(folderPath.takeIf { removed })
            prefs(context).edit().putString(KEY_REMOVED_GAMES, next.joinToString("\n")).apply()
        }
    }

    // Per-folder overrides, keyed by the folder path.
    fun addedGameName(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedName:$folderPath", "") ?: ""

    fun setAddedGameName(
        context: Context,
        folderPath: String,
        name: String,
    ) {
        prefs(context).edit().putString("addedName:$folderPath", name.trim()).apply()
    }

    fun addedGameStartIn(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedStartIn:$folderPath", "") ?: ""

    fun setAddedGameStartIn(
        context: Context,
        folderPath: String,
        guestDir: String,
    ) {
        prefs(context).edit().putString("addedStartIn:$folderPath", guestDir.trim()).apply()
    }

    fun addedGameLaunch(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedLaunch:$folderPath", "") ?: ""

    fun setAddedGameLaunch(
        context: Context,
        folderPath: String,
        options: String,
    ) {
        prefs(context).edit().putString("addedLaunch:$folderPath", options.trim()).apply()
    }

    fun addedGameAdopted(
        context: Context,
        folderPath: String,
        field: String,
    ): String? = prefs(context).getString("addedAdopted:$field:$folderPath", null)

    fun setAddedGameAdopted(
        context: Context,
        folderPath: String,
        field: String,
        value: String,
    ) {
        prefs(context).edit().putString("addedAdopted:$field:$folderPath", value).apply()
    }

    fun addedGameArtSource(
        context: Context,
        folderPath: String,
        slot: String,
    ): String = prefs(context).getString("addedArt:$slot:$folderPath", "") ?: ""

    fun setAddedGameArtSource(
        context: Context,
        folderPath: String,
        slot: String,
        source: String,
    ) {
        prefs(context).edit().putString("addedArt:$slot:$folderPath", source).apply()
    }

    fun addedGamesArt(context: Context): Boolean = prefs(context).getBoolean("addedGamesArt", true)

    fun setAddedGamesArt(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("addedGamesArt", on).apply()
    }

    fun addedGameExe(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedExe:$folderPath", "") ?: ""

    fun setAddedGameExe(
        context: Context,
        folderPath: String,
        path: String,
    ) {
        synchronized(addedGameLock) {
            prefs(context).edit().putString("addedExe:$folderPath", path).apply()
        }
    }

    fun addedGameExeSeen(
        context: Context,
        folderPath: String,
    ): Int = prefs(context).getInt("addedExeSeen:$folderPath", 0)

    private const val KEY_SCREEN_EFFECTS = "screenEffects"
    private const val KEY_SCREEN_EFFECTS_PROFILE = "screenEffects.activeProfile"
    private const val KEY_SCREEN_EFFECTS_PROFILES = "screenEffects.profiles"
    private const val KEY_UPSCALER_GAME_OVERRIDES = "upscaler.gameOverrides"


    fun activeScreenEffectsProfileId(context: Context): String? =
        prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILE, null)?.takeIf { it.isNotBlank() }

    fun setActiveScreenEffectsProfile(context: Context, profileId: String?) {
        // A null id is stored as an empty string instead of removing the key; the reader treats a
        // blank value as no active profile.
        prefs(context).edit().putString(KEY_SCREEN_EFFECTS_PROFILE, profileId.orEmpty()).apply()
    }

    fun screenEffects(context: Context): ScreenEffects {
        // A missing or unparseable value reads as OFF.
        val stored = prefs(context).getString(KEY_SCREEN_EFFECTS, null) ?: return ScreenEffects.OFF
        return runCatching { ScreenEffects.decode(JSONObject(stored)) }.getOrDefault(ScreenEffects.OFF)
    }

    fun screenEffects(context: Context, profileId: String?): ScreenEffects {
        // A blank id, a missing profile or unparseable profiles JSON falls back to the global
        // effects. A profile that exists but fails to decode yields OFF.
        if (profileId.isNullOrBlank()) return screenEffects(context)
        val stored = prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null)
        val json = stored?.let {
            runCatching { JSONObject(it).optJSONObject(profileId) }.getOrNull()
        } ?: return screenEffects(context)
        return runCatching { ScreenEffects.decode(json) }.getOrDefault(ScreenEffects.OFF)
    }

    fun setScreenEffects(context: Context, effects: ScreenEffects) {
        prefs(context).edit().putString(KEY_SCREEN_EFFECTS, effects.encode().toString()).apply()
    }

    fun setScreenEffects(context: Context, profileId: String?, effects: ScreenEffects) {
        if (profileId.isNullOrBlank()) {
            setScreenEffects(context, effects)
            return
        }
        val p = prefs(context)
        // If the stored profiles JSON cannot be parsed, this starts from an empty object, so the
        // write below drops every other profile.
        val profiles = runCatching { JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}") }
            .getOrDefault(JSONObject())
        val encoded = effects.encode()
        // Keep a per-profile upscaler stored alongside the previous effects.
        profiles.optJSONObject(profileId)?.takeIf { it.has("upscaler") }?.let {
            encoded.put("upscaler", it.optInt("upscaler"))
        }
        profiles.put(profileId, encoded)
        p.edit().putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString()).apply()
    }

    private fun gameUpscalerOverrides(context: Context): JSONObject {
        return runCatching {
            JSONObject(prefs(context).getString(KEY_UPSCALER_GAME_OVERRIDES, null) ?: "{}")
        }.getOrElse { JSONObject() }
    }

    private fun legacyScreenEffectsUpscaler(context: Context, profileId: String): Int? =
        runCatching {
            val profiles = JSONObject(prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
            val profile = profiles.optJSONObject(profileId) ?: return@runCatching null
            if (!profile.has("upscaler")) return@runCatching null
            // Negative or non-numeric values count as no stored upscaler.
            val raw = profile.optInt("upscaler", -1)
            if (raw >= 0) raw else null
        }.getOrNull()?.let { canonicalUpscaler(it) }

    private fun clearLegacyScreenEffectsUpscaler(context: Context, profileId: String) {
        val p = prefs(context)
        val profiles = runCatching {
            JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrNull() ?: return
        val profile = profiles.optJSONObject(profileId) ?: return
        if (!profile.has("upscaler")) return
        profile.remove("upscaler")
        // A profile left empty is dropped, and the key is removed once no profiles remain. After
        // that, screenEffectsProfileIds no longer lists the id.
        if (profile.length() == 0) profiles.remove(profileId)
        val edit = p.edit()
        if (profiles.length() == 0) edit.remove(KEY_SCREEN_EFFECTS_PROFILES)
        else edit.putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString())
        edit.apply()
    }

    /**
     * Negative stored overrides do not count. A legacy "upscaler" field under the "game:" profile
     * still counts as an override.
     */
    fun hasGameUpscalerOverride(context: Context, gameId: String): Boolean =
        if (gameId.isBlank()) false
        else (gameUpscalerOverrides(context).has(gameId) && gameUpscalerOverrides(context).optInt(gameId, -1) >= 0) ||
            legacyScreenEffectsUpscaler(context, "game:$gameId") != null

    fun setGameUpscaler(context: Context, gameId: String, mode: Int) {
        if (gameId.isBlank()) return
        val overrides = gameUpscalerOverrides(context)
        overrides.put(gameId, canonicalUpscaler(mode))
        prefs(context).edit().putString(KEY_UPSCALER_GAME_OVERRIDES, overrides.toString()).apply()
        // The legacy "upscaler" field under "game:<id>" is removed so only the per-game override
        // remains. The two writes are applied separately.
        clearLegacyScreenEffectsUpscaler(context, "game:$gameId")
    }

    fun clearGameUpscaler(context: Context, gameId: String) {
        if (gameId.isBlank()) return
        val p = prefs(context)
        val overrides = gameUpscalerOverrides(context)
        if (overrides.has(gameId)) {
            overrides.remove(gameId)
            val edit = p.edit()
            if (overrides.length() == 0) edit.remove(KEY_UPSCALER_GAME_OVERRIDES)
            else edit.putString(KEY_UPSCALER_GAME_OVERRIDES, overrides.toString())
            edit.apply()
        }
        clearLegacyScreenEffectsUpscaler(context, "game:$gameId")
    }

    fun hasScreenEffectsUpscalerOverride(context: Context, profileId: String?): Boolean {
        if (profileId.isNullOrBlank()) return false
        // "game:" ids are answered from the per-game override store, which also checks the legacy
        // field under the same id.
        if (profileId.startsWith("game:")) return hasGameUpscalerOverride(context, profileId.removePrefix("game:"))
        return legacyScreenEffectsUpscaler(context, profileId) != null
    }

    fun screenEffectsUpscaler(context: Context, profileId: String?): Int {
        if (profileId.isNullOrBlank()) return upscaler(context)
        if (profileId.startsWith("game:")) {
            val gameId = profileId.removePrefix("game:")
            val overrides = gameUpscalerOverrides(context)
            if (overrides.has(gameId)) {
                val raw = overrides.optInt(gameId, -1)
                // A negative value means no override and falls through to the legacy field and
                // then the global upscaler.
                if (raw >= 0) return canonicalUpscaler(raw)
            }
        }
        // Lookup order is the per-game override, then the profile's own "upscaler" field, then the
        // global upscaler. For "game:abc" with override 2 this returns canonicalUpscaler(2);
        // without it, the "game:abc" profile field is used if present.
        return legacyScreenEffectsUpscaler(context, profileId) ?: upscaler(context)
    }

    fun setScreenEffectsUpscaler(context: Context, profileId: String?, mode: Int) {
        if (profileId.isNullOrBlank()) {
            setUpscaler(context, mode)
            return
        }
        if (profileId.startsWith("game:")) {
            setGameUpscaler(context, profileId.removePrefix("game:"), mode)
            return
        }
        val p = prefs(context)
        val profiles = runCatching { JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}") }
            .getOrDefault(JSONObject())
        // With no stored profile, the entry starts from the effects that id currently resolves to,
        // usually the global ones, so saving only an upscaler does not reset the visible effects.
        val encoded = profiles.optJSONObject(profileId) ?: screenEffects(context, profileId).encode()
        encoded.put("upscaler", canonicalUpscaler(mode))
        profiles.put(profileId, encoded)
        p.edit().putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString()).apply()
    }

    fun screenEffectsProfileIds(context: Context): Set<String> {
        val profiles = runCatching {
            JSONObject(prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrDefault(JSONObject())
        return profiles.keys().asSequence().toSet()
    }

    /**
     * For a blank id this checks whether global effects were ever stored, even as OFF.
     */
    fun hasScreenEffectsOverride(context: Context, profileId: String?): Boolean =
        if (profileId.isNullOrBlank()) prefs(context).contains(KEY_SCREEN_EFFECTS)
        else screenEffectsProfileIds(context).contains(profileId)

    fun resetScreenEffectsProfile(context: Context, profileId: String?) {
        // OFF is stored explicitly rather than removed, so the profile still counts as an override
        // and keeps its upscaler field.
        setScreenEffects(context, profileId, ScreenEffects.OFF)
    }

    fun deleteScreenEffectsProfile(context: Context, profileId: String?) {
        if (profileId.isNullOrBlank()) return
        val p = prefs(context)
        val profiles = runCatching {
            JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrDefault(JSONObject())
        // The per-game upscaler is cleared even when no effects profile is stored under this id.
        if (profileId.startsWith("game:")) clearGameUpscaler(context, profileId.removePrefix("game:"))
        if (!profiles.has(profileId)) return
        profiles.remove(profileId)
        val edit = p.edit()
        if (profiles.length() == 0) edit.remove(KEY_SCREEN_EFFECTS_PROFILES)
        else edit.putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString())
        edit.apply()
    }

    private const val KEY_CARDBOARD = "cardboard"
    private const val KEY_CARDBOARD_SAVED_SOURCE = "cardboardSourceBeforeSteamVr"

    fun cardboard(context: Context): Cardboard {
        val stored = prefs(context).getString(KEY_CARDBOARD, null) ?: return Cardboard.OFF
        return runCatching { Cardboard.decode(JSONObject(stored)) }.getOrDefault(Cardboard.OFF)
    }

    fun setCardboard(context: Context, cardboard: Cardboard) {
        prefs(context).edit().putString(KEY_CARDBOARD, cardboard.encode().toString()).apply()
    }

    // -1 when no source has been saved.
    fun cardboardSourceBeforeSteamVr(context: Context): Int =
        prefs(context).getInt(KEY_CARDBOARD_SAVED_SOURCE, -1)

    fun setCardboardSourceBeforeSteamVr(context: Context, source: Int) {
        prefs(context).edit().putInt(KEY_CARDBOARD_SAVED_SOURCE, source).apply()
    }

    fun sessionPrefs(context: Context): SharedPreferences = prefs(context)

    /** Texture Filtering choices as (value, label) pairs, with the 0 entry labelled as off. */
    fun textureAnisotropyChoices(context: Context): List<Pair<Int, String>> =
        textureAnisotropyChoices.map { (v, l) ->
            v to if (v == 0) context.getString(R.string.frame_gen_off) else l
        }

    /** Texture Filtering LOD-bias choices as (value, label) pairs. */
    fun textureLodBiasChoices(context: Context): List<Pair<String, String>> =
        textureLodBiasChoices.map { (v, l) ->
            v to when (v) {
                "0" -> context.getString(R.string.frame_gen_off)
                "auto" -> context.getString(R.string.sprefs_lod_bias_auto)
                else -> l
            }
        }

    private const val KEY_TEXTURE_ANISOTROPY = "textureAnisotropy"
    private const val KEY_TEXTURE_LOD_BIAS = "textureLodBias"

    fun textureAnisotropy(context: Context): Int =
        prefs(context).let { p ->
            val v = p.getInt(KEY_TEXTURE_ANISOTROPY, 0)
            // Values outside TextureFiltering.ANISOTROPY read as 0. The setter stores values
            // unchecked, so this getter is where they are limited.
            if (v in TextureFiltering.ANISOTROPY) v else 0
        }

    fun setTextureAnisotropy(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_TEXTURE_ANISOTROPY, value).apply()
        // apply() updates the in-memory preferences at once, so the published environment sees the
        // new value.
        publishGameEnvironment(context)
    }

    /**
     * Values outside TextureFiltering.LOD_BIAS read as "0".
     */
    fun textureLodBias(context: Context): String =
        prefs(context).getString(KEY_TEXTURE_LOD_BIAS, null)
            ?.takeIf { it in TextureFiltering.LOD_BIAS }
            ?: "0"

    fun setTextureLodBias(context: Context, choice: String) {
        prefs(context).edit().putString(KEY_TEXTURE_LOD_BIAS, choice).apply()
        publishGameEnvironment(context)
    }

    /** Texture Filtering override for one scope; defaults when none is stored. */
    fun gameTextureFiltering(context: Context, scope: String): GameTextureFiltering {
        // An invalid scope throws IllegalArgumentException instead of returning defaults.
        require(GameEnvironment.validScope(scope))
        return gameTextureFiltering(context)[scope] ?: GameTextureFiltering()
    }

    fun gameTextureFiltering(context: Context): Map<String, GameTextureFiltering> {
        // Stored text that does not parse gives an empty object, so bad data reads as "no choices"
        // instead of throwing.
        val json = runCatching {
            JSONObject(prefs(context).getString("gameTextureFiltering", null) ?: "{}")
        }.getOrDefault(JSONObject())
        return buildMap {
            for (scope in json.keys()) {
                if (!GameEnvironment.validScope(scope)) continue
                val obj = json.optJSONObject(scope) ?: continue
                val anisotropy = obj.optInt("anisotropy").takeIf {
                    // has() is checked because optInt gives 0 for a missing key. Without it, an
                    // absent value could pass as a real choice.
                    obj.has("anisotropy") && it in TextureFiltering.ANISOTROPY
                }
                val lodBias = obj.optString("lodBias").takeIf {
                    // Same reason as anisotropy: optString gives "" for a missing key, so has()
                    // must be checked first.
                    obj.has("lodBias") && it in TextureFiltering.LOD_BIAS
                }
                // A scope with no valid value left is dropped, so readers never see an all-null
                // entry.
                if (anisotropy == null && lodBias == null) continue
                put(scope, GameTextureFiltering(anisotropy, lodBias))
            }
        }
    }

    fun setGameTextureAnisotropy(context: Context, scope: String, value: Int?) {
        // Null clears the field. An out-of-range value throws before anything is read or written.
        require(value == null || value in TextureFiltering.ANISOTROPY)
        updateGameTextureFiltering(context, scope) {
            it.copy(anisotropy = value)
        }
    }

    fun setGameTextureLodBias(context: Context, scope: String, choice: String?) {
        require(choice == null || choice in TextureFiltering.LOD_BIAS)
        updateGameTextureFiltering(context, scope) {
            it.copy(lodBias = choice)
        }
    }

    fun clearGameTextureFiltering(context: Context, scope: String) {
        require(GameEnvironment.validScope(scope))
        val choices = gameTextureFiltering(context).toMutableMap()
        // Clearing an unknown scope writes and publishes nothing.
        if (choices.remove(scope) == null) return
        saveGameTextureFiltering(context, choices)
        publishGameEnvironment(context)
    }

    private fun updateGameTextureFiltering(
        context: Context,
        scope: String,
        change: (GameTextureFiltering) -> GameTextureFiltering,
    ) {
        require(GameEnvironment.validScope(scope))
        val choices = gameTextureFiltering(context).toMutableMap()
        // A scope with no entry starts from all-null values before the change is applied.
        val updated = change(choices[scope] ?: GameTextureFiltering())
        // Clearing both fields removes the scope entirely, so the stored JSON never keeps empty
        // objects.
        if (updated.anisotropy == null && updated.lodBias == null) {
            choices.remove(scope)
        } else {
            choices[scope] = updated
        }
        // apply() updates the in-memory preferences at once, so later reads see the new map even
        // before the disk write finishes.
        saveGameTextureFiltering(context, choices)
        publishGameEnvironment(context)
    }

    private fun saveGameTextureFiltering(
        context: Context,
        choices: Map<String, GameTextureFiltering>,
    ) {
        val json = JSONObject()
        for ((scope, choice) in choices) {
            val object_ = JSONObject()
            choice.anisotropy?.let { object_.put("anisotropy", it) }
            choice.lodBias?.let { object_.put("lodBias", it) }
            json.put(scope, object_)
        }
        prefs(context).edit()
            .putString("gameTextureFiltering", json.toString())
            .apply()
    }

    private fun publishGameEnvironment(context: Context) {
        try {
            GameEnvironmentStore.publish(context)
        } catch (error: Throwable) {
            Log.e("GameEnvironment", "Could not update game environment", error)
        }
    }

    // Preference key mode for a preset: `run` shares Steam's keys.
    fun prefMode(mode: String): String = if (mode == "run") "steam" else mode

    /**
     * `run` uses LXQt's keys only when the program is one UserApps launches and an LXQt resolution
     * was chosen in either orientation. Otherwise it uses Steam's keys.
     */
    fun displayMode(context: Context, mode: String, program: String?): String = when {
        mode != "run" || !UserApps.launches(program) -> prefMode(mode)
        resolutionChosen(context, "lxqt") ||
            resolutionChosen(context, "lxqt", portrait = true) -> "lxqt"
        else -> prefMode(mode)
    }

    fun showGlassesShortcut(context: Context) = prefs(context).getBoolean("showGlassesShortcut", true)

    fun setShowGlassesShortcut(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("showGlassesShortcut", show).apply()
    }

    fun pipAutoEnter(context: Context) = prefs(context).getBoolean("pipAutoEnter", true)

    fun setPipAutoEnter(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("pipAutoEnter", enabled).apply()
    }

    fun unfoldedControls(context: Context) = prefs(context).getBoolean("unfoldedControls", false)

    /**
     * The built-in pad is counted only in steam mode.
     */
    fun controlsBelowWanted(
        context: Context,
        mode: String,
        width: Int,
        height: Int,
        pip: Boolean = false,
    ): Boolean = SessionDisplay.unfoldedControlsWanted(
        unfoldedControls(context),
        SessionDisplay.foldable(context),
        PadBridge.anyControllerConnected() || SteamControllerBle.connected,
        unfoldedControlsWithController(context),
        mode == "steam" && builtinPad(context),
        pip,
        width,
        height,
        context.resources.configuration.smallestScreenWidthDp,
    )

    fun setUnfoldedControls(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("unfoldedControls", enabled).apply()
    }

    fun unfoldedControlsWithController(context: Context) =
        prefs(context).getBoolean("unfoldedControlsWithController", false)

    fun setUnfoldedControlsWithController(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("unfoldedControlsWithController", enabled).apply()
    }

    // ---- Gamepad surfaces ----
    fun gamepadSurface(context: Context, right: Boolean): String =
        prefs(context).getString(if (right) "gamepadRight" else "gamepadLeft", null)
            ?: if (right) "trackpad" else "stick"

    // ---- Deck panel ----
    fun deckPanel(context: Context): DeckPanel =
        DeckPanel.from(prefs(context).getString("deckPanel", null))

    fun setDeckPanel(context: Context, panel: DeckPanel) {
        prefs(context).edit().putString("deckPanel", panel.id).apply()
    }

    // ---- Per-preset suspend policy ----
    // One of auto, native (Steam only), manual or never. The legacy "downloads" value reads
    // as auto; unknown values fall back to manual.
    fun suspendPolicy(context: Context, mode: String): String {
        // The defaults differ: "native" for steam, "manual" for every other mode, including `run`.
        val stored = prefs(context).getString(
            "suspendPolicy.${prefMode(mode)}",
            if (mode == "steam") "native" else "manual",
        )
        val valid = stored
            ?.let { if (it == "downloads") "auto" else it }
            ?.takeIf { it in setOf("auto", "native", "manual", "never") }
            ?: return "manual"
        return when {
            // `run` shares Steam's key, so a stored "native" read for `run` falls back to auto.
            valid == "native" && mode != "steam" -> "auto"
            else -> valid
        }
    }

    fun setSuspendPolicy(context: Context, mode: String, policy: String) {
        // An unsupported policy is saved as manual. "native" is accepted only for steam.
        val value = policy.takeIf {
            it in setOf("auto", "manual", "never") || (it == "native" && mode == "steam")
        } ?: "manual"
        val preferences = prefs(context)
        val key = "suspendPolicy.${prefMode(mode)}"
        // The old value is read before the edit, so the legacy "downloads" migration still sees
        // it.
        val previous = preferences.getString(key, null)
        preferences.edit {
            // The legacy "downloads" policy moves into the dedicated background-downloads toggle.
            if (mode == "steam" && previous == "downloads") {
                putBoolean("steamDownloadsInBackground", true)
            }
            putString(key, value)
        }
    }

    // Whether the Decky ZIP warning has been seen.
    fun deckyZipWarningSeen(context: Context) =
        prefs(context).getBoolean("deckyZipWarningSeen", false)

    fun setDeckyZipWarningSeen(context: Context) =
        prefs(context).edit().putBoolean("deckyZipWarningSeen", true).apply()

    fun lowStorageWarning(context: Context) = prefs(context).getBoolean("lowStorageWarning", true)

    fun setLowStorageWarning(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("lowStorageWarning", on).apply()
    }

    fun slowUsbWarningOff(context: Context) = prefs(context).getBoolean("slowUsbWarningOff", false)

    fun setSlowUsbWarningOff(context: Context) =
        prefs(context).edit().putBoolean("slowUsbWarningOff", true).apply()

    fun slowUsbDismissed(context: Context): Set<String> =
        prefs(context).getStringSet("slowUsbDismissed", null)?.toSet() ?: emptySet()

    fun setSlowUsbDismissed(context: Context, keys: Set<String>) =
        prefs(context).edit().putStringSet("slowUsbDismissed", keys.toSet()).apply()

    fun steamDownloadsInBackground(context: Context): Boolean {
        val preferences = prefs(context)
        // A legacy "downloads" policy still counts as enabled until it is migrated.
        return preferences.getBoolean("steamDownloadsInBackground", false) ||
            preferences.getString("suspendPolicy.steam", null) == "downloads"
    }

    fun setSteamDownloadsInBackground(context: Context, enabled: Boolean) {
        val preferences = prefs(context)
        preferences.edit {
            putBoolean("steamDownloadsInBackground", enabled)
            // The legacy value must be rewritten. Otherwise the check above would keep reporting
            // true after the toggle is turned off.
            if (preferences.getString("suspendPolicy.steam", null) == "downloads") {
                putString("suspendPolicy.steam", "auto")
            }
        }
    }

    // ---- Game storage ----
    fun gameStorage(context: Context) = prefs(context).getString("gameStorage", "") ?: ""

    fun gameStorageLabel(context: Context) = prefs(context).getString("gameStorageLabel", "SD Card") ?: "SD Card"

    fun setGameStorage(context: Context, path: String, label: String) {
        prefs(context).edit().putString("gameStorage", path).putString("gameStorageLabel", label).apply()
    }

    // ---- Steam libraries ----
    fun steamLibraries(context: Context): String = prefs(context).getString("steamLibraries", "") ?: ""

    fun setSteamLibraries(context: Context, json: String) {
        prefs(context).edit().putString("steamLibraries", json).apply()
    }

    /**
     * Returns 1 when no id has been stored yet.
     */
    fun steamLibraryNextId(context: Context) = prefs(context).getInt("steamLibraryNextId", 1)

    fun setSteamLibraryNextId(context: Context, id: Int) {
        prefs(context).edit().putInt("steamLibraryNextId", id).apply()
    }

    /**
     * The own limit applies only when it is positive and black frame insertion is off. Example: 40
     * with 120f gives 40f, but with insertion on, or with a limit of 0, it gives 120f.
     */
    fun layerFrameRate(ownLimit: Int, refreshHz: Float, blackFrameInsertion: Boolean): Float =
        if (ownLimit > 0 && !blackFrameInsertion) ownLimit.toFloat() else refreshHz

    data class GameTextureFiltering(
        val anisotropy: Int? = null,
        val lodBias: String? = null,
    )

    data class Pen(val mode: String = "mouse", val button: String = "right")

    /** "WxH" (also "W×H", "W*H") as a landscape size; null unless both sides are positive and W >= H. */
    fun parseResolution(text: String): Pair<Int, Int>? {
        val parts = text.trim().split('x', 'X', '×', '*')
        if (parts.size != 2) return null
        val w = parts[0].trim().toIntOrNull() ?: return null
        val h = parts[1].trim().toIntOrNull() ?: return null
        return (w to h).takeIf { w in 1..MAX_RESOLUTION_SIDE && h in 1..MAX_RESOLUTION_SIDE && w >= h }
    }

    /** The legacy custom resolution of [mode]; null when none is stored or it doesn't parse. */
    fun customResolution(context: Context, mode: String): Pair<Int, Int>? =
        prefs(context).getString("customResolution.$mode", null)?.let(::parseResolution)

    /** A stored upscaler code as one of [upscalerChoices]; unknown codes read as linear (0). */
    fun canonicalUpscaler(mode: Int): Int = if (upscalerChoices.any { it.first == mode }) mode else 0

    fun upscaler(context: Context): Int = canonicalUpscaler(prefs(context).getInt("upscaler", 0))

    fun setUpscaler(context: Context, mode: Int) {
        prefs(context).edit().putInt("upscaler", canonicalUpscaler(mode)).apply()
    }

    /** Nearest and linear scaling have no sharpness; the other upscalers do. */
    fun upscalerHasSharpness(mode: Int): Boolean = canonicalUpscaler(mode) !in setOf(0, 2)

    /** Upscaler sharpness, 0 (sharpest) to 20. Default 2. */
    fun upscaleSharpness(context: Context): Int =
        prefs(context).getInt("upscaleSharpness", 2).coerceIn(UPSCALE_SHARPNESS_RANGE)

    fun setUpscaleSharpness(context: Context, value: Int) {
        prefs(context).edit().putInt("upscaleSharpness", value.coerceIn(UPSCALE_SHARPNESS_RANGE)).apply()
    }

    /** HDR output for sessions of [mode]. Default off. */
    fun hdr(context: Context, mode: String): Boolean = prefs(context).getBoolean("hdr.$mode", false)

    fun setHdr(context: Context, mode: String, on: Boolean) {
        prefs(context).edit().putBoolean("hdr.$mode", on).apply()
    }

    /** Zero-copy presentation (the game's buffers go to the display without a copy). Default off. */
    fun zeroCopy(context: Context, mode: String): Boolean = prefs(context).getBoolean("zeroCopy.$mode", false)

    /**
     * The frame cap the host display imposes: its current rate when that is below its mode's rate
     * (as under a power-saving limit), else 0 for none.
     */
    fun hostFrameCap(refreshRate: Float, modeRate: Float): Int =
        if (refreshRate > 0f && refreshRate + 0.5f < modeRate) Math.round(refreshRate) else 0

    /** The lowest positive of the limits, or 0 when none limits. */
    fun compositorFpsLimit(mirrorLimit: Int, fpsLimit: Int, hostCap: Int = 0): Int =
        listOf(mirrorLimit, fpsLimit, hostCap).filter { it > 0 }.minOrNull() ?: 0

    /** The screen-effects profile of a game ("game:<id>") or a run program ("program:<path>"). */
    fun screenEffectsProfileId(mode: String, gameId: String?, program: String?): String? = when {
        !gameId.isNullOrBlank() -> "game:$gameId"
        mode == "run" && !program.isNullOrBlank() -> "program:$program"
        else -> null
    }

    /** The working folder chosen for the game with [profileKey]; null for the default. */
    fun gameWorkDir(context: Context, profileKey: String): String? =
        prefs(context).getString("gameWorkDir.$profileKey", null)?.takeIf { it.isNotBlank() }

    private const val MAX_RESOLUTION_SIDE = 8192
    private val UPSCALE_SHARPNESS_RANGE = 0..20

    // ---- Library display choices, stored by position ----
    const val LIB_COVER_INFO_KEY = "libraryCoverInfo"
    val LIB_COVER_INFO: List<String> = listOf("none", "title", "details")
    const val LIB_COVER_INFO_DEFAULT = 1
    val LIB_COVER_INFO_OPT_RES: List<Int> = listOf(
        R.string.lib_cover_info_none, R.string.lib_cover_info_title, R.string.lib_cover_info_details,
    )
    const val LIB_TILE_SIZE_KEY = "libraryTileSize"
    val LIB_TILE_SIZE: List<String> = listOf("small", "medium", "large")
    const val LIB_TILE_SIZE_DEFAULT = 1
    val LIB_TILE_SIZE_OPT_RES: List<Int> = listOf(R.string.lib_tile_small, R.string.lib_tile_medium, R.string.lib_tile_large)

    /** The stored position in [values] under [key]; [default] when unset or out of range. */
    fun enumPos(context: Context, key: String, values: List<String>, default: Int): Int =
        prefs(context).getInt(key, default).takeIf { it in values.indices } ?: default

    fun setEnumPos(context: Context, key: String, values: List<String>, pos: Int) {
        if (pos in values.indices) prefs(context).edit().putInt(key, pos).apply()
    }

    fun libraryShowFavorites(context: Context): Boolean = prefs(context).getBoolean("libraryShowFavorites", true)

    fun setLibraryShowFavorites(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("libraryShowFavorites", on).apply()

    /** The soundtrack's lowest volume while a game plays, as a position in [SOUNDTRACK_MIN_OPT_RES]. */
    val SOUNDTRACK_MIN_OPT_RES: List<Int> = listOf(
        R.string.soundtrack_min_off, R.string.soundtrack_min_low, R.string.soundtrack_min_medium, R.string.soundtrack_min_high,
    )

    fun soundtrackMinVolume(context: Context): Int =
        prefs(context).getInt("soundtrackMinVolume", 0).coerceIn(SOUNDTRACK_MIN_OPT_RES.indices)

    fun setSoundtrackMinVolume(context: Context, pos: Int) =
        prefs(context).edit().putInt("soundtrackMinVolume", pos.coerceIn(SOUNDTRACK_MIN_OPT_RES.indices)).apply()

    // ---- Theme ----
    fun theme(context: Context): String = prefs(context).getString("theme", "blue") ?: "blue"

    fun setTheme(context: Context, id: String) = prefs(context).edit().putString("theme", id).apply()

    fun gradientColors(context: Context): Pair<Int, Int> =
        prefs(context).getInt("gradientPrimary", 0xFF1A9FFF.toInt()) to
            prefs(context).getInt("gradientSecondary", 0xFF9B6BFF.toInt())

    fun setGradientColors(context: Context, primary: Int, secondary: Int) =
        prefs(context).edit().putInt("gradientPrimary", primary).putInt("gradientSecondary", secondary).apply()

    /** Speed of the colour cycle, 1..10. Default 3. */
    fun rgbSpeed(context: Context): Int = prefs(context).getInt("rgbSpeed", 3).coerceIn(1, 10)

    fun setRgbSpeed(context: Context, speed: Int) = prefs(context).edit().putInt("rgbSpeed", speed.coerceIn(1, 10)).apply()

    fun customRgbEnabled(context: Context): Boolean = prefs(context).getBoolean("customRgb", false)

    fun setCustomRgbEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("customRgb", on).apply()

    /** The highlight colour of the true-black theme. */
    fun trueBlackHighlight(context: Context): Int = prefs(context).getInt("trueBlackHighlight", 0xFF1A9FFF.toInt())

    fun setTrueBlackHighlight(context: Context, color: Int) =
        prefs(context).edit().putInt("trueBlackHighlight", color).apply()

    fun customThemeColors(context: Context): CustomThemeColors {
        val d = CustomThemeColors()
        val json = runCatching { JSONObject(prefs(context).getString("customThemeColors", null) ?: return d) }.getOrNull()
            ?: return d
        fun c(key: String, fallback: Int) = if (json.has(key)) json.optInt(key, fallback) else fallback
        return CustomThemeColors(
            c("background", d.background), c("surface", d.surface), c("surfaceVariant", d.surfaceVariant),
            c("line", d.line), c("line2", d.line2), c("onBackground", d.onBackground),
            c("onSurfaceVariant", d.onSurfaceVariant), c("primary", d.primary), c("onPrimary", d.onPrimary),
            c("signal", d.signal), c("good", d.good), c("error", d.error), c("warning", d.warning),
        )
    }

    fun setCustomThemeColors(context: Context, colors: CustomThemeColors) {
        val json = JSONObject()
            .put("background", colors.background).put("surface", colors.surface)
            .put("surfaceVariant", colors.surfaceVariant).put("line", colors.line).put("line2", colors.line2)
            .put("onBackground", colors.onBackground).put("onSurfaceVariant", colors.onSurfaceVariant)
            .put("primary", colors.primary).put("onPrimary", colors.onPrimary).put("signal", colors.signal)
            .put("good", colors.good).put("error", colors.error).put("warning", colors.warning)
        prefs(context).edit().putString("customThemeColors", json.toString()).apply()
    }

    // ---- Added games' Steam app ids ----

    /**
     * The Steam shortcut id of the added game in [folderPath]: the first id recorded for the
     * folder is kept, so renaming the game does not change it; [id] is recorded when none is.
     */
    fun addedGameAppId(context: Context, folderPath: String, id: Long): Long = synchronized(addedGameLock) {
        storedAddedGameAppId(context, folderPath)?.let { return it }
        prefs(context).edit().putLong("addedAppId:$folderPath", id).apply()
        id
    }

    fun storedAddedGameAppId(context: Context, folderPath: String): Long? =
        prefs(context).takeIf { it.contains("addedAppId:$folderPath") }?.getLong("addedAppId:$folderPath", 0L)

    /** Every recorded app id with its folder. */
    fun addedGameFolders(context: Context): Map<Long, String> =
        prefs(context).all.entries
            .filter { it.key.startsWith("addedAppId:") && it.value is Long }
            .associate { it.value as Long to it.key.removePrefix("addedAppId:") }

    /** Gives [child] the app id and per-folder settings [parent] had, unless it has its own. */
    fun inheritAddedGame(context: Context, child: String, parent: String) = synchronized(addedGameLock) {
        val p = prefs(context)
        val edit = p.edit()
        listOf("addedAppId:", "addedName:", "addedStartIn:", "addedLaunch:").forEach { prefix ->
            if (!p.contains(prefix + child) && p.contains(prefix + parent)) {
                when (val v = p.all[prefix + parent]) {
                    is Long -> edit.putLong(prefix + child, v)
                    is String -> edit.putString(prefix + child, v)
                }
            }
        }
        edit.apply()
    }

    /** The name of the Proton the Steam game [appId] runs with; null when none is installed. */
    fun protonLabel(context: Context, appId: String): String? {
        val protons = runCatching { ComponentsManager.protons(context) }.getOrDefault(emptyList())
        val id = ProtonDefault.gameSelectedId(context, appId, protons) ?: return null
        return protons.firstOrNull { it.id == id }?.name
    }
}
