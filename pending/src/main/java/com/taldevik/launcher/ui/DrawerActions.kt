package com.taldevik.launcher.ui

import androidx.compose.ui.geometry.Rect
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.gpu.ScreenEffects
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SelectedGameProfile

/** Settings-drawer state + callbacks, bundled into one holder. Plain data. */
class DrawerActions(
    val steam: Boolean, val direct: Boolean = false, val title: String? = null,
    val isHomeApp: Boolean, val androidApps: List<HomeApp.LaunchableApp>,
    val hudOn: Boolean, val hudConfig: Map<String, String> = emptyMap(),
    val frameGen: FrameGen.Mode,
    val lossless: Lossless.State, val oscMode: String, val onScreenButtonsVisible: Boolean,
    val suspendPolicy: String, val steamDownloadsInBackground: Boolean = false,
    val micAvailable: Boolean = false, val micEnabled: Boolean = false,
    val onMicEnabled: (Boolean) -> Unit = {},
    val backActionsInverted: Boolean,
    val backDoubleTapMs: Int = 500, val onBackDoubleTapMs: (Int) -> Unit = {},
    val padType: String? = null, val onPadType: (String) -> Unit = {},
    /** The current pointer modes as labels, for per-mode button rows. */
    val touchMode: String, val touchAuto: String, val fexPreset: String,
    val upscaler: Int = 0, val upscaleSharpness: Int = 75,
    val effects: ScreenEffects = ScreenEffects.OFF,
    val cardboard: Cardboard = Cardboard.OFF, val cardboardSensor: Boolean = false,
    val steamVr: com.taldevik.launcher.gpu.SteamVr.Status? = null,
    val glassesPresent: Boolean = false, val glassesOutput: Boolean = false,
    val immersiveSteamVr: Boolean = false,
    val textureAnisotropy: Int? = 0, val textureLodBias: String? = "0",
    val secondScreenMode: SecondScreenMode, val secondScreenDisplays: List<SecondScreenDisplay>,
    val selectedSecondScreenDisplay: Int,
    val onHud: (Boolean) -> Unit, val onHudSetting: (String, String) -> Unit = { _, _ -> },
    val onHudReset: () -> Unit = {},
    val onHudExport: () -> Unit = {},
    val onFrameGenPick: (FrameGen.Mode) -> Unit, val fpsLimit: Int = 0,
    val onFpsLimit: (Int) -> Unit = {},
    val onImportLossless: () -> Unit,
    val onKeyboard: () -> Unit, val onHardwareKeyboard: () -> Unit,
    val onSteamMenu: (() -> Unit)?, val onQam: (() -> Unit)?,
    val onAchievements: (() -> Unit)? = null,
    val achievementsProgress: Pair<Int, Int>? = null, val onOsc: (String) -> Unit,
    val onEditSteamTouch: (() -> Unit)? = null,
    val controller: ControllerPrefs.Settings? = null,
    val onRumble: (Boolean) -> Unit = {},
    val onSteamButton: (Boolean) -> Unit = {}, val onQamButton: (Boolean) -> Unit = {},
    val onKeyboardButton: (Boolean) -> Unit = {},
    val onSuspendPolicy: (String) -> Unit,
    val onSteamDownloadsInBackground: (Boolean) -> Unit = {},
    val onBackActionsInverted: (Boolean) -> Unit,
    val lowLatency: Boolean = true, val onLowLatency: (Boolean) -> Unit = {},
    val evdevMouse: Boolean = false, val onEvdevMouse: (Boolean) -> Unit = {},
    val directCursor: Boolean = false, val onDirectCursor: (Boolean) -> Unit = {},
    val onTouch: (String) -> Unit, val onGestureSettings: () -> Unit = {},
    val touchActive: String = "",
    val directHoldBehavior: String = "click",
    val onDirectHoldBehavior: (String) -> Unit = {},
    val onScreenKeys: (() -> Unit)? = null,
    val onScreenLayouts: (() -> Unit)? = null,
    val screenKeysShown: Boolean = true,
    val onScreenKeysShown: (Boolean) -> Unit = {},
    val onFexPreset: (String) -> Unit, val onUpscaler: (Int) -> Unit = {},
    val onUpscaleSharpness: (Int) -> Unit = {},
    val onEffects: (ScreenEffects) -> Unit = {},
    val onCardboard: (Cardboard) -> Unit = {}, val onCardboardRecenter: () -> Unit = {},
    val onGlassesRecenter: () -> Unit = {},
    val onSteamVr: (String) -> Unit = {},
    val onTextureAnisotropy: (Int?) -> Unit = {}, val onTextureLodBias: (String?) -> Unit = {},
    val onSecondScreenMode: (SecondScreenMode) -> Unit,
    val onSecondScreenDisplay: (Int) -> Unit,
    val onLaunchAndroidApp: (HomeApp.LaunchableApp, Int) -> Unit,
    val onBackground: () -> Unit, val pipSupported: Boolean = false,
    val pipAutoEnter: Boolean = false, val onPip: () -> Unit = {},
    val onPause: () -> Unit = {}, val onPipAutoEnter: (Boolean) -> Unit = {},
    /** Null = not a foldable (the per-device section hides). */
    val unfoldedControls: Boolean? = null, val onUnfoldedControls: (Boolean) -> Unit = {},
    /** Extends the fold layout to controller sessions. Off by default. */
    val unfoldedControlsWithController: Boolean = false,
    val onUnfoldedControlsWithController: (Boolean) -> Unit = {},
    val onShareLogs: () -> Unit, val onStop: () -> Unit,
    /** Stop, given the bounds of the tile it was triggered from. */
    val onStopFrom: ((androidx.compose.ui.geometry.Rect) -> Unit)? = null,
    val onClose: () -> Unit,
    /** Live components snapshot + refresh (the COMPONENTS page). */
    val components: ComponentsManager.Snapshot? = null, val onComponentsRefresh: () -> Unit = {},
    // Component catalog and download progress.
    val componentCatalog: List<ComponentsManager.CatalogItem> = emptyList(),
    val componentCatalogAt: Long = 0L,
    val componentCatalogChecking: Boolean = false,
    val componentDownloads: Map<String, Int> = emptyMap(),
    val componentDownloadRevision: Long = 0L,
    val onComponentCatalogRefresh: () -> Unit = {},
    val onComponentDownload: (ComponentsManager.CatalogItem) -> Unit = {},
    // The GAME PROFILES page.
    val gameProfiles: List<Pair<Long, String>> = emptyList(),
    val selectedGameProfileId: Long? = null,
    val selectedGameProfile: SelectedGameProfile? = null,
    val gameProfilesLoaded: Boolean = false,
    val gameProfileRefreshFailed: Boolean = false,
    val onSelectedGameProfile: (Long?) -> Unit = {},
    val onGameProfilesPageOpened: () -> Unit = {},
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
)
