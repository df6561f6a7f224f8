package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.input.DualScreen

/**
 * Small launcher preferences, stored in the launcher's own `SharedPreferences`.
 */
object SessionPrefs {
    /**
     * Must stay non-empty: storesSort and setStoresSort fall back to its first entry, and first()
     * throws on an empty list.
     */
    private val STORES_SORTS: List<String>
    private val STORES_VIEWS: List<String>

    /**
     * Values not in DualScreen.modes read as absent, so a stale or unknown stored mode falls
     * through to the caller's fallback instead of reaching the session.
     */
    private fun savedDualScreenMode(context: Context, key: String): String? =
        prefs(context).getString(key, null)?.takeIf(DualScreen.modes::contains)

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
        return savedDualScreenMode(context, "dualScreenSessionMode") ?: legacyDualScreenMode(context)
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
}
