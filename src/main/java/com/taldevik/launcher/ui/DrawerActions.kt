package com.taldevik.launcher.ui

import androidx.compose.ui.geometry.Rect
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.gpu.ScreenEffects
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.AirTriggerLed
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.RapidFireRate
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.SelectedGameProfile
import com.taldevik.launcher.session.SessionPrefs

/**
 * Settings-drawer state + callbacks, bundled into one holder. Plain data.
 *
 * SessionActivity builds it with positional arguments, so the order of the constructor is the
 * order of that call.
 */
internal class DrawerActions(
    val steam: Boolean, val direct: Boolean = false, val steamOffline: Boolean = false,
    val title: String? = null,
    val isHomeApp: Boolean, val androidApps: List<HomeApp.LaunchableApp>,
    val hudOn: Boolean, val hudConfig: Map<String, String> = emptyMap(),
    val gpuClockPin: Boolean = false,
    val frameGen: FrameGen.Mode,
    /** The game a frame-gen choice is stored for, and its name; null outside a game. */
    val frameGenGame: String? = null, val frameGenGameName: String? = null,
    val frameGenHasGameOverride: Boolean = false,
    val lossless: Lossless.State, val oscMode: String,
    val suspendPolicy: String, val steamDownloadsInBackground: Boolean = false,
    val micAvailable: Boolean = false, val micEnabled: Boolean = false,
    val onMicEnabled: (Boolean) -> Unit = {},
    val backHold: Boolean = false, val onBackHold: (Boolean) -> Unit = {},
    val dockedMenuController: Boolean = false, val onDockedMenuController: (Boolean) -> Unit = {},
    val backActionsInverted: Boolean,
    val backDoubleTapMs: Int = 500, val onBackDoubleTapMs: (Int) -> Unit = {},
    val padType: String? = null, val onPadType: (String) -> Unit = {},
    /** The current pointer modes as labels, for per-mode button rows. */
    val touchMode: String, val touchAuto: String,
    val pen: SessionPrefs.Pen? = null, val onPen: (String, String) -> Unit = { _, _ -> },
    val fexPreset: String,
    val upscaler: Int = 0, val upscaleSharpness: Int = 75,
    val integerScaling: Boolean = false, val onIntegerScaling: (Boolean) -> Unit = {},
    val picturePosition: String = "", val onPicturePosition: (String) -> Unit = {},
    val running: Boolean = true,
    val gameZoom: Float = 1f, val onGameZoom: (Float) -> Unit = {},
    val effects: ScreenEffects = ScreenEffects.OFF,
    /** The profile the screen effects are edited for, and the (id, label) choices. */
    val screenEffectsTarget: String = "", val screenEffectsTargets: List<Pair<String, String>> = emptyList(),
    /** The target has its own effects or upscaler, which can be deleted. */
    val screenEffectsCanDelete: Boolean = false,
    val cardboard: Cardboard = Cardboard.OFF, val cardboardSensor: Boolean = false,
    val steamVr: com.taldevik.launcher.gpu.SteamVr.Status? = null,
    val glassesPresent: Boolean = false, val glassesOutput: Boolean = false,
    val immersiveSteamVr: Boolean = false,
    val textureAnisotropy: Int? = 0, val textureLodBias: String? = "0",
    val secondScreenMode: SecondScreenMode,
    val canAcceptTarget: Boolean = false,
    val runningSecondScreenMode: String? = null,
    val onOpenSecondScreenWindow: () -> Unit = {},
    val bottomOutputActive: Boolean = false, val bottomSwapAvailable: Boolean = false,
    val builtInSecondScreen: Boolean = true,
    val onGameOnBottom: (Boolean) -> Unit = {},
    val dashboardAvailable: Boolean = false, val desktopAvailable: Boolean = false,
    val secondScreenDisplays: List<SecondScreenDisplay>,
    val selectedSecondScreenDisplay: Int,
    val onHud: (Boolean) -> Unit, val onHudOnlyDuringGame: (Boolean) -> Unit = {},
    val onHudSetting: (String, String) -> Unit = { _, _ -> },
    val onGpuClockPin: (Boolean) -> Unit = {},
    val onHudOrder: (Map<String, Boolean>, List<String>) -> Unit = { _, _ -> },
    val onHudOrderReset: () -> Unit = {},
    val onHudReset: () -> Unit = {},
    val onHudExport: () -> Unit = {},
    val onFrameGenPick: (FrameGen.Mode) -> Unit, val onFrameGenClear: () -> Unit = {},
    val fpsLimit: Int = 0,
    val onFpsLimit: (Int) -> Unit = {},
    val cornerTap: Boolean = false, val onCornerTap: (Boolean) -> Unit = {},
    val blackFrameInsertion: Boolean = false, val blackFrameInsertionAvailable: Boolean = false,
    val onBlackFrameInsertion: (Boolean) -> Unit = {},
    val hdr: Boolean = false, val hdrAvailable: Boolean = false, val onHdr: (Boolean) -> Unit = {},
    val onKeyboard: () -> Unit, val onHardwareKeyboard: () -> Unit,
    /** World of Warcraft companion: shown for WoW, with the remembered region. */
    val wowCompanion: Boolean = false, val wowRegion: String? = null,
    val onWowLogin: () -> Unit = {},
    val onSteamMenu: (() -> Unit)?, val onQam: (() -> Unit)?,
    val controllerConnected: Boolean = false,
    val achievementsGame: com.taldevik.launcher.stores.StoreAchievements.Game? = null, val achievementsTitle: String? = null,
    val achievementsProgress: Pair<Int, Int>? = null, val onOsc: (String) -> Unit,
    val onEditSteamTouch: (() -> Unit)? = null,
    val controller: ControllerPrefs.Settings? = null,
    val onControllerSize: (Int) -> Unit = {}, val onOnScreenOpacity: (Int) -> Unit = {},
    val onRumble: (Boolean) -> Unit = {},
    val airTriggerMenu: AirTriggerMenu? = null,
    val onAirTriggers: (Boolean) -> Unit = {},
    val onAirTriggerButton: (AirTrigger, String) -> Unit = { _, _ -> },
    val onAirTriggerAction: (AirTrigger, AirTriggerAction) -> Unit = { _, _ -> },
    val onAirTriggerRate: (AirTrigger, RapidFireRate) -> Unit = { _, _ -> },
    val onAirTriggerVibration: (Boolean) -> Unit = {},
    val onAirTriggerScreenLight: (Boolean) -> Unit = {},
    val onAirTriggerLed: (AirTriggerLed) -> Unit = {},
    val onSuspendPolicy: (String) -> Unit,
    val onSteamDownloadsInBackground: (Boolean) -> Unit = {},
    val onBackActionsInverted: (Boolean) -> Unit,
    val lowLatency: Boolean = true, val onLowLatency: (Boolean) -> Unit = {},
    val evdevMouse: Boolean = false, val onEvdevMouse: (Boolean) -> Unit = {},
    val relativeMouseMode: Int = 0, val onRelativeMouseMode: (Int) -> Unit = {},
    val directCursor: Boolean = false, val onDirectCursor: (Boolean) -> Unit = {},
    val onTouch: (String) -> Unit,
    val onScreenKeys: (() -> Unit)? = null,
    val onInputRole: (InputRole) -> Unit = {},
    val onGestureSettings: () -> Unit = {},
    val touchActive: String = "",
    val directHoldBehavior: String = "click",
    val onDirectHoldBehavior: (String) -> Unit = {},
    val onFexPreset: (String) -> Unit, val onUpscaler: (Int) -> Unit = {},
    /** The upscaler a look preset brings along. */
    val onPresetUpscaler: (Int) -> Unit = {},
    val onUpscaleSharpness: (Int) -> Unit = {},
    val onEffects: (ScreenEffects) -> Unit = {},
    val onScreenEffectsTarget: (String) -> Unit = {},
    val onScreenEffectsReset: () -> Unit = {}, val onScreenEffectsDelete: () -> Unit = {},
    val onRefreshGameProfile: () -> Unit = {},
    val onCardboard: (Cardboard) -> Unit = {}, val onCardboardRecenter: () -> Unit = {},
    val onGlassesRecenter: () -> Unit = {},
    val onSteamVr: (String) -> Unit = {},
    val onTextureAnisotropy: (Int?) -> Unit = {}, val onTextureLodBias: (String?) -> Unit = {},
    val onSwapBottomScreens: () -> Unit = {},
    val onSecondScreenMode: (SecondScreenMode) -> Unit,
    val onSecondScreenDisplay: (Int) -> Unit,
    val onLaunchAndroidApp: (HomeApp.LaunchableApp, Int?) -> Unit,
    val onBackground: () -> Unit, val pipSupported: Boolean = false,
    val pipAutoEnter: Boolean = false, val onPip: () -> Unit = {},
    val onPause: () -> Unit = {},
    /** The session is paused (suspended or paused by hand). */
    val paused: Boolean = false,
    val orientation: Int? = 0, val onOrientation: (Int) -> Unit = {},
    val fullscreenMode: FullscreenMode? = null, val onFullscreenMode: (FullscreenMode) -> Unit = {},
    val onResume: () -> Unit = {},
    val onPipAutoEnter: (Boolean) -> Unit = {},
    /** Null = not a foldable (the per-device section hides). */
    val unfoldedControls: Boolean? = null,
    /** Null when the sticks can't be configured. */
    val adaptiveSticks: Boolean? = null, val onAdaptiveSticks: (Boolean) -> Unit = {},
    val directController: Boolean? = false, val onDirectController: (Boolean) -> Unit = {},
    val floatingSteamControls: Boolean = false,
    val oscRearButtons: Boolean = false, val oscTrackpads: Boolean = false,
    val onOscRearButtons: (Boolean) -> Unit = {}, val onOscTrackpads: (Boolean) -> Unit = {},
    val quickButtons: Map<InputCommand, Boolean>? = null,
    val onQuickButton: (InputCommand, Boolean) -> Unit = { _, _ -> },
    val onUnfoldedControls: (Boolean) -> Unit = {},
    val unfoldedDeckPanel: DeckPanel? = null,
    val onUnfoldedDeckPanel: (DeckPanel) -> Unit = {},
    /** Extends the fold layout to controller sessions. Off by default. */
    val unfoldedControlsWithController: Boolean = false,
    val onUnfoldedControlsWithController: (Boolean) -> Unit = {},
    val onShareLogs: () -> Unit, val onStop: () -> Unit,
    /** Stop, given the bounds of the tile it was triggered from. */
    val onStopFrom: ((androidx.compose.ui.geometry.Rect) -> Unit)? = null,
    val onClose: () -> Unit,
    /** Set when the drawer shows on the second screen: Close dismisses that screen instead. */
    val onDismissScreen: (() -> Unit)? = null,
    /** Live components snapshot + refresh (the COMPONENTS page). */
    val components: ComponentsManager.Snapshot? = null,
    val usesDefaultDriver: Boolean = false,
    val onComponentsRefresh: () -> Unit = {},
    // Component catalog and download progress.
    val componentCatalog: List<ComponentsManager.CatalogItem> = emptyList(),
    val componentCatalogAt: Long = 0L,
    val componentCatalogChecking: Boolean = false,
    val componentDownloads: Map<String, Int> = emptyMap(),
    val componentDownloadRevision: Int = 0,
    val onComponentCatalogRefresh: () -> Unit = {},
    val onComponentDownload: (ComponentsManager.CatalogItem) -> Unit = {},
    // The GAME PROFILES page.
    val gameProfiles: List<Pair<Long, String>> = emptyList(),
    val selectedGameProfileId: Long? = null,
    val selectedGameProfile: SelectedGameProfile? = null,
    val gameProfilesLoaded: Boolean = false,
    val gameProfileRefreshFailed: Boolean = false,
    val onSelectedGameProfile: (Long?) -> Unit = {},
    /** Drops the chosen profile and follows the game Steam runs. */
    val onFollowSteam: () -> Unit = {},
    val onSelectedGameProfileRefresh: () -> Unit = {},
    val gameFexPresetSaving: Boolean = false,
    val onGameFexPreset: (Long, String?) -> Unit = { _, _ -> },
    val gameNoSteamSaving: Boolean = false,
    val onGameNoSteam: (Long, Boolean) -> Unit = { _, _ -> },
    // Component swap and per-game component overrides.
    val onComponentSwap: (kind: String, label: String, mode: String) -> Unit = { _, _, _ -> },
    val onGameComponent: (id: Long, kind: String, value: String?) -> Unit = { _, _, _ -> },
    val defaultProtonId: String? = null, val onDefaultProton: (String) -> Unit = {},
    val onGameProton: (Long, String?) -> Unit = { _, _ -> },
    // Set by name: some by SessionActivity, others only by the drawer previews and older callers.
    val onScreenButtonsVisible: Boolean = true,
    val onImportLossless: () -> Unit = {},
    val onAchievements: (() -> Unit)? = null,
    val onSteamButton: (Boolean) -> Unit = {}, val onQamButton: (Boolean) -> Unit = {},
    val onKeyboardButton: (Boolean) -> Unit = {},
    val onScreenLayouts: (() -> Unit)? = null,
    val screenKeysShown: Boolean = true,
    val onScreenKeysShown: (Boolean) -> Unit = {},
    val onGameProfilesPageOpened: () -> Unit = {},
    /** The picker also offers the off mode (NONE); SessionActivity sets it while a panel is shown. */
    val secondScreenNone: Boolean = false,
    /** Docked drawer: switch the second screen to the menu. */
    val onSelectMenuMode: () -> Unit = {},
)
