package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.GameSaves

/**
 * Everything the front-end can *do*: the callbacks the host wires into the
 * screens.
 */
class FrontEndActions(
    val onPlay: () -> Unit,
    /** Start the SteamVR launch. */
    val onPlaySteamVr: () -> Unit = {},
    val onPlayDesktopUi: () -> Unit,
    val onSteamUrl: (String) -> Unit = {},
    val onSteamGame: (Library.SteamGame) -> Unit,
    /** Pin one Steam game as a standalone Android launcher shortcut. */
    val onGameShortcut: (Library.SteamGame) -> Unit = {},
    /** Write a per-game launcher file for one game. */
    val onExportGameFile: (Library.SteamGame) -> Unit = {},
    /** Re-write the launcher files for every previously-exported game. */
    val onSyncGameFiles: () -> Unit = {},
    /** Add a Windows game from the `.exe` path the user picked. */
    val onAddGameExe: (String) -> Unit = {},
    /** The set of user-added game ids (refresh the library after an add/remove). */
    val onAddedGamesChanged: (List<String>) -> Unit = {},
    /** Re-read one Steam game's art from disk so a freshly-fetched cover shows. */
    val onSteamGameArtChanged: (Int) -> Unit = {},
    /** Remove a user-added game entry. */
    val onAddedGameRemoved: (String, Long?, String) -> Unit = { _, _, _ -> },
    /** Remove an installed Steam game. */
    val onGameRemoved: (Library.SteamGame) -> Unit = {},
    /** Re-read the art of one or all user-added games. */
    val onAddedGamesArt: (Boolean) -> Unit = {},
    /** Save or clear the SteamGridDB API key used to fetch cover art. */
    val onSgdbKey: (String) -> Unit = {},
    /** Stop the game file sync. */
    val onStopGameFileSync: () -> Unit = {},
    /** Copy one game's link to the clipboard. */
    val onCopyGameLink: (Library.SteamGame) -> Unit = {},
    /** Install the Epic Games Launcher on the Linux desktop. */
    val onEpicLauncher: () -> Unit = {},
    /** Uninstall the Epic Games Launcher from the Linux desktop. */
    val onUninstallEpicLauncher: () -> Unit = {},
    val onDesktop: () -> Unit,
    val onEmulator: (Library.Emulator) -> Unit,
    /** Start a Flatpak app on the Desktop. */
    val onFlatpakApp: (String, String) -> Unit = { _, _ -> },
    /** Launch a user-imported app. */
    val onUserApp: (UserApps.App) -> Unit = {},
    /** Open Battle.net. */
    val onBattleNet: () -> Unit = {},
    val onRom: (Library.Rom) -> Unit,
    val onResume: () -> Unit,
    val onSteamSettings: () -> Unit,
    val onDesktopSettings: () -> Unit,
    /**
     * The "switch profile" sheet body for the Steam-gaming and Desktop-mode tiles,
     * supplied by the host with a [SheetExtras] section.
     */
    val modeSheet: @Composable (title: String, desc: String, extras: SheetExtras) -> Unit = { _, _, _ -> },
    /** Remove Desktop mode. */
    val onRemoveDesktop: () -> Unit = {},
    val onInstallPackage: (String) -> Unit,
    val onRemovePackage: (String) -> Unit,
    val onRuntime: () -> Unit,
    val onFrameGenPick: (FrameGen.Mode) -> Unit,
    val onImportLossless: () -> Unit,
    val onProtons: () -> Unit,
    val onComponents: (Boolean) -> Unit,
    val onGameComponents: (Library.SteamGame) -> Unit = { onComponents(true) },
    /** Open Components on the requested tab. */
    val onComponentsTab: (String) -> Unit = {},
    /** Import an external save through the Android file picker. */
    val onSaveImport: (Library.SteamGame) -> Unit = {},
    /** Export current Steam save files through the Android save picker. */
    val onSaveExport: (Library.SteamGame, GameSaves.Layout) -> Unit = { _, _ -> },
    val onPerformance: () -> Unit,
    val onRoms: () -> Unit,
    val onFiles: () -> Unit,
    /** Browse one of the Files roots in-app. */
    val onBrowseFiles: (java.io.File) -> Unit = {},
    val onLogs: () -> Unit,
    /** Share the currently open game's logs. */
    val onGameDebugLogs: () -> Unit = {},
    /** Collect and show a VAC diagnostics report. */
    val onVacDiagnostics: () -> Unit = {},
    val onAgentCommands: () -> Unit = {},
    /** Clear the cached user apps. */
    val onClearCachedApps: (Boolean) -> Unit = {},
    val onMemoryHud: (String) -> Unit = {},
    /** Persist the user-chosen background app limit. */
    val onBackgroundAppLimit: (Int) -> Unit = {},
    /** Share the session logs. */
    val onShareLogs: () -> Unit = {},
    val onClearLogs: () -> Unit = {},
    /** Reset all settings. */
    val onResetSettings: () -> Unit = {},
    val onOffline: () -> Unit,
    /** Go back from a secondary page. */
    val onPageBack: () -> Unit = {},
    /** Apply a theme by id. */
    val onTheme: (String) -> Unit = {},
    /** Apply a UI language by id. */
    val onLanguage: (String) -> Unit = {},
    /** Apply an app-scale percent. */
    val onAppScale: (Int) -> Unit = {},
    /** Apply a launcher icon choice by id. */
    val onLauncherIcon: (String) -> Unit = {},
    /** Apply an orientation. */
    val onOrientation: (Int) -> Unit = {},
    /** Apply the launcher orientation. */
    val onLauncherOrientation: (Int) -> Unit = {},
    /** Apply the launcher fullscreen mode. */
    val onLauncherFullscreen: (Boolean) -> Unit = {},
    /** Apply and persist the Animations toggle. */
    val onAnimationsEnabled: (Boolean) -> Unit = {},
    /** Apply a dual-screen presentation mode by id. */
    val onDualScreenMode: (String) -> Unit = {},
    /** Apply the dual-screen Launcher toggle. */
    val onDualScreenLauncher: (Boolean) -> Unit = {},
    /** Apply the dual-screen controls toggle. */
    val onDualScreenControls: (Boolean) -> Unit = {},
    /** Apply a download source by id. */
    val onDownloadSource: (String) -> Unit = {},
    /** Apply a download mirror by id. */
    val onDownloadMirror: (String) -> Unit = {},
    /** Apply a download prefix. */
    val onDownloadPrefix: (String) -> Unit = {},
    val onDownloadProxy: (String) -> Unit = {},
    /** Show or hide the Game Stores. */
    val onGameStoresEnabled: (Boolean) -> Unit = {},
    val onGameStoresSpeedTier: (String) -> Unit = {},
    val onNavigated: () -> Unit = {},
    /** Show or hide mature store content. */
    val onStoresShowMature: (Boolean) -> Unit = {},
    /** Apply and persist a store sort mode. */
    val onStoresSort: (String) -> Unit = {},
    /** Apply a store view mode. */
    val onStoresView: (String) -> Unit = {},
    /** Re-read the library after a change. */
    val onLibraryChanged: () -> Unit = {},
    /** Open the Home app. */
    val onHomeApp: () -> Unit = {},
    /** Apply the Home screen toggle. */
    val onHomeScreen: (Boolean) -> Unit = {},
    /** Enable or disable a Steam integration feature. */
    val onSteamIntegration: (SteamIntegration.Feature?) -> Unit = {},
    /** Dismiss the Steam integration warning sheet. */
    val onDismissIntegration: () -> Unit = {},
    /** A single Steam integration feature was picked. */
    val onIntegration: (SteamIntegration.Feature) -> Unit = {},
    /** Shared destination for Steam integrations that need app info. */
    val onIntegrationAppInfo: () -> Unit = {},
    /** Shared destination for Steam integrations that need location. */
    val onIntegrationLocation: () -> Unit = {},
    /** Open an Android app. */
    val onAndroidApp: (HomeApp.LaunchableApp, Int?) -> Unit = { _, _ -> },
    /** Persist whether the back actions are inverted. */
    val onBackActionsInverted: (Boolean) -> Unit = {},
    /** Re-check the phantom process status. */
    val onRefreshPhantomStatus: () -> Unit = {},
    /** Open Android Developer options. */
    val onOpenDeveloperOptions: (slot: Int?) -> Unit = {},
    /** Pair with Android Wireless debugging; the result arrives as text. */
    val onWirelessAdbPair: (
        endpoint: String,
        port: Int,
        code: String,
        callback: (String) -> Unit,
    ) -> Unit,
    /** Discover the wireless ADB connect port; null when none is found. */
    val onFindWirelessAdbPort: (
        endpoint: String,
        callback: (Int?) -> Unit,
    ) -> Unit = { _, callback -> callback(null) },
    /** Connect over wireless ADB and apply the process-limit setting. */
    val onWirelessAdbApply: (
        endpoint: String,
        port: Int,
        gameplayProfile: Boolean,
        callback: (String) -> Unit,
    ) -> Unit,
    /** Change the process limit through the wireless ADB connection. */
    val onSetPhantomProcessLimit: (
        gameplayProfile: Boolean,
        callback: (String) -> Unit,
    ) -> Unit,
    /** Copy the ADB command for the process limit. */
    val onCopyPhantomCommand: (gameplayProfile: Boolean) -> Unit = {},
    /** Dismiss the Phantom gate. */
    val onDismissPhantomGate: () -> Unit = {},
    /** Open Android's Wireless-debugging pairing screen. */
    val onStartWirelessAdbPairing: () -> Unit = {},
    /** Start a step of the pairing guide; false when it was not started. */
    val onStartPairingGuide: (Int?, Boolean) -> Boolean = { _, _ -> false },
    /** Show the Phantom gate. */
    val onShowPhantomGate: () -> Unit = {},
    /** Open Android's notification settings. */
    val onOpenNotificationSettings: () -> Unit = {},
    /** A soundtrack folder was added to the library. */
    val onSoundtrackAdded: (java.io.File) -> Unit = {},
    /** The launcher app icons changed. */
    val onAppIconsChanged: () -> Unit = {},
    /** Apply the home page shown at start, by rail key. */
    val onHomePage: (String) -> Unit = {},
    /** Apply the launcher and in-game fullscreen modes. */
    val onLauncherFullscreenMode: (FullscreenMode) -> Unit = {},
    val onSessionFullscreenMode: (FullscreenMode) -> Unit = {},
    /** Apply the dual-screen session mode by id. */
    val onDualScreenSessions: (String) -> Unit = {},
    /** Controller vibration on launcher UI feedback. */
    val onControllerHaptics: (Boolean) -> Unit = {},
    /** Also open the keyboard for Android text fields. */
    val onAndroidTextFieldKeyboard: (Boolean) -> Unit = {},
    /** Apply the Turnip UBWC experiment mode. */
    val onTpUbwcMode: (String) -> Unit = {},
    /** Restart the app. */
    val onRestartApp: () -> Unit = {},
    /** Frost backdrop, its wallpaper and card effects, and how much shows through them. */
    val onLauncherFrost: (Boolean) -> Unit = {},
    val onFrostWallpaper: (Boolean) -> Unit = {},
    val onFrostCards: (Boolean) -> Unit = {},
    val onFrostTransparency: (Int) -> Unit = {},
    val onFrostCardTransparency: (Int) -> Unit = {},
    /** Warn when the library drive is low on space. */
    val onLowStorageWarning: (Boolean) -> Unit = {},
    /** Play launcher music in-game too. */
    val onSoundtracksIngame: (Boolean) -> Unit = {},
    /** Toggle the Offline / Auto-connect setting. */
    val onOfflineAuto: () -> Unit = {},
    /** Toggle the build version chip. */
    val onBuildWatermark: () -> Unit = {},
    /** Toggle the heavy runtime diagnostics, the graphics logs and the GPU drawing of Steam. */
    val onEnhancedDiagnostics: () -> Unit = {},
    val onGraphicsLogs: () -> Unit = {},
    val onSteamGpuDrawing: () -> Unit = {},
    /** Graphics bridge switches. */
    val onVenus: (Boolean) -> Unit = {},
    val onVkBridge: (Boolean) -> Unit = {},
    val onVkBridgeSafe: (Boolean) -> Unit = {},
    val onBridgeProtonDxvk: (Boolean) -> Unit = {},
    /** The embedded Performance section of the settings, around its [memory] rows; supplied by the host. */
    val performancePage: @Composable (memory: @Composable () -> Unit) -> Unit = { _ -> },
    /** Controller callbacks for the Controller page. */
    val controller: com.taldevik.launcher.ui.ControllerActions? = null,
    /** The Updates page's callbacks. */
    val updates: UpdatesActions = UpdatesActions(),
)

/** The callbacks of the controller settings rows ([FrontEndActions.controller]). */
class ControllerActions
