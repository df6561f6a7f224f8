/*
 * Holds a fixed catalogue of searchable settings and answers search queries against it. Each entry
 * records where it lives (a settings section, a tab route, a drawer or sheet group, or the Steam
 * quick-access menu), its title resource and extra keywords. Three private builders fill the
 * constructor for the common places. The `entries` list is built when the object is first used,
 * before `search` reads it. `search` applies three checks to every entry and keeps list order: a
 * developer entry is dropped unless `DeveloperTools.on`, a frost entry is dropped unless the
 * caller passes `frost = true`, and the entry must pass `matches(context, query)`.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.R

/** The Settings search corpus: where each entry renders, its search keywords, and
 *  developer-mode / frosted-surface gating. */
internal object SettingsIndex {
    /**
     * Results come back in this list's order, because `search` only filters it. Some titles appear
     * more than once in different places, so one query can return several rows with the same
     * title. For example, `perf_gpuclock` appears under PERFORMANCE and again in the `drawer_hud`
     * drawer group, and `mode_suspend` appears as a drawer entry and as a sheet entry. Only TAB
     * entries set `tabRoute`; the routes used are "storage", "sync", "decky", "boot-movies",
     * "downloads" and "more". The `setup_group_tabs` entry routes to "more" even though it sits
     * among LAUNCHER rows. Entries with `developer = true`, such as `setup_enhanced_diagnostics`,
     * are filtered out before their keywords are looked at.
     */
    val entries: List<SettingsEntry> = listOf(
        // Overview
        settingsEntry(SettingsSection.OVERVIEW, R.string.setup_runtime, "ubuntu", "linux", "repair", "update"),
        settingsEntry(SettingsSection.OVERVIEW, R.string.setup_limit, "phantom", "process", "killed", "background"),
        settingsEntry(SettingsSection.OVERVIEW, R.string.setup_account, "steam", "login", "sign in"),
        // Performance
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_override, "steam client cores", "cpu"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_game_cores, "cpu", "pin", "cores", "affinity"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_pace_cores, "cpu"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_glthread, "opengl", "gl"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_zink),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_noglerror),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_gsrealtime, "gamescope"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_gpuclock, "gpu", "clock", "max"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.setup_clear_cached, "memory", "ram", "crash", "sleep", "killed"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.setup_bg_limit, "memory", "ram", "background apps"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.setup_memory_hud, "memory", "ram", "overlay"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_sysmem),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_xalia),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_esync, "esync", "sync", "wine"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_fsync, "fsync", "sync", "wine"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_fastsync, "ntsync", "sync", "wine"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_cursor_composite, "mouse", "cursor"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_hostname, "name"),
        settingsEntry(SettingsSection.PERFORMANCE, R.string.perf_desktop_as_user, "root", "user", "sudo", "fakeroot"),
        // Controller
        settingsEntry(SettingsSection.CONTROLLER, R.string.setup_tab_controller, "gamepad", "buttons", "mapping", "profile", "remap"),
        // Storage tab
        SettingsEntry(SettingsPlace.TAB, R.string.rail_storage,
            keywords = listOf("sd card", "space", "uninstall", "disk"), tabRoute = "storage"),
        SettingsEntry(SettingsPlace.TAB, R.string.storage_shared_mount,
            keywords = listOf("sdcard", "mount", "privacy", "files"), tabRoute = "storage"),
        // Sync, Decky and boot-movie tabs
        SettingsEntry(SettingsPlace.TAB, R.string.rail_sync,
            keywords = listOf("syncthing", "saves"), tabRoute = "sync"),
        SettingsEntry(SettingsPlace.TAB, R.string.rail_decky,
            keywords = listOf("plugins", "plugin store", "homebrew", "loader"), tabRoute = "decky"),
        SettingsEntry(SettingsPlace.TAB, R.string.rail_boot_movies,
            keywords = listOf("startup movie", "boot video", "animation", "steamdeckrepo"), tabRoute = "boot-movies"),
        // Glasses
        settingsEntry(SettingsSection.GLASSES, R.string.setup_tab_glasses, "xreal", "viture", "vr", "ar"),
        // Launcher
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_theme, "color", "dark"),
        SettingsEntry(SettingsPlace.SETTINGS, R.string.setup_frosted_background, null, SettingsSection.LAUNCHER,
            keywords = listOf("blur", "wallpaper", "background", "cards", "transparent", "transparency", "opacity", "glass"), frost = true),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_app_scale, "size", "zoom"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_launcher_icon),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_animations),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_rail_labels, "sidebar"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_language, "translate"),
        // Download tab entries
        SettingsEntry(SettingsPlace.TAB, R.string.setup_stores_speed,
            keywords = listOf("download", "speed", "bandwidth", "slow"), tabRoute = "downloads"),
        SettingsEntry(SettingsPlace.TAB, R.string.stores_parallel,
            keywords = listOf("download", "parallel", "queue", "at once"), tabRoute = "downloads"),
        // Tab visibility and order
        SettingsEntry(SettingsPlace.TAB, R.string.setup_group_tabs,
            keywords = listOf("tabs", "hide", "reorder", "agent", "stores", "edit tabs"), tabRoute = "more"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_home, "home screen", "launcher"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_launcher_orientation, "rotate", "portrait"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_session_orientation, "rotate", "portrait"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_launcher_fullscreen, "status bar", "navigation bar", "portrait"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_session_fullscreen, "status bar", "navigation bar", "portrait"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_page_swipe, "gesture"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_controller_haptics, "vibration", "rumble"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_dual_screen_launcher, "thor", "second screen", "bottom screen"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_low_storage_warning),
        settingsEntry(SettingsSection.LAUNCHER, R.string.mode_sgdb_key, "artwork", "steamgriddb"),
        // Download mirror and proxy
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_download_source, "mirror", "china"),
        settingsEntry(SettingsSection.LAUNCHER, R.string.setup_download_proxy),
        // Developer
        settingsEntry(SettingsSection.DEVELOPER, R.string.setup_latest_logs, "logs", "log", "bug", "report", "crash", "zip"),
        settingsEntry(SettingsSection.DEVELOPER, R.string.setup_logs, "logs"),
        settingsEntry(SettingsSection.DEVELOPER, R.string.setup_game_debug_logs, "logs", "wine", "proton"),
        // Enhanced diagnostics (developer only)
        SettingsEntry(SettingsPlace.SETTINGS, R.string.setup_enhanced_diagnostics, null,
            SettingsSection.DEVELOPER, keywords = listOf("logs"), developer = true),
        settingsEntry(SettingsSection.DEVELOPER, R.string.setup_reset_settings, "default"),
        settingsEntry(SettingsSection.DEVELOPER, R.string.dev_tools_show, "agent", "ai", "claude", "codex"),
        // Agent commands (developer only)
        SettingsEntry(SettingsPlace.SETTINGS, R.string.setup_agent_commands, null,
            SettingsSection.DEVELOPER, keywords = listOf("debugging tools", "cli"),
            developer = true),
        // Graphics logs (developer only)
        SettingsEntry(SettingsPlace.SETTINGS, R.string.setup_graphics_logs, null,
            SettingsSection.DEVELOPER, keywords = listOf("logs", "gpu"),
            developer = true),
        // Quick-access drawer
        drawerEntry(R.string.drawer_page_display, R.string.drawer_frame_limit, "fps", "cap", "limit", "non-steam", "desktop"),
        drawerEntry(R.string.drawer_page_display, R.string.frame_gen_title, "lsfg", "lossless", "fps"),
        drawerEntry(R.string.drawer_page_display, R.string.display_filter, "upscale", "fsr", "sharpness"),
        drawerEntry(R.string.drawer_hud, R.string.drawer_hud, "fps", "counter", "overlay", "performance"),
        drawerEntry(R.string.drawer_hud, R.string.perf_gpuclock, "gpu", "clock", "max"),
        drawerEntry(R.string.drawer_page_controller, R.string.input_touchscreen, "touch", "mouse", "direct", "touchpad", "click"),
        drawerEntry(R.string.drawer_page_controller, R.string.mode_osc, "on-screen", "controls", "touch controls", "buttons"),
        drawerEntry(R.string.drawer_page_controller, R.string.osc_steam_layout, "touch layout", "edit layout", "on-screen"),
        drawerEntry(R.string.drawer_page_controller, R.string.drawer_pc_keyboard, "keyboard", "typing"),
        drawerEntry(R.string.mode_session, R.string.report_problem, "logs", "log", "bug", "crash", "share", "zip"),
        drawerEntry(R.string.mode_session, R.string.mode_suspend, "sleep", "background", "native", "resume"),
        // Steam quick-access menu
        SettingsEntry(SettingsPlace.STEAM_QAM, R.string.drawer_frame_limit, R.string.perf_title,
            keywords = listOf("fps", "cap", "limit", "steam games")),
        SettingsEntry(SettingsPlace.STEAM_QAM, R.string.perf_title,
            keywords = listOf("performance overlay", "fps", "counter", "tdp")),
        // Sheets
        sheetEntry(R.string.drawer_page_display, R.string.display_session, "resolution", "scaling", "hdr", "refresh", "zero-copy"),
        sheetEntry(R.string.drawer_page_display, R.string.sheet_graphics_drivers, "turnip", "driver", "gpu", "adreno", "mali"),
        sheetEntry(R.string.mode_tab_steam, R.string.setup_offline, "offline", "steam"),
        sheetEntry(R.string.mode_audio, R.string.mode_mic, "microphone", "voice"),
        sheetEntry(R.string.mode_session, R.string.mode_suspend, "sleep", "background"),
        // Second Steam library
        sheetEntry(R.string.stores_tab_library, R.string.stores_tab_library,
            "second library", "sd card", "steam library"),
    )

    /**
     * Builds an entry shown on the settings screen under `section`, with no group resource, by
     * passing the arguments by position. When no keywords are passed, the vararg gives an empty
     * list. For example, `settingsEntry(PERFORMANCE, R.string.perf_zink)` yields an entry with no
     * keywords. The `developer` and `frost` flags keep their constructor defaults here. An entry
     * that needs either flag, or a tab route, is therefore written with the full `SettingsEntry`
     * constructor, as the developer-only and frosted-background rows are.
     */
    private fun settingsEntry(
        section: SettingsSection, titleRes: Int, vararg keywords: String,
    ): SettingsEntry =
        SettingsEntry(SettingsPlace.SETTINGS, titleRes, null, section, keywords.toList())

    /**
     * Builds a DRAWER entry. The drawer page or group resource goes in the slot after the title,
     * and the section is left at its default. The group may equal the title:
     * `drawerEntry(R.string.drawer_hud, R.string.drawer_hud, ...)` is the HUD page itself.
     * Keywords are passed by name, so the positional section slot is skipped. The STEAM_QAM
     * entries fill the same third slot directly, for example with `perf_title`.
     */
    private fun drawerEntry(
        groupRes: Int, titleRes: Int, vararg keywords: String,
    ): SettingsEntry =
        SettingsEntry(SettingsPlace.DRAWER, titleRes, groupRes, keywords = keywords.toList())

    /**
     * Mirrors `drawerEntry`, but tags the entry as SHEET, so only the place differs. The same
     * title can therefore have both a drawer entry and a sheet entry. `mode_suspend` under
     * `mode_session` is such a pair, and one search can return both of them.
     */
    private fun sheetEntry(
        groupRes: Int, titleRes: Int, vararg keywords: String,
    ): SettingsEntry =
        SettingsEntry(SettingsPlace.SHEET, titleRes, groupRes, keywords = keywords.toList())

    /** Entries matching [query]. Developer-only entries need developer tools turned on;
     *  frosted-background entries are only listed when [frost] is set. */
    fun search(context: Context, query: String, frost: Boolean = false): List<SettingsEntry> =
        entries.filter {
            (!it.developer || DeveloperTools.on) && (!it.frost || frost) && it.matches(context, query)
        }
}
