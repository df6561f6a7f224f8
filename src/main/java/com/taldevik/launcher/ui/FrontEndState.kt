package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.core.PhantomProcessStatus
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.SessionPrefs

/**
 * One immutable snapshot of everything the front-end pages render. Fields a
 * caller does not pass default to neutral values.
 */
class FrontEndState(
    val installed: String?,
    val ready: Boolean,
    val available: String?,
    val busy: Boolean,
    val stage: String,
    val percent: Int,
    val desktopInstalled: Boolean,
    /** Whether a desktop payload is on disk (defaults to [desktopInstalled]). */
    val desktopPresent: Boolean = desktopInstalled,
    val offlineAccount: String?,
    val offline: Boolean,
    /** Offline / Auto-connect toggle. Default ON. */
    val offlineAuto: Boolean = true,
    val frameGenLabel: String,
    val romsDir: String?,
    val logsEnabled: Boolean,
    /** Heavy runtime diagnostics armed right now. */
    val enhancedDiagnosticsArmed: Boolean = false,
    /** Verbose per-launch logs. Off by default. */
    val gameDebugLogsEnabled: Boolean = false,
    val gameDebugLogsNeedsRestart: Boolean = false,
    /** VAC-alert diagnostics toggle. Default OFF. */
    val vacDiagnostics: Boolean = false,
    /** Debug-menu opt-in for remote agent commands. OFF by default. */
    val agentCommands: Boolean = false,
    /** Graphics-pipeline diagnostics sub-toggle. */
    val graphicsLogs: Boolean = false,
    /** Show the build version chip. Default ON. */
    val buildWatermark: Boolean = true,
    /** Debug-menu toggle (default off): draw the Steam client surface via the GPU path. */
    val steamGpuDrawing: Boolean = false,
    /** The bridge was auto-suppressed earlier. */
    val bridgeFellBack: Boolean = false,
    /** The bridge session was auto-stopped because memory availability was critical. */
    val bridgeFellBackMemory: Boolean = false,
    /** Whether there are cached app copies to clear. */
    val clearCachedApps: Boolean = false,
    /** Is USB debugging already paired? */
    val adbPaired: Boolean = false,
    /** Background-process limit to apply; -1 = standard limit. */
    val backgroundAppLimit: Int = -1,
    /** Memory readout mode of the launcher status chip; default `off`. */
    val memoryHud: String = "off",
    /** Turnip UBWC experiment mode, or null. */
    val tpUbwcMode: String? = null,
    /** The selected UBWC mode needs a restart to take effect. */
    val tpUbwcRestartRequired: Boolean = false,
    /** True when an app restart is meaningful. */
    val canRestartApp: Boolean = false,
    val steamGames: List<Library.SteamGame>,
    /** Whether the scanned Steam games are x64 builds. */
    val steamGamesX64: Boolean = false,
    val emulators: List<Library.Emulator>,
    val running: String?,
    val frameGen: FrameGen.Mode = FrameGen.Mode.OFF,
    val lossless: Lossless.State = Lossless.State.NONE,
    /** A desktop-shortcut request is waiting for a game tap. */
    val shortcutPicker: Boolean = false,
    /** Library keys of games currently being prepared. */
    val preparingGames: Set<String> = emptySet(),
    /** The game-shortcut library scan is still running. */
    val shortcutLibraryScanning: Boolean = false,
    /** Detected game sync folder, or null when none was found. */
    val gameSyncFolder: String? = null,
    /** Active page key, or null. */
    val pageKey: String? = null,
    /** Active appearance preset. */
    val theme: String = "graphite",
    /** Active launcher locale; empty = the system default. */
    val language: String = "",
    /** Launcher UI size percent (100 = default). */
    val appScale: Int = 100,
    /** The launcher is the system default home. */
    val isHomeApp: Boolean = false,
    /** Whether the home screen is currently the launcher. */
    val homeScreenEnabled: Boolean = false,
    /** Label of the third-party home currently set as default, or null. */
    val defaultHomeLabel: String? = null,
    /** Steam client + network readiness; neutral until the first update. */
    val integration: SteamIntegration.State = SteamIntegration.State(),
    /** Steam Integration row the settings page should focus after navigating in. */
    val integrationFocus: SteamIntegrationFocusRequest? = null,
    /** Android apps for the "Run an app" drawer. */
    val androidApps: List<HomeApp.LaunchableApp> = emptyList(),
    /** Displays available to the second-screen launcher. */
    val secondScreenDisplays: List<SecondScreenDisplay> = emptyList(),
    val ownScreen: SecondScreenDisplay? = null,
    /** True on a device with a second display: the front end publishes its panel for that display. */
    val dualScreen: Boolean = false,
    /** True on devices where the dual-screen panel is shown. */
    val dualScreenDevice: Boolean = false,
    /** Preferred dual-screen route; default `auto`. */
    val dualScreenMode: String = "auto",
    /** Whether the launcher also opens on the second screen (the dual-screen Launcher toggle). */
    val dualScreenLauncher: Boolean = false,
    /** Dual-screen session mode; default `auto`. */
    val dualScreenSessions: String = "auto",
    /** Steam Input controls on the second screen (default ON). */
    val dualScreenControls: Boolean = true,
    /** App-local "keyboard also opens for text fields" toggle, default OFF. */
    val androidTextFieldKeyboard: Boolean = false,
    val packages: List<PackageRow>? = null,
    /** True until the package catalog is loaded. */
    val packageCatalogLoading: Boolean = false,
    /** Package currently being installed/updated/removed, or null when idle. */
    val packageBusyId: String? = null,
    /** Current stage line of [packageBusyId]'s operation, or null when idle. */
    val packageStage: String? = null,
    /** [packageStage]'s completion % (0–100), or -1 for an indeterminate spinner. */
    val packagePercent: Int = -1,
    /** A game session is live. */
    val sessionRunning: Boolean = false,
    /** Battle.net is installed in the Wine prefix. */
    val battleNetInstalled: Boolean = false,
    /** The launcher is mid-removal. */
    val removalPending: Boolean = false,
    val runtimeActionsBlocked: Boolean = false,
    val backActionsInverted: Boolean = false,
    val buildLabel: String = "local",
    val oscMode: String = "auto",
    /** Controller-compatibility settings snapshot; null before the first render. */
    val controller: ControllerPrefs.Settings? = null,
    /** Phantom-process status that drives the phantom-process warning. */
    val phantomProcessStatus: PhantomProcessStatus = PhantomProcessStatus.NOT_APPLICABLE,
    val adreno: Boolean = true,
    val vkBridge: Boolean = false,
    val venus: Boolean = false,
    /** Venus host Vulkan capability reason, or null. */
    val venusHostVulkan: String? = null,
    /** Vulkan bridge safety verdict. */
    val vkBridgeSafe: Boolean = true,
    val bridgeProtonDxvk: Boolean = false,
    val showPhantomGate: Boolean = false,
    /** In-game screen orientation. */
    val orientation: Int = 6,
    /** Launcher home-screen rotation; independent of [orientation]. */
    val launcherOrientation: Int = 2,
    val homePage: String = "steam",
    val launcherFullscreenMode: FullscreenMode = FullscreenMode.ALWAYS,
    val sessionFullscreenMode: FullscreenMode = FullscreenMode.ALWAYS,
    /** Whether the frost desktop backdrop is active. */
    val launcherFrost: Boolean = false,
    /** Frost effects on the wallpaper (default ON). */
    val frostWallpaper: Boolean = true,
    /** Frost blur behind the overlay cards (default ON). Independent of [frostWallpaper]. */
    val frostCards: Boolean = true,
    /** How much of the live wallpaper shows through the frost, percent. */
    val frostTransparency: Int = 80,
    /** How much of the live wallpaper shows through the blurred cards, percent. */
    val frostCardTransparency: Int = 50,
    /** Build carries the frost-desktop mode. */
    val frostSupported: Boolean = false,
    /** Controller vibration on launcher UI feedback. */
    val controllerHaptics: Boolean = true,
    /** Download source, mirror, prefix and proxy settings. */
    val downloadSource: String = "auto",
    val downloadMirror: String = "",
    val downloadPrefix: String = "",
    val downloadProxy: String = "",
    /** Launcher animations (default ON). */
    val animationsEnabled: Boolean = true,
    /** Warn when the library drive is low on space (default ON). */
    val lowStorageWarning: Boolean = true,
    /** Selected launcher app icon id. */
    val launcherIcon: String = "dark",
    /** Launcher soundtracks (default ON). */
    val soundtracksEnabled: Boolean = true,
    /** Play launcher music in-game too (default OFF). */
    val soundtracksIngame: Boolean = false,
    /** Steam games with launcher soundtracks — the picker list. */
    val soundtracks: List<Library.SteamGame> = emptyList(),
    val soundtracksLoaded: Boolean = true,
    /** Whether the game stores (and their rail entry) are on. */
    val gameStoresEnabled: Boolean = true,
    /** Game-store download speed tier; default `fast`. */
    val gameStoresSpeedTier: String = "fast",
    /** Pending navigation request, or null. */
    val navigate: String? = null,
    /** Auto-matched covers for added games. */
    val addedGamesArt: Boolean = true,
    /** Whether a user SGDB API key is present. */
    val sgdbUserKey: Boolean = false,
    val storesShowMature: Boolean = false,
    val storesSort: String = SessionPrefs.STORES_SORTS.first(),
    val storesView: String = "capsules",
    /** Count of store downloads still in flight. */
    val storeDownloadsActive: Int = 0,
    val updates: UpdatesState = UpdatesState(),
) {
    /** Whether the launcher runs fullscreen at all (the on/off form of [launcherFullscreenMode]). */
    val launcherFullscreen: Boolean get() = launcherFullscreenMode != FullscreenMode.OFF
}

/** One package of the package catalog ([FrontEndState.packages]), by its id, and its kind ("appimage"…). */
class PackageRow(val id: String, val kind: String = "")
