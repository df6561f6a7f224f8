package com.taldevik.launcher

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.system.Os
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.PointerIcon
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.TrackingRecovery
import com.taldevik.launcher.gpu.AutoDriverTrial
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.DriverSetupLog
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.gpu.ScreenEffects
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.gpu.SteamVrHealth
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.gpu.TurnipDriver
import com.taldevik.launcher.handtracking.HandCamera
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.AirTriggerButtons
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.AirTriggerLed
import com.taldevik.launcher.input.AirTriggerPrefs
import com.taldevik.launcher.input.AirTriggerSetup
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DeckControls
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.DesktopKeyboardButton
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.FakeInputWriter
import com.taldevik.launcher.input.GesturePrefs
import com.taldevik.launcher.input.GestureKeys
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.input.HomeGuideInput
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputMotion
import com.taldevik.launcher.input.InputProfile
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputRouter
import com.taldevik.launcher.input.InputSpace
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.JoyCon
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.MouseMenuHold
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.PadMotion
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PadMouseListener
import com.taldevik.launcher.input.PadState
import com.taldevik.launcher.input.PenRouter
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.input.PhysicalShortcutAction
import com.taldevik.launcher.input.PhysicalShortcutRouter
import com.taldevik.launcher.input.PhysicalShortcuts
import com.taldevik.launcher.input.PointerCapture
import com.taldevik.launcher.input.PointerGestures
import com.taldevik.launcher.input.PointerSpace
import com.taldevik.launcher.input.RapidFireRate
import com.taldevik.launcher.input.RedMagicAirTriggers
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.ScreenKey
import com.taldevik.launcher.input.ScreenKeys
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SessionClipboard
import com.taldevik.launcher.input.SessionTextInput
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.input.SteamTouchConfig
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.SteamTouchDevice
import com.taldevik.launcher.input.SteamVolumeKeys
import com.taldevik.launcher.input.SystemKeyCapture
import com.taldevik.launcher.input.ThreeFingerTap
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.input.TouchRouter
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.input.UsbMouse
import com.taldevik.launcher.input.VrControllers
import com.taldevik.launcher.input.quickButton
import com.taldevik.launcher.input.pointerSubset
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.runtime.RuntimeHealth
import com.taldevik.launcher.runtime.RuntimeInstallService
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.BottomScreenshots
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ContentCadence
import com.taldevik.launcher.session.DirectControllerSwitch
import com.taldevik.launcher.session.EnhancedDiagnostics
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.GameProfileFollowState
import com.taldevik.launcher.session.GameProfileInventoryCache
import com.taldevik.launcher.session.GpuClockPin
import com.taldevik.launcher.session.InputSysfsComponent
import com.taldevik.launcher.session.LatestRequestCoordinator
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.MemoryHud
import com.taldevik.launcher.session.PerfMode
import com.taldevik.launcher.session.ProtonDefault
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.QuestSteamVrLaunch
import com.taldevik.launcher.session.SelectedGameProfile
import com.taldevik.launcher.session.SessionAchievementGame
import com.taldevik.launcher.session.SessionArtifacts
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionFiles
import com.taldevik.launcher.session.SessionHdr
import com.taldevik.launcher.session.SessionLaunchFailure
import com.taldevik.launcher.session.SessionLoadingDecision
import com.taldevik.launcher.session.SessionLogShare
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SessionVisibilityPolicy
import com.taldevik.launcher.session.SteamClientSetupFailure
import com.taldevik.launcher.session.SteamDeckPad
import com.taldevik.launcher.session.SteamImportPrompt
import com.taldevik.launcher.session.WinComponents
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrPanels
import com.taldevik.launcher.session.xr.XrSteamScreen
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.epic.EpicClient
import com.taldevik.launcher.stores.steam.SteamEngine
import com.taldevik.launcher.stores.steam.SteamStore
import com.taldevik.launcher.ui.AgentPet
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.AgentPetView
import com.taldevik.launcher.ui.BottomPagesPanel
import com.taldevik.launcher.ui.AirTriggerGlow
import com.taldevik.launcher.ui.AirTriggerMenu
import com.taldevik.launcher.ui.BarExtra
import com.taldevik.launcher.ui.BarTabs
import com.taldevik.launcher.ui.BottomBarModel
import com.taldevik.launcher.ui.BottomDashboard
import com.taldevik.launcher.ui.BottomDesktopPanel
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.BottomPage
import com.taldevik.launcher.ui.BottomPageActions
import com.taldevik.launcher.ui.BottomScreenBar
import com.taldevik.launcher.ui.BottomSessionPanel
import com.taldevik.launcher.ui.ControllerHaptics
import com.taldevik.launcher.ui.DrawerActions
import com.taldevik.launcher.ui.GameScreenSwap
import com.taldevik.launcher.ui.GlassesPhoneActions
import com.taldevik.launcher.ui.GlassesPhonePanel as GlassesPhonePanelContent
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.Motion
import com.taldevik.launcher.ui.PausedFrame
import com.taldevik.launcher.ui.ScreenPicker
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.ui.SessionBottomStrip
import com.taldevik.launcher.ui.SessionBottomTab
import com.taldevik.launcher.ui.SessionDrawer
import com.taldevik.launcher.ui.SessionDrawerPage
import com.taldevik.launcher.ui.SessionTerminalPanel
import com.taldevik.launcher.ui.SessionTyping
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.WowChat
import com.taldevik.launcher.ui.WowChatSheet
import com.taldevik.launcher.ui.deckPanelTabs
import com.taldevik.launcher.ui.padKeysView
import com.taldevik.launcher.ui.screenIsOff
import com.taldevik.launcher.ui.secondScreenModes
import com.taldevik.launcher.ui.sessionBottomPages
import com.taldevik.launcher.ui.sessionDrawerPages
import com.taldevik.launcher.ui.step
import com.taldevik.launcher.ui.strip
import com.taldevik.launcher.ui.tabFor
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.HdrSupport
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exact string values used to select the screen-effects target.
 */
private const val SCREEN_EFFECTS_TARGET_GLOBAL = "global"

private const val SCREEN_EFFECTS_TARGET_AUTO = "auto"

/**
 * Hosts the game session's surface and routes it to the phone, a bottom screen or the glasses. It
 * also owns focus-sensitive input state.
 *
 * This activity is its own SurfaceHolder.Callback, so surface create, change and destroy events
 * for its SurfaceView arrive here on the main thread. Fields backed by mutableStateOf are read by
 * composition. Plain fields are not observed.
 */
@Suppress("LargeClass", "MagicNumber")
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    /**
     * Gates service notifications so display events before start do not reach the session service.
     */
    internal var started: Boolean = false

    internal lateinit var surfaceView: SurfaceView
    internal var unfoldedDeckSurface: InputSurfaceView? = null
  /** The input surface currently shown in the swapped top panel. */
    private var swappedInputSurface: InputSurfaceView? = null

    /** The bottom on-screen input controls. */
    internal var bottomInputControls: OnScreenControls? = null

    private var touchRoute: TouchRouter.Route? = null
    private var penRoute: PenRouter.Route? = null
    internal var ended = false
    internal lateinit var sessionOverlay: ComposeView
    // True while the drawer shows a front layer that BACK should close first.
    internal var drawerLayerOpen = false

  private var watching = false
    internal var surfaceW = 0
    private var surfaceH = 0
    private var mouseOwnsCursor: Boolean = false
    private var mouseWriter: FakeInputWriter? = null
    internal lateinit var padMouse: PadMouse
    // Set before the activity finishes itself to relaunch.
  private var closeAtOnce = false

  private var maskedRegion: android.graphics.RectF? = null
  private var maskDim = false
    // Immersive XR only (xrImmersiveChanged): the output size captured on entering immersive
    // mode, restored on exit.
    internal var immersiveFlatSize: Pair<Int, Int>? = null

    internal var avoidNotch = false
    internal var unfoldedColumn: LinearLayout? = null
    internal var unfoldedKeys: android.view.View? = null
    /** The keyboard for text fields. */
    internal var keyboard: KeyboardHost? = null

    internal var backTapOpenedDrawer = false
    internal var lastExternalMouse: android.view.InputDevice? = null
    internal lateinit var displayManager: DisplayManager
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    internal lateinit var directTouchHold: DirectTouchHold
  private var mirrorMask: View? = null
    internal var dismissTouch = false
    private var quitFlooded = false
    /** Whether the next keyboard open should target the field keyboard. */
    internal var pendingFieldKeyboard: Boolean = false

    /** Whether the flat field keyboard is currently on the primary window. */
    private var fieldKeyboardOnPrimary: Boolean = false

    private var fieldKeyboardImeShown: Boolean = false
    internal lateinit var hud: TaldeVikHudHost
    private var lastPadInputMs = 0L
    internal lateinit var memoryHud: MemoryHud
    private var wowChatBottom: SecondScreenPresentation? = null
    /**
     * Keys that arrived while the session was suspended. They stay here until their up, so the
     * repeats and up of the key that resumed the session are consumed and cannot fire a physical
     * shortcut or reach the game.
     */
    private val resumeKeysDown = mutableSetOf<Pair<Int, Int>>()

    // True when the client hides its cursor.
    private var clientHidesCursor = false

    private val pointerLockListener = WaylandCompositor.PointerLockListener { locked, _, _ ->
        pointerLocked = locked
        // The raw mouse channel and the pointer capture follow the program's lock.
        uiHandler.post {
            if (programLocksPointer()) openEvdevMouse() else closeEvdevMouse()
            updatePointerCapture()
        }
    }

    internal var unfoldedControlsWithController by mutableStateOf<Boolean>(false)
  internal var composedHolds = 0
    private var evdevMouseActive: Boolean = false
    /** The bridge that sends pad chords into the session. */
    internal var padBridge: PadBridge? = null

    internal lateinit var touchpad: TouchpadGestures
    internal lateinit var twoFingerGestures: TwoFingerGestures
    internal lateinit var scrollTouch: ScrollTouchGestures
    internal var scrollTouchGesture = false
    internal var scrollRestX = 0f
    private var scrollRestY = 0f
    internal lateinit var threeFingerTap: ThreeFingerTap
    internal val sessionClipboard by lazy { SessionClipboard(this) }
    private val sessionTextInput by lazy { SessionTextInput(this) { hasWindowFocus() } }
  private val physicalShortcuts = PhysicalShortcutRouter()
    private var inputRouter: InputRouter? = null
    /**
     * This is read from threads other than the one that writes it, and volatile makes each write
     * visible there.
     */
    @Volatile internal var inputUsesLocalActions = false

    internal var inputUsesPointer = false
    private var sessionActivityDisplayId = Display.DEFAULT_DISPLAY
    /** The on-screen touch gamepad. */
    @JvmField
    internal var onScreenControls: OnScreenControls? = null

    /** The joycon to VR bridge. */
    internal var joyConVr: JoyConVr? = null

    internal var steamController: SteamControllerBle? = null
    internal var steamTouchControls: com.taldevik.launcher.input.SteamTouchControls? = null
    internal var steamTouchOptions: SteamTouchConfig.Options? = null
    private val steamTouchRetry = Runnable { updateOnScreenControls() }
  private var routedTouchMode = ""
    internal lateinit var touchscreenGestures: TouchscreenGestures
    // Camera for hand tracking while Steam VR runs and a Joy-Con is held or the hands are bare;
    // off for glasses that use spatial controllers.
    internal var handCamera: HandCamera? = null

    /** Did the auto 3D mode switch the glasses into 3D for SteamVR? Reverts when VR stops. */
    internal var glasses3dForVr = false

    /** Were the glasses present last time we checked? Used to spot an unplug. */
    private var glassesPresent = false

    internal var glassesScreen: GlassesScreen? = null
    /** Follows the headset's movement; can be recentered from the phone panel. */
    @JvmField
    internal var headTracker: HeadTracker? = null

    private val agentReadyListener: () -> Unit = { uiHandler.post { updateKeyboardRoute() } }
    private var touchSlop: Float = 0f
    private var pressDownX = 0f
    private var pressDownY = 0f
    private var pressMoved = false
    internal var pressTravel = 0f
    // Uptime of the last deliberate user press; 0 after a drag.
    private var lastUserPressMs = 0L

    private var primaryInputLayout: SavedInputLayout? = null
    internal var physicalInputBindings: PhysicalInputBindings? = null
    internal lateinit var pip: SessionPipController
  private var pauseCaptures = 0
    internal var bottomGame: BottomGameScreen? = null
    private var bottomRecoveries = 0
    @Volatile private var desiredRelativeMouseMode = 0
    /**
     * Volatile makes each write visible to other threads, but it does not make ++ atomic. Keep the
     * increments of this counter on one thread, or counts can be lost.
     */
    @Volatile private var relativeMouseRetries = 0

    /**
     * This is nullable so that "nothing applied yet" is distinct from mode 0, which is the value
     * desiredRelativeMouseMode starts at.
     */
    @Volatile private var appliedRelativeMouseMode: Int? = null

    internal var pointerCaptureRefused: Boolean = false
    private var pointerLocked: Boolean = false
  private var localInstalling = false
    private var gamePanelPending: Boolean = false
    internal var gamePanelApplied = false
    /** Set when onCreate finishes the activity instead of starting the session. */
    private var runtimeRemovalBlocked = false

  internal var pausedFrameWanted = false
  internal lateinit var loading: LoadingState
    internal val deckPadListener: () -> Unit = {
        uiHandler.post {
            openDeckRing("deck pad changed")
            updatePadMotion()
        }
    }
    internal var lowLatency by mutableStateOf(true)
    private var unfoldedPanel by mutableStateOf<com.taldevik.launcher.input.OnScreenControls?>(null)
    private var unfoldedDeckPanel by mutableStateOf<com.taldevik.launcher.input.DeckPanel?>(null)
    internal var unfoldedControls by mutableStateOf<Boolean>(false)
    internal var lastMouseX = 0f
    private var lastMouseY = 0f
    internal var secondaryInputLayout by mutableStateOf<SavedInputLayout?>(null)
    private var steamTouchInUse by mutableStateOf(false)
    internal var pausedFrame by mutableStateOf<PausedFrame?>(null)
    internal var pauseAnimated by mutableStateOf<Boolean>(false)
    /**
     * Other classes in the module can read this but not write it; only this activity changes
     * it.
     */
    internal var trackingRecovery by mutableStateOf<TrackingRecovery>(TrackingRecovery.NONE)
        private set

    internal var headTracking by mutableStateOf<Boolean>(false)
        private set

    internal var topPictureMapped = false
    private var lockedSwipeUsed: Boolean = false
    internal var lockedSwipeX: Float = 0f
    private var lockedSwipeY: Float = 0f
    /**
     * Null until a rate has been applied, so a first request never looks like a repeat of an
     * earlier one.
     */
  @Volatile
  private var appliedFrameGenHz: Float? = null

    @Volatile internal var appliedFrameGenMode: FrameGen.Mode? = null
    private var pacedFrameGenMode: FrameGen.Mode? = null
    /**
     * Null means no screen-effects profile has been observed yet.
     */
    internal var observedScreenEffectsProfileId by mutableStateOf<String?>(null)

    private var gesturePointerX = 0f
    private var gesturePointerY = 0f
    internal var gesturePointerReady = false
    private var inputProfile: InputProfile = InputProfile.defaults(InputProfile.GAME)
    /**
     * This takes inputProfile's starting value, the game defaults, once at construction and does not follow
     * later changes to inputProfile. It must stay below inputProfile, because property
     * initializers run in declaration order.
     */
    private var stockInputProfile: InputProfile = inputProfile

    internal val inputMotion = InputMotion { inputRouter }
  internal val heldKeys = HeldInput { k, d -> WaylandCompositor.nativeSendKey(k, if (d) 1 else 0) }
  internal val heldButtons = HeldInput { b, d -> WaylandCompositor.nativeSendButton(b, d) }
    private val inputOutput = SessionActivityInputOutput(this)
    /**
     * Maps button codes to whether the press went through the raw channel. Guarded by the
     * heldButtons lock like the rest of the mouse state.
     */
    private val guestButtonsDown = HashMap<Int, Boolean>()

    internal var textureAnisotropy by mutableStateOf<Int>(8)
    internal var textureLodBias by mutableStateOf<String>("")
    private var drawerXr by mutableStateOf(false)
    internal var drawerPinned by mutableStateOf(false)
    internal var drawerDocked by mutableStateOf(false)
    internal var drawerDirectionKey = KeyEvent.KEYCODE_UNKNOWN
    private var drawerDirectionDeviceId = KeyCharacterMap.VIRTUAL_KEYBOARD
    private var drawerDirectionDownTime = 0L
    private var drawerDirectionRepeatCount = 0
    /**
     * This is the system's wait before key repeat starts. It is read at construction, so a later
     * change to the setting is not picked up.
     */
    private val drawerFirstRepeatDelayMs = ViewConfiguration.getKeyRepeatTimeout().toLong()

    /**
     * The platform repeat delay is raised to at least DRAWER_SLOW_REPEAT_FLOOR_MS. For example, a
     * system delay of 50 ms becomes 240 ms, and a delay of 300 ms stays 300 ms. Both values are
     * read once, when the activity object is constructed.
     */
    private val drawerSlowRepeatIntervalMs =
        maxOf(ViewConfiguration.getKeyRepeatDelay().toLong(), DRAWER_SLOW_REPEAT_FLOOR_MS)

    // Generated key repeat while the drawer direction stays held.
    private val drawerDirectionRepeat = object : Runnable {
        override fun run() {
            // Guards against a repeat that was already queued when the direction was released.
            if (drawerDirectionKey == KeyEvent.KEYCODE_UNKNOWN) return
            drawerDirectionRepeatCount++
            dispatchDrawerKey(
                KeyEvent.ACTION_DOWN,
                drawerDirectionRepeatCount,
                SystemClock.uptimeMillis(),
            )
            uiHandler.postDelayed(this, drawerRepeatDelayMs)
        }
    }

    private var drawerControllerActive by mutableStateOf(false)
    @Volatile private var guestRefresh = 0
    @Volatile private var guestFrameRate = 0
    internal var cardboard by mutableStateOf(Cardboard.OFF)
    // The cardboard as last applied, after the glasses rendering adjustments.
    private var activeCardboard: Cardboard = Cardboard.OFF

    internal var glasses by mutableStateOf(Glasses.state.value)
    internal var gameOnBottom by mutableStateOf(false)
    /** Keys whose down was delivered to the top desktop, so their up goes there too. */
    private val topDesktopKeys = mutableSetOf<Pair<Int, Int>>()

    @Volatile private var overlayPlanesRetries = 0
  @Volatile
  internal var frameGenInventoryIds: Set<Long>? = null

  @Volatile
  private var frameGenInventoryMissedAppId = 0L

  @Volatile
  private var frameGenInventoryLastAttemptAt = 0L

  @Volatile
  private var frameGenInventoryRefreshDue = false

    /**
     * This is volatile so other threads see each bump made by the refresh and follow-Steam
     * actions.
     */
    @Volatile internal var drawerGameInventoryRevision = 0L

    private var drawerOpenState by mutableStateOf(false)
    /**
     * Anything posted here runs on the main thread, whichever thread posts it.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

  internal val backTaps = BackTaps({ backDoubleTapMs.toLong() }, { drawerOpen }, { second -> performBackAction(second) })


    /**
     * BackQamInput gets its thread hop from this lambda: its callbacks are handed to the main
     * thread through uiHandler.
     */
    internal val backQamInput = BackQamInput(
        setPressed = { pressed -> padBridge?.setQamPressed(pressed) },
        onTap = { second -> performBackAction(second) },
        doubleTapMs = { backDoubleTapMs.toLong() },
        atOnce = { drawerOpen },
    )

    private val mouseBackInput = MouseBackInput(
        sendRight = { down -> sendSceneButton(273, down) },
        mouseAttached = SessionActivityMouseBackInput(this),
    )
    private val usbMenuHold = MouseMenuHold({ r, ms -> uiHandler.postDelayed(r, ms) }, { r -> uiHandler.removeCallbacks(r) }) { drawerOpen = true }
    internal val usbMouse = UsbMouse(this, object : UsbMouse.Listener {
        // Reports arrive on the reader thread; they are handed to the main thread.
        override fun onMove(dx: Int, dy: Int) {
            uiHandler.post {
                usbMenuHold.onMove(dx, dy)
                onRelativeMouse(dx.toFloat(), dy.toFloat())
            }
        }
        override fun onButton(index: Int, down: Boolean) {
            uiHandler.post {
                usbMenuHold.onButton(index, down)
                USB_MOUSE_BUTTONS.getOrNull(index)?.let { heldButtons.set(8, it, down) }
            }
        }
        override fun onWheel(steps: Int) {
            uiHandler.post { sendSceneWheel(-steps) }
        }
        override fun onChanged() {
            uiHandler.post { updatePointerCapture() }
        }
        override fun onLost() {
            uiHandler.post { updatePointerCapture() }
        }
    })
    // Runs when pointer capture has not been granted in time.
    private val usbMouseFallback = Runnable {
        val root = window.decorView
        if (desktopMouseGrabAllowed()) {
            grabDesktopMouse()
        } else if (!root.hasPointerCapture()) {
            if (!usbMouse.active) usbMouse.grab()
        }
    }

    internal var inputSettingsOpen by mutableStateOf<Boolean>(false)
    internal var typingReturnMode: SecondScreenMode? = null
    internal var cursorPos by mutableStateOf(androidx.compose.ui.geometry.Offset.Zero)
    internal var cursorVisible by mutableStateOf<Boolean>(false)
        private set

    /**
     * Runnables used with uiHandler are kept as fields so that removeCallbacks, which matches by
     * instance, can cancel a pending post. A fresh lambda each time could never be removed.
     */
    private val cursorHide = Runnable { cursorVisible = false }

    /**
     * These are allocated once and reused, so hot paths do not allocate. Their sizes are fixed:
     * the cursor snapshot's 6-int header plus up to 256x256 pixels, and 2.
     */
    private val cursorBuf = IntArray(6 + 256 * 256)

    private val cursorPosBuf = IntArray(2)
    internal var touchMode by mutableStateOf("")
    private val clearRecognizedGesture = Runnable { recognizedGesture = null }
    internal var cursorImage by mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null)
        private set

    internal var cursorHotX by mutableStateOf(0)
    internal var cursorHotY by mutableStateOf(0)
    internal var cursorImageScale by mutableStateOf(1f)
    private val cursorResync = object : Runnable {
        override fun run() {
            // Every 60 ms the client's cursor image is re-read; after CURSOR_RESYNC_IDLE_TICKS
            // ticks without a change the watcher stops until the cursor moves again.
            if (syncClientCursor()) {
                cursorResyncIdle = 0
                if (clientHidesCursor) cursorVisible = false
            } else if (++cursorResyncIdle >= CURSOR_RESYNC_IDLE_TICKS) {
                return
            }
            uiHandler.postDelayed(this, 60L)
        }
    }

    private var cursorResyncIdle = 0
    private var cursorSerial = 0
    private var airTriggerGlow: AirTriggerGlow? = null
    private var airTriggerInput: AirTriggerInput? = null
    private var airTriggersOpen = false
    private var desktopGrabTapAt: Long = 0
    internal var desktopGrabTaps: Int = 0
    private var desktopKeyboardButton: DesktopKeyboardButton? = null
    // ── Desktop (LXQt) native input grab ──────────────
    internal var desktopMousePlaced: Boolean = false

    internal var dockedToDisplay = false
    private var drawerGameProfileSelectionMade = false
    internal var frameGenPip = false
    internal var ignoreGameTouch = false
    private var padMotion: PadMotion? = null
    private var padMouseCheckedAt = 0L
    /** Read off the main thread by the pad bridge's touch route. */
    @Volatile private var padMouseOn = false

    private var panelHeld = false
    private var penDown = false
    internal var platformPointerShown: Boolean? = null
    internal lateinit var sessionRoot: FrameLayout
    private var sessionTouchDown = false
    internal var steamImportAnswered: String? = null
    /** Set once a Steam VR start has been requested in this session. */
    internal var steamVrAutoTried = false

    /** An automatic SteamVR install was requested. */
    private var steamVrInstallTried = false

    // Bumped for each Steam VR request on the UI thread; read from the worker thread to drop stale ones.
    @Volatile internal var steamVrRequestGeneration = 0L

    /** Set once SteamVR turns RUNNING while the picture is switched; a later non-running status
     *  then restores the previous picture. */
  private var steamVrSeenRunning = false

    internal var pipUi by mutableStateOf(false)
        private set

    internal var pipAutoEnter by mutableStateOf(false)
    internal var adaptiveSticks by mutableStateOf<Boolean?>(null)
    internal var directController by mutableStateOf<Boolean?>(null)
    internal var quickButtons by mutableStateOf<Map<InputCommand, Boolean>>(emptyMap())
    internal var picturePosition by mutableStateOf("")
    internal var integerScaling by mutableStateOf<Boolean>(false)
    internal var gameZoom by mutableStateOf(1f)
    internal var deckPanelLayouts: Map<DeckPanel, SavedInputLayout?> = mapOf()
    private var airTriggerMenu by mutableStateOf<com.taldevik.launcher.ui.AirTriggerMenu?>(null)
    /**
     * A Set, so a key reported down twice is held only once.
     */
    private val guestKeysDown = mutableSetOf<Int>()

    internal var resumed by mutableStateOf<Boolean>(false)
        private set

    private var steamTouchAvailable by mutableStateOf(false)
    private var penSettings by mutableStateOf(SessionPrefs.Pen())
    internal var penSeen by mutableStateOf<Boolean>(false)
  private val penStream = PenStream(SessionActivityPenSink)
    internal var controllerSettings by mutableStateOf<ControllerPrefs.Settings?>(null)
    private lateinit var gestureConfig: TouchGestureConfig
    internal var gestureGame by mutableStateOf<String?>(null)
    /**
     * mutableIntStateOf stores an Int without boxing. Readers in composition recompose when it
     * changes, just as with mutableStateOf.
     */
    internal var gameStarts by mutableIntStateOf(0)

    internal var gestureSettingsOpen by mutableStateOf<Boolean>(false)
    internal var steamImportAsk by mutableStateOf<SteamImportPrompt.Ask?>(null)
    internal var directHoldBehavior by mutableStateOf("")
    internal var relativeMouseMode by mutableIntStateOf(0)
    internal val wowChat by lazy { WowChat(SessionPrefs.wowChatInput(this)).apply { onSend = this@SessionActivity::sendWowChat; onCancel = this@SessionActivity::cancelWowChat } }
    internal var wowChatOnTop by mutableStateOf<Boolean>(false)
        private set

    internal var recognizedGesture by mutableStateOf<TouchscreenGestures.Gesture?>(null)
        private set

  internal val gestureTouchStreamGate = GestureTouchStreamGate()
    private val gestureKeysDown = mutableSetOf<Int>()
    internal var floodColor by mutableStateOf<Int?>(null)
    /**
     * Select or Start presses taken as drawer shortcuts. Their up stays routed to the shortcut
     * branch even if the menu stopped owning the controller meanwhile.
     */
    internal val drawerShortcutKeysDown = mutableSetOf<Pair<Int, Int>>()

    private var drawerBackRequests by mutableIntStateOf(0)
    internal var quitFrom by mutableStateOf<androidx.compose.ui.geometry.Rect?>(null)
    internal var leaving by mutableStateOf(false)
    /**
     * Each update replaces the whole snapshot. Compose sees a new reference, not changes inside
     * it. Null until the first read.
     */
    private var drawerComponents by mutableStateOf<ComponentsManager.Snapshot?>(null)

    internal var drawerDefaultProton by mutableStateOf<String?>(null)
    /** The drawer's component catalog and downloads. */
    internal val drawerComponentMenu by lazy { ComponentsMenu(this) }

    internal var drawerGameProfileId by mutableStateOf<Long?>(null)
    internal var fpsLimit by mutableStateOf(0)
    internal var cornerTap by mutableStateOf(false)
    internal var blackFrameInsertion by mutableStateOf(false)
    internal var hdrWanted by mutableStateOf(false)
    internal var hdrAvailable by mutableStateOf(false)
    private val drawerGameInventory = GameProfileInventoryCache<Library.SteamGame>()
    internal var drawerGameFexPresetSaving by mutableStateOf(false)
    private var drawerGameNoSteamSaving by mutableStateOf(false)
    /**
     * Its followsSteam flag chooses where the frame-gen game name comes from.
     */
    @JvmField
    internal val drawerGameProfileFollowState = GameProfileFollowState()

    private var drawerGameProfileRefresh by mutableStateOf(DrawerGameProfileState())
    private val drawerGameProfileRefreshes = LatestRequestCoordinator<DrawerGameProfileRefresh>()
    internal var drawerPage by mutableStateOf(SessionDrawerPage.CONTROLLER)
    internal var backHold by mutableStateOf(false)
    internal var dockedMenuController by mutableStateOf(false)
    internal var sessionFullscreenMode by mutableStateOf(FullscreenMode.ALWAYS)
    private var sessionOrientation by mutableStateOf<Int?>(null)
    internal var dualScreenSessionMode by mutableStateOf<String?>(null)
    internal var backActionsInverted by mutableStateOf(false)
    internal var backDoubleTapMs by mutableIntStateOf(500)
    private var evdevMouseOn by mutableStateOf(false)
    private var directCursorOn by mutableStateOf(false)
    internal var padType by mutableStateOf<String?>(null)
    internal var pcKeyboardOpen by mutableStateOf(false)
    internal var achievementsInFront by mutableStateOf<AchievementsInFront?>(null)
    internal var achievementsOpen by mutableStateOf(false)
    private var hudOn by mutableStateOf(false)
    internal var gpuClockPin by mutableStateOf(false)
    internal var hudConfig by mutableStateOf<Map<String, String>>(emptyMap())
    internal var hudColor by mutableStateOf("mint")
    internal var hudOpacity by mutableIntStateOf(70)
    internal var upscaler by mutableIntStateOf(0)
    internal var upscaleSharpness by mutableIntStateOf(2)
    internal var effects by mutableStateOf(ScreenEffects.OFF)
    internal var screenEffectsTarget by mutableStateOf(SCREEN_EFFECTS_TARGET_AUTO)
    internal var screenEffectsProfileRevision by mutableIntStateOf(0)
    internal var steamVrStatus by mutableStateOf<SteamVr.Status?>(null)
    internal var steamVrSwitchedPicture by mutableStateOf(false)
    /**
     * A SteamVR session that lost its GPU device is restarted once by SteamVrRestartActivity,
     * which runs in its own process; later reports of the same loss are ignored.
     */
    private val steamVrRecovery = object {
        private var started = false

        fun detected() {
            if (started) return
            started = true
            Log.w("SessionActivity", "SteamVR lost its device; restarting it")
            startActivity(Intent(this@SessionActivity, com.taldevik.launcher.gpu.SteamVrRestartActivity::class.java))
        }
    }
    internal var glassesSettings by mutableStateOf(Glasses.settings.value)
    internal var glassesOutputActive by mutableStateOf(false)
    private var bottomOutputActive by mutableStateOf(false)
    internal var bottomSwapAvailable by mutableStateOf(false)
    internal var glassesSlot by mutableStateOf<Int>(0)
        private set

    /** The last glasses snapshot we acted on, so identical snapshots don't re-trigger. */
    private var glassesKey: List<Any?>? = null

    /**
     * MainScope is not tied to the activity lifecycle. Coroutines launched here keep running until
     * glassesScope is cancelled explicitly.
     */
    internal val glassesScope = MainScope()

    /**
     * A missing SensorManager counts the same as a device with no rotation-vector sensor: both
     * give false. The value is computed once and then kept for the activity's life.
     */
    private val hasRotationSensor by lazy {
        getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
    }

    private val cardboardPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> updateGlassesScreen() }

    private val screenEffectsProfilePrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> syncActiveScreenEffectsProfile() }

    private val hdrPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> readPrefs() }

    private val shortcutPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            controllerSettings = ControllerPrefs.read(this)
        }

    private var drawerTextureAnisotropy by mutableStateOf<Int?>(null)
    private var drawerTextureLodBias by mutableStateOf<String?>(null)
    internal var lossless by mutableStateOf<Lossless.State>(Lossless.State.NONE)
    private var frameGen by mutableStateOf<FrameGen.Mode>(FrameGen.Mode.OFF)
    internal var frameGenActiveGameId by mutableStateOf<Long?>(null)
    internal var frameGenActiveGameName by mutableStateOf<String?>(null)
    private var frameGenHasGameOverride by mutableStateOf<Boolean>(false)
  private val frameGenRequests = AtomicInteger()
  /**
   * Each new instance takes the next global generation. Only the newest SessionActivity passes the
   * generation checks, so frame-gen work still running for an older instance is dropped.
   */
  private val frameGenActivityGeneration = frameGenGlobalGeneration.incrementAndGet()

  @Volatile
  private var frameGenActivityActive = false

    // Coalesces toggle presses while a forced frame-gen update is pending.
  private val frameGenForcePending = AtomicBoolean(false)

    /** The frame-gen inventory revision last seen (0 = never). */
  @Volatile
  private var frameGenInventoryRevision = 0L

  internal val frameGenInventoryLock = Any()
    /** Set while an inventory retry is scheduled. */
  private val frameGenInventoryRetryScheduled = AtomicBoolean(false)

    /** Set while an inventory refresh is scheduled. */
  private val frameGenInventoryRefreshScheduled = AtomicBoolean(false)

    internal var fexPreset by mutableStateOf<String>("")
    internal var suspendPolicy by mutableStateOf<String>("")
        private set

    internal var steamDownloadsInBackground by mutableStateOf<Boolean>(false)
    internal var oscMode by mutableStateOf<String>("")
    internal var oscRearButtons by mutableStateOf<Boolean>(false)
    internal var oscTrackpads by mutableStateOf<Boolean>(false)
    private var onScreenButtonsVisible by mutableStateOf<Boolean>(true)
    internal var secondScreenMode by mutableStateOf<SecondScreenMode>(SecondScreenMode.NONE)
    /**
     * The list is replaced as a whole; Compose sees a change only when a new list is assigned,
     * not when an existing list is mutated.
     */
    internal var secondScreenDisplays by mutableStateOf<List<SecondScreenDisplay>>(emptyList())
        private set

    internal var selectedSecondScreenDisplay by mutableStateOf<Int>(-1)
    internal val inputWindowDisplays = mutableListOf<Int>()
    private val bottomScreenListener: () -> Unit = { updateBottomGame() }
    private val displayListener = object : DisplayManager.DisplayListener {
        // Any display event rescans every second-screen display and re-reads the display this
        // activity is on; a change also lets pacing follow the refresh of the paced panel.
        override fun onDisplayAdded(displayId: Int) {
            refreshSecondScreenDisplays()
            notifyActivityDisplayStateChanged(displayId)
        }
        override fun onDisplayRemoved(displayId: Int) {
            refreshSecondScreenDisplays()
            notifyActivityDisplayStateChanged(displayId)
        }
        override fun onDisplayChanged(displayId: Int) {
            refreshSecondScreenDisplays()
            notifyActivityDisplayStateChanged(displayId)
            followPanelRefresh(displayId)
        }
    }

    private val refreshSettingObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (CompositorHost.isStarted()) applyFrameGen(true)
        }
    }

    internal var isHomeApp by mutableStateOf<Boolean>(false)
    internal var androidApps by mutableStateOf<List<HomeApp.LaunchableApp>>(emptyList())
    private var padConnected by mutableStateOf<Boolean>(false)
    private val deviceListener = object : InputManager.InputDeviceListener {
        // Connection state is recomputed across all devices, not just the one that changed.
        override fun onInputDeviceAdded(deviceId: Int) {
            logInputDevice("added", deviceId)
            padConnected = controllerConnected()
        }
        override fun onInputDeviceRemoved(deviceId: Int) {
            padConnected = controllerConnected()
            // The cursor a removed mouse owned is hidden once no pointer device is left.
            dropMouseCursor()
            // A removed pen's stroke ends and a barrel key it held is released.
            penStream.deviceRemoved(deviceId)
        }
        override fun onInputDeviceChanged(deviceId: Int) {
            logInputDevice("changed", deviceId)
            padConnected = controllerConnected()
        }
    }

    // Keyboard used by the XR panel to type text and tap keys into the guest.
    private val xrKeys: KeyboardHost by lazy { KeyboardHost(this, SessionActivityImeKeyListener(this), SessionActivityTextInputCommit) }

  internal var repairOffered by mutableStateOf(false)
    private set

    private val panelHeldCheck = Runnable {
        panelHeld = true
        applyOutputPacing()
    }

    /**
     * A single thread runs convar requests one at a time, in the order they were submitted.
     */
    private val gamescopeConvarRequests = Executors.newSingleThreadExecutor()

    // Overlay-plane bitmask wanted by the compositor, and the one last applied.
    @Volatile private var desiredOverlayPlanes = 0

    /**
     * Null means no mask has been applied yet, so the first desired value differs from it, even
     * when that value is 0.
     */
    @Volatile private var appliedOverlayPlanes: Int? = null

    private val contentCadence = ContentCadence()
    /**
     * The content rate goes through contentCadence, which calls syncRefresh itself, rather than
     * calling syncRefresh here directly.
     */
    private val contentRateListener = WaylandCompositor.ContentRateListener { rate ->
        val fps = Math.round(rate)
        uiHandler.post {
            if (contentCadence.note(fps, PerfMode.panelRates(this, mirrorRefreshLimit(), panelHeld))) syncRefresh()
        }
    }

    /**
     * The reported target is discarded; every change only triggers syncRefresh.
     */
    private val refreshTargetListener = WaylandCompositor.RefreshTargetListener { _ -> syncRefresh() }

    /**
     * This listener only records the wanted mask and never applies it, so appliedOverlayPlanes can
     * lag behind it.
     */
    private val overlayPlanesListener = WaylandCompositor.OverlayPlanesListener { planes ->
        desiredOverlayPlanes = planes
    }

    /**
     * What the touchscreen gestures do on the game: clicks (the pointer goes to the finger first),
     * the keyboard, menu and Steam actions, key actions named as in GestureKeys, pointer moves,
     * scrolling and zoom. The recognised gesture is shown for GESTURE_FEEDBACK_MS.
     */
    private val gestureOutput = object : PointerGestures.Output {
        override fun onGesture(gesture: TouchscreenGestures.Gesture) {
            recognizedGesture = gesture
            uiHandler.removeCallbacks(clearRecognizedGesture)
            uiHandler.postDelayed(clearRecognizedGesture, GESTURE_FEEDBACK_MS)
        }

        override fun onAction(action: String, pressed: Boolean, x: Float, y: Float) {
            when (action) {
                "left-click", "left-drag" -> gestureButton(272, pressed, x, y)
                "right-click", "right-drag" -> gestureButton(273, pressed, x, y)
                "middle-click" -> gestureButton(274, pressed, x, y)
                "keyboard" -> if (pressed) togglePrimaryKeyboard()
                "menu" -> if (pressed) drawerOpen = true
                "steam" -> if (pressed) sendSteamGuide()
                else -> GestureKeys.code(action)?.let { code ->
                    // A key is released only if the gesture pressed it.
                    if (pressed) gestureKeysDown += code else if (!gestureKeysDown.remove(code)) return
                    sendGuestKey(code, pressed)
                }
            }
        }

        override fun onPointer(x: Float, y: Float, relative: Boolean) {
            if (!relative) {
                moveGesturePointer(x, y)
                return
            }
            // A relative move is in view pixels; the pointer moves in output pixels.
            val surface = pointerSurfaceRect()
            if (surface.width() <= 0f || surface.height() <= 0f) return
            val (outW, outH) = SessionState.outputSize
            moveInputPointer(x * outW / surface.width(), y * outH / surface.height())
        }

        override fun onPan(action: String, dx: Float, dy: Float) {
            when (action) {
                "scroll" -> fingerScroll(dx, dy)
                "middle-pan" -> moveInputPointer(dx, dy)
                "middle-pan-inverted" -> moveInputPointer(-dx, -dy)
            }
        }

        override fun onZoom(action: String, scale: Float, x: Float, y: Float) {
            if (action != "zoom") return
            gameZoom = (gameZoom * scale).coerceIn(1f, 3f)
            SessionState.gameZoom = gameZoom
            runCatching { WaylandCompositor.nativeSetZoom(gameZoom) }
        }
    }

    /** Moves the pointer to the gesture's finger and remembers where it went. */
    private fun moveGesturePointer(x: Float, y: Float) {
        movePointer(x, y)
        gesturePointerX = x
        gesturePointerY = y
        gesturePointerReady = true
    }

    /** A gesture click: a press first moves the pointer to the finger. */
    private fun gestureButton(code: Int, pressed: Boolean, x: Float, y: Float) {
        if (pressed) moveGesturePointer(x, y)
        sendSceneButton(code, pressed)
    }
    internal val pointerListener = object : PointerGestures.Listener {
        // While the program holds the pointer lock the pad sends relative motion instead.
        override fun onMove(x: Float, y: Float) = if (pointerLocked) moveLockedPointer(x, y) else movePointer(x, y)
        override fun onButton(button: Int, pressed: Boolean, x: Float, y: Float) {
            movePointer(x, y)
            sendSceneButton(button, pressed)
        }
        override fun onWheel(steps: Int) = sendSceneWheel(steps)
        override fun onScroll(dx: Float, dy: Float) = fingerScroll(dx, dy)
        override fun onScrollEnd() = fingerScrollEnd()
        override fun onLongPress() = haptic()
    }
    private val capturedTouchpadListener: PointerGestures.Listener = pointerListener
    internal val capturedTouchpad: TouchpadGestures by lazy {
        TouchpadGestures(PointerGestures.slop(this), capturedTouchpadListener)
    }

    /**
     * This starts as the identity matrix.
     */
    private val capturedPadMatrix = Matrix()

    private val scrollListener = object : ScrollTouchGestures.Listener {
        override fun onScroll(dx: Float, dy: Float) = fingerScroll(dx, dy)
        override fun onButton(button: Int, pressed: Boolean) = sendSceneButton(button, pressed)
        override fun onMove(x: Float, y: Float) = movePointer(x, y)
        override fun onLongPress() = haptic()
    }

    private val padMouseListener = object : PadMouseListener {
        override fun onMove(dx: Float, dy: Float) = moveInputPointer(dx, dy)
        override fun onButton(button: Int, pressed: Boolean) = sendSceneButton(button, pressed)
        override fun onWheel(vertical: Int, horizontal: Int) {
            if (vertical != 0) sendSceneWheel(vertical)
            if (horizontal != 0) sendSceneWheel(horizontal, horizontal = true)
        }
    }
    // Hook for capturing the current game frame as a bitmap.
    private val gameFrame: ((Bitmap) -> Unit) -> Unit = { deliver -> copyGameFrame { bitmap -> bitmap?.let(deliver) } }

    private val gamePictureBounds = FloatArray(4)
    private var touchEditorOpen by mutableStateOf(false)
    // ── Touchscreen guest-click mode ──────────────────────
    internal var screenTapsClick: Boolean = false

    // Direct-touch pipeline.
    private val directTouchSink = object : DirectTouchHold.Touch {
        override fun down(pointerId: Int, x: Float, y: Float) = sendDirectTouch(MotionEvent.ACTION_DOWN, pointerId, x, y)
        override fun move(pointerId: Int, x: Float, y: Float) = sendDirectTouch(MotionEvent.ACTION_MOVE, pointerId, x, y)
        override fun up(pointerId: Int, x: Float, y: Float) = sendDirectTouch(MotionEvent.ACTION_UP, pointerId, x, y)
        override fun cancel() = WaylandCompositor.nativeSendTouch(MotionEvent.ACTION_CANCEL, -1, 0, 0)
    }

  private val orderedImeKeySender: (Int, Boolean) -> Unit = { key, down ->
    WaylandCompositor.nativeSendKeyOrdered(key, down)
  }

  private val maskLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
    placeMirrorMask()
  }

    private val questSteamVrRequest = object : Runnable {
        override fun run() {
            // Only the first attempt fires: it opens SteamVR in the Quest's XR activity. onNewIntent
            // clears the flag when a new SteamVR launch arrives, so the next request can fire again.
            if (SessionState.steamVr && !steamVrAutoTried) {
                steamVrAutoTried = true
                steamVrAction("start")
            }
        }
    }

    // Called when the session ends.
    internal val endListener: (Int) -> Unit = { status -> onSessionEnded(status) }

    // Called on the first painted frame.
    private val firstFrameListener = Runnable {
        SessionState.firstFrameSeen = true
        SessionEvents.markReadyIfPossible()
        runOnUiThread {
            if (::loading.isInitialized) loading.setVisible(false)
            // The game shows: the HUD and the memory read-out start with it.
            if (::hud.isInitialized) hud.start()
            if (::memoryHud.isInitialized) memoryHud.start()
        }
    }

    internal val appTextFocus: Boolean
        get() = wowChat.request != null

    // Stored in the shared session state rather than on this activity.
    internal var dualControlsProvisional: Boolean
        get() = SessionState.secondScreenProvisional
        set(value) { SessionState.secondScreenProvisional = value }

    // A floating drawer or a settings/achievements panel draws over the game, except in the PiP UI.
    internal val panelOverGame: Boolean
        get() = (drawerOpen && !drawerDocked || achievementsOpen || gestureSettingsOpen || inputSettingsOpen) && !pipUi

  /**
   * True from the moment this activity starts an install, even before the shared state shows a
   * component.
   */
  private val installingRuntime: Boolean
    get() = localInstalling || SessionState.installing != null

    internal var automaticPanel: Boolean
        get() = SessionState.secondScreenAutomatic
        set(value) { SessionState.secondScreenAutomatic = value }

    /** Whether this is the LXQt desktop session. */
    private val desktopSession
        get() = loadingMode() == "lxqt"

    /**
     * Whether the in-session drawer menu is open. The value lives in drawerOpenState, so
     * composition observes it.
     */
    internal var drawerOpen: Boolean
        get() = drawerOpenState
        set(value) { drawerOpenState = value }

    /**
     * The open drawer takes the controller, unless it is docked beside the game and the docked
     * menu leaves the controller to the game.
     */
    internal val menuOwnsController: Boolean
        get() = drawerOpen && (!drawerDocked || dockedMenuController)

    /** True when the session runs without the Steam client. */
    private fun noSteamSession(): Boolean = SessionState.mode != "steam"

    // Effects of the session overlay (createSessionOverlay): each runs when its keys change.

    /** A new or restarted session: the compositor zoom follows it. */
    private fun observeSession() = applySessionZoom(this)

    /** The drawer's screen-effects target; "auto" follows the active profile. */
    private fun observeScreenEffects(target: String?) = syncEffectsTarget(target)

    /** A panel, PiP or the chat opened or closed: re-sync which input reaches the session. */
    private fun observeDisplayFlags() = refreshSessionInput()

    /** The bottom screen's output started or stopped: the GPU clock boost follows it. */
    private fun observeBottomOutput() = boostGpuClockForPanel(this, bottomOutputActive)

    /** PiP entered or left: the PiP presentation follows. */
    private fun observePipUi() = SessionPipUiToggle(this).invoke(pipUi)

    /** Steam's keyboard state changed: refresh the desktop keyboard button. */
    private fun observeSteamKeyboard() = SessionDesktopKeyboardButtonUpdate(this).run()

    private fun observeDesktopTextField() = syncDesktopTextField(this)

    private fun observeGameTextField() = syncGameTextField(this)

    /** A typing request from the chat: place the chat sheet. */
    private fun observeTypingRequest() = placeWowChat()

    /** The PC keyboard opened or closed: pads are released and the controls follow. */
    private fun observePcKeyboard() = refreshOnScreenControls(this)

    /** Picture position, scaling, running state, PiP or cardboard changed: re-apply alignment. */
    private suspend fun observeOutputState() = applyGameAlignmentOnce(this)

    /** The overlay left composition: the glasses mirror stops reporting the menu. */
    private fun disposeSessionOverlay() = SessionMenuVisibilityEffect(this).dispose()

    /** The guest asked for a keyboard. */
    private fun onGuestKeyboardRequested() = openBottomKeyboard()

    /** The guest dismissed its keyboard: close the field keyboards on both screens. */
    private fun reassertWindowForInput() {
        secondScreenPresentation?.closeFieldKeyboard()
        dismissFieldKeyboard()
    }

    // Effects of SessionOverlayContent.

    /** The guest's focus changed: follow the game in front. */
    internal suspend fun onGuestFocusChanged() = syncSteamGame()

    internal fun updateTouchPassthrough() = SessionOverlayInputReset(this).execute()

    internal suspend fun watchSteamImportPrompts() = SteamImportPoller(this).execute()

    internal suspend fun onDrawerToggled() = logDrawerFocus()

    internal suspend fun pollSteamVrStatus() =
        SteamVrPoller(true, this).execute()

    internal suspend fun refreshAchievementsInFront() = updateAchievementsInFront(this)

    internal fun onPcKeyboardToggled() = refreshOnScreenControls(this)

    internal fun updateOverlayFocus() = resetPadMouseIfOverlayOpen(this)

    internal suspend fun onAchievementsToggled() = focusSessionOverlay(this)

    internal fun updatePausedFrame() {
        // A pause asks for its picture: taken now, or when the game's output comes back to the phone.
        if (SessionState.suspended) requestPausedFrame()
        resetPauseAnimatedIfIdle(this)
    }

    /** The docked drawer is used by touch only; the controller stays with the game. */
    private val dockedTouchOnly: Boolean
        get() = drawerDocked && !dockedMenuController

    /** The docked menu is shown beside the game but not open. */
    private val dockedMenuIdle: Boolean
        get() = drawerDocked && !drawerOpen

    /**
     * The wait before the next generated drawer repeat: the slow interval at first, the fast one
     * once the direction has been held for DRAWER_REPEAT_ACCELERATION_MS.
     */
    private val drawerRepeatDelayMs: Long
        get() = if (SystemClock.uptimeMillis() - drawerDirectionDownTime >= DRAWER_REPEAT_ACCELERATION_MS)
            DRAWER_FAST_REPEAT_INTERVAL_MS else drawerSlowRepeatIntervalMs

    /** The preferences key of the FPS limit for the running target, or null for the default. */
    private fun fpsLimitKey(): String? = SessionPrefs.fpsLimitKey(SessionState.mode, SessionState.gameId)

    /** Moves the game to the other screen of a dual-screen device. */
    private fun swapBottomScreens() = putGameOnBottom(!gameOnBottom)

    /** Opens the second-screen controls on the screen the session is shown on. */
    private fun openPrimarySecondScreenWindow() = openDualScreenControls()

    /** The repaint of the pacing that follows a refresh-rate change. */
    private fun syncRefresh() = applyOutputPacing()

    /** A short vibration for a recognised press. */
    private fun haptic() {
        window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    // The on-screen key editor the session overlay shows: the keys, the key being edited, and
    // the key picker and layout dialogs.
    internal var screenKeys: ScreenKeys? = null
    internal var screenKeyEdit by mutableStateOf<ScreenKey?>(null)
    internal var screenKeyBind by mutableStateOf<List<Int>?>(null)
    internal var screenKeyDir by mutableStateOf<Int?>(null)
    internal var screenKeyPickerOpen by mutableStateOf(false)
    internal var screenKeyTextFocus by mutableStateOf(false)
    internal var screenLayoutsOpen by mutableStateOf(false)
    internal var screenLayoutNames by mutableStateOf(emptyList<String>())

    /** The names of the saved on-screen key layouts. */
    internal fun layoutNames(): List<String> = ControllerPrefs.screenLayouts(this).keys.sorted()

    /** The leave flood has covered the screen: the session goes to the back and the front end shows. */
    internal fun completeLeave() {
        leaving = false
        if (::pip.isInitialized) pip.background()
        moveTaskToBack(true)
    }

    /** The quit flood has covered the screen: the session stops and the activity closes. */
    internal fun finishFlooded() {
        quitFlooded = true
        quitFrom = null
        SessionService.stop(this)
        finish()
    }

    /** Quit from the paused overlay: the session stops and the activity closes. */
    internal fun quitPausedSession() {
        SessionService.stop(this)
        finish()
    }

    /**
     * Both flags default to false, so a hint built from text alone leaves evenOnSuccess and repair
     * off.
     */
    internal class EndHint(
        val text: String,
        /** Show the ended screen even when the session exited with status 0. */
        val evenOnSuccess: Boolean = false,
        val repair: Boolean = false,
    )


    /**
     * What the drawer's game profile picker needs: the games available to
     * profile ([profiles], as `(appId, name)` pairs), the id of the selected
     * game ([selectedAppId], null when none), the loaded profile ([profile],
     * null when none was loaded), and the error of that load ([error], null
     * on success).
     */
    internal data class DrawerGameProfileResult(
        val profiles: List<Pair<Long, String>>,
        val selectedAppId: Long?,
        val profile: SelectedGameProfile?,
        val error: Exception? = null,
    )

    internal class PackageLines(
        val downloading: Int,
        val downloadingMb: Int,
        val checking: Int,
        val unpacking: Int,
        val topic: LoadingState.Topic,
        val checkingReadable: Boolean,
    )

    /**
     * One request to re-resolve the drawer's game profile: whether it follows Steam, the id asked
     * for, and the game inventory revision it was made at.
     */
    internal data class DrawerGameProfileRefresh(
        val followsSteam: Boolean,
        val requestedAppId: Long?,
        val inventoryRevision: Long,
    )

    /**
     * The drawer profile's last result ([data]), whether a load finished ([loaded]) and whether
     * the last one failed ([failed]). A retry keeps the last data until the new result arrives.
     */
    internal data class DrawerGameProfileState(
        val data: DrawerGameProfileResult? = null,
        val loaded: Boolean = false,
        val failed: Boolean = false,
    ) {
        fun retrying() = copy(loaded = false, failed = false)

        fun failed() = copy(loaded = true, failed = true)

        fun succeeded(result: DrawerGameProfileResult) = DrawerGameProfileState(result, loaded = true)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // The language is applied after super so that the base context is already attached.
        AppLanguage.applyTo(this, newBase)
    }

    override val petBlocked: Boolean
        get() = drawerOpenState || pipUi || pcKeyboardOpen

    private fun picturePortrait(config: Configuration = resources.configuration): Boolean =
        config.orientation == Configuration.ORIENTATION_PORTRAIT

    internal fun applyNotchInset(insets: android.view.WindowInsets? = window.decorView.rootWindowInsets) {
        // Does nothing until sessionRoot has been created.
        if (!::sessionRoot.isInitialized) return
        // The cutout is honoured only for Steam on the main screen. In any other state it is null,
        // so the padding below drops to zero and any earlier notch padding is cleared.
        val cutout =
            if (
                avoidNotch &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                SessionState.mode == "steam" &&
                !pipUi &&
                !isInPictureInPictureMode &&
                glassesScreen == null &&
                bottomGame == null &&
                !activeCardboard.enabled
            ) insets?.displayCutout
            else null
        // A missing cutout gives zero on every side.
        val l = cutout?.safeInsetLeft ?: 0
        val t = cutout?.safeInsetTop ?: 0
        val r = cutout?.safeInsetRight ?: 0
        val b = cutout?.safeInsetBottom ?: 0
        // Padding and the follow-up control layout are applied only when some side actually
        // changes, so repeated inset callbacks with the same values do nothing.
        if (
            sessionRoot.paddingLeft == l &&
            sessionRoot.paddingTop == t &&
            sessionRoot.paddingRight == r &&
            sessionRoot.paddingBottom == b
        )
            return
        sessionRoot.setPadding(l, t, r, b)
        // Posted rather than called directly, so the controls are laid out after the current call
        // returns.
        uiHandler.post { applyUnfoldedControls() }
    }

    /**
     * Width and height left inside any notch padding.
     */
    private fun rootContentWidth(): Int = sessionRoot.width - sessionRoot.paddingLeft - sessionRoot.paddingRight

    private fun rootContentHeight(): Int = sessionRoot.height - sessionRoot.paddingTop - sessionRoot.paddingBottom

    // Runs block with the event shifted into the surface view's coordinates, then restores it.
    private inline fun <T> inSurfaceSpace(event: android.view.MotionEvent, block: () -> T): T {
        // Events are shifted only when the surface view is the output view. Its left and top are
        // relative to its parent, so the shift moves the event into the surface view's own space.
        val dx = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
        // Skipping the offset when there is no shift leaves the event untouched and avoids the
        // try/finally.
        if (dx == 0f && dy == 0f) return block()
        event.offsetLocation(dx, dy)
        try {
            return block()
        } finally {
            // Undo the shift in finally so the caller always gets the event back in its own
            // coordinates, even if block throws.
            event.offsetLocation(-dx, -dy)
        }
    }

    internal fun applyGameAlignment() {
        // The scale mode is pushed only once the compositor is running. Before that, this call has
        // no effect.
        if (!com.taldevik.launcher.wayland.CompositorHost.isStarted) return
        val steamOnScreen =
            SessionState.mode == "steam" &&
                !pipUi &&
                !isInPictureInPictureMode &&
                !activeCardboard.enabled
        // An unknown or empty picturePosition maps to 0, the same value used whenever Steam is not
        // on screen.
        val align =
            if (!steamOnScreen) 0
            else
                when (picturePosition) {
                    "top" -> 3
                    "bottom" -> 4
                    "left" -> 5
                    "right" -> 6
                    else -> 0
                }
        // Integer scaling applies only while Steam is on screen. Every other case uses format 1.
        val format = if (steamOnScreen && integerScaling) 4 else 1
        com.taldevik.launcher.wayland.WaylandCompositor.nativeSetScaleMode(format, align)
    }

    private fun openDeckRing(why: String) {
        val deck = SessionState.deckPad
        // started is null when this is not a deck pad or padBridge is unset. Then the ring is not
        // opened here.
        val started = if (deck) padBridge?.start() else null
        val how =
            when (started) {
                true -> ", ring open"
                false -> ", ring NOT open"
                null -> ", left for first input"
            }
        Log.i("SessionActivity", "deck ring ($why): deck pad $deck$how")
    }

    private fun updatePadMotion() {
        // Motion runs only while resumed, out of picture-in-picture, on a deck pad and with no BLE
        // Steam Controller connected. Any other combination stops it.
        val want = resumed && !pipUi && SessionState.deckPad && !SteamControllerBle.connected
        if (want) padMotion?.start() else padMotion?.stop()
    }

    /**
     * Uses the window manager's default display, the lookup available before API 30.
     */
    private fun currentActivityDisplayId(): Int = windowManager.defaultDisplay.displayId

    /** Re-reads the display this activity is on and publishes it; returns whether it changed. */
    private fun refreshActivityDisplayId(): Boolean {
        // From API 30 the activity's own display is read; a null there falls back to the
        // default-display lookup, which is also the only path on older releases.
        val displayId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.displayId ?: currentActivityDisplayId()
        } else {
            currentActivityDisplayId()
        }
        // The id is compared before it is overwritten, so the result reports a move. The shared
        // session state is updated on every call, even when nothing changed.
        val changed = sessionActivityDisplayId != displayId
        sessionActivityDisplayId = displayId
        SessionState.activityDisplayId = displayId
        return changed
    }

    private fun notifyActivityDisplayStateChanged(changedDisplayId: Int) {
        val displayChanged = refreshActivityDisplayId()
        // Only after start is the service told, and only when this activity moved to another
        // display or the changed display is the one it is on. For example, on display 0 a change
        // to display 2 is dropped, but a move from 0 to 2 is sent.
        if (started && (displayChanged || changedDisplayId == sessionActivityDisplayId)) {
            SessionService.setActivityDisplay(this, sessionActivityDisplayId)
        }
    }

    /** The paced output is the bottom game screen when it is active, else the
     *  glasses screen, else this activity's own display. Only a refresh change
     *  on that display re-applies the pacing. */
    private fun followPanelRefresh(displayId: Int) {
        // Nothing is paced until the compositor is running, so early display events are dropped.
        if (!CompositorHost.isStarted()) return
        // The bottom screen counts only while its output is active. If no candidate yields a
        // display, pacing is left alone.
        val output: Display = bottomGame?.takeIf { bottomOutputActive }?.display
            ?: glassesScreen?.display
            ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay)
            ?: return
        // A refresh change on any other display is ignored, so pacing follows only the panel that
        // frames are actually sent to.
        if (output.displayId != displayId) return // someone else's panel moved
        applyOutputPacing()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These registrations run before the blocking checks below, so they also happen when the
        // activity finishes at once.
        XrPanels.setMenuHost(this)
        AgentGuest.setReadyListener(agentReadyListener)
        AgentAttachments.gameFrame = gameFrame
        // Each early exit sets runtimeRemovalBlocked, finishes and returns before any view, bridge
        // or listener is created.
        if (LinuxRuntimeInstaller.isRemoving() || LinuxRuntimeInstaller.isMaintaining()) {
            runtimeRemovalBlocked = true
            Toast.makeText(this, R.string.session_wait_removal, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // A desktop install is still running and no session is up: wait for it instead of starting one.
        if (savedInstanceState == null && SessionState.installing != null && !SessionState.running) {
            runtimeRemovalBlocked = true
            Toast.makeText(this, R.string.main_wait_desktop_install, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (!SessionState.running && SteamStore.blocksSession(intent)) {
            runtimeRemovalBlocked = true
            Toast.makeText(this, R.string.steam_store_session_wait, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Sign the store engine out on a fresh start when no store download is running.
        if (savedInstanceState == null && !SessionState.running && !SteamStore.downloading()) {
            // The sign-out runs on its own thread so onCreate does not wait for it.
            Thread({ SteamEngine.forget() }, "steam-store-signout").start()
        }
        // A fresh start (idle, or after a failed one) begins a new session record and resets the dual-screen state.
        if (!SessionState.running && SessionState.phase in setOf(SessionPhase.IDLE, SessionPhase.FAILED)) {
            // A missing mode extra means a Steam session.
            val startMode = intent.getStringExtra("mode") ?: "steam"
            SessionState.programArgs = intent.getStringArrayExtra("programArgs")?.toList().orEmpty()
            SessionEvents.begin(this,
                startMode, SessionPaths.label(startMode, intent.getStringExtra("program")))
            SessionState.secondScreenAutoOpened = false
            SessionState.bottomMenu = false
            SessionState.secondScreenProvisional = false
            SessionState.secondScreenAutomatic = false
            // Only the stored value "swapped" puts the game on the bottom screen; any other value
            // keeps it on top.
            SessionState.gameOnBottom = SessionPrefs.dualScreenSessionMode(this) == "swapped"
            gameOnBottom = SessionState.gameOnBottom
        }
        // The launch request from the intent, applied only on a fresh start.
        if (!SessionState.running && SessionState.phase in setOf(SessionPhase.IDLE, SessionPhase.FAILED)) {
            SessionState.program = intent.getStringExtra("program")
            SessionState.programArgs = intent.getStringArrayExtra("programArgs")?.toList().orEmpty()
            SessionState.steamUi = intent.getStringExtra("steamUi")
            SessionState.steamUrl = intent.getStringExtra("steamUrl")
            SessionState.steamVr = intent.getBooleanExtra("steamVr", false)
        } else if (intent.getBooleanExtra("steamVr", false) && SessionState.mode == "steam") {
            // A VR launch on an already-running Steam session switches it to VR.
            SessionState.steamVr = true
        }
        if (SessionState.steamVr) Glasses.prepareSteamVrStart()
        if (intent.action == "com.taldevik.launcher.AGENT_START") SessionEvents.record("agent.start_requested", mapOf("mode" to SessionState.mode))
        SteamVrHealth.begin(this, SessionState.sessionId)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The saved limit is loaded only for a new session; a recreated activity keeps the running
        // session's limit.
        if (!SessionState.running) SessionState.fpsLimit =
            SessionPrefs.savedFpsLimit(this, fpsLimitKey())
        fpsLimit = SessionState.fpsLimit
        val cornerPref = SessionPrefs.drawerCornerTap(this)
        cornerTap = cornerPref
        applyOutputPacing()
        // Like the FPS limit, saved follow scales replace the session's scales only when no
        // session is running.
        if (!SessionState.running) SessionState.followScales =
            SessionPrefs.followScales(this, displayMode(), SessionDisplay.panelSize(this))
        applyFollowChoice()
        applyFollowOrientation(resources.configuration)
        this.sessionFullscreenMode = SessionPrefs.sessionFullscreenMode(this)
        applySessionFullscreen()
        volumeControlStream = AudioManager.STREAM_MUSIC
        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        refreshSecondScreenDisplays()
        if (!LinuxRuntime.isInstalled(this)) Log.i("SessionActivity", "the Linux runtime is not installed; the loading screen installs it")
        val root = object : PointerCaptureFrameLayout(this@SessionActivity) {
            override fun onConfigurationChanged(newConfig: Configuration) {
                super.onConfigurationChanged(newConfig)
                applyFollowChoice()
                applyOutputPacing()
                applyFollowOrientation(newConfig)
            }

            override fun fitSystemWindows(insets: Rect): Boolean {
                // Consume the insets so the children below the root receive none.
                return true
            }
        }
        sessionRoot = root
        // The notch inset is tracked on the decor view's insets.
        window.decorView.setOnApplyWindowInsetsListener { v, insets -> applyNotchInset(insets); v.onApplyWindowInsets(insets) }
        surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        root.addView(surfaceView)
        // Only a change of width or height re-lays out the controls; a move of the same size does
        // not.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Re-lay out the controls once the new root size has been committed.
                uiHandler.post { applyUnfoldedControls() }
            }
        }
        // The controller bridge serves virtual input devices under the session root's dev/input.
        val bridge = PadBridge(File(LinuxRuntime.sessionRoot(this), "dev/input"))
        bridge.setStickDeadZone(ControllerPrefs.deadZone(this))
        // Outside Steam mode the built-in pad is always on; in Steam mode the saved preference
        // decides. The service records the session's mode only later, so the launch's mode is read.
        bridge.setBuiltinPad(loadingMode() != "steam" || SessionPrefs.builtinPad(this))
        padBridge = bridge
        val router = InputRouter(inputOutput)
        bridge.setInputRouter(router)
        DeckControls.setRouter(router)
        physicalInputBindings = PhysicalInputBindings(router)
        inputRouter = router
        if (RedMagicAirTriggers.supported(this)) {
            airTriggerInput = AirTriggerInput(bridge, HoldOnScreenHandler(this), touched = AirTriggerListener(this))
            RedMagicAirTriggers.restore(this)
        }
        refreshInputProfile()
        bridge.setOnChordInput { backQamInput.onChordInput() }
        SessionState.padBridge = bridge
        // JoyConVr needs API 31 or later; on older devices joyConVr stays null and no devices are
        // excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vr = JoyConVr(this, File(filesDir, ".wayland-rt/taldevik-joycon")) { taken, released ->
                // Ignore transitions once joyConVr is gone.
                if (joyConVr == null) return@JoyConVr
                // Devices taken by JoyConVr are removed from the bridge, and released ones come
                // back through a resync of connected controllers.
                taken.forEach { bridge.onDeviceRemoved(it) }
                if (released.isNotEmpty()) bridge.syncConnectedControllers()
                updateHandCamera()
            }
            // The bridge skips every device JoyConVr owns, so one controller is never reported
            // twice.
            bridge.setExcluded { dev -> vr.owns(dev) }
            joyConVr = vr
        }
        SteamControllerBle.setListener {
            uiHandler.post { updatePadMotion(); refreshControls() }
        }
        steamController = SteamControllerBle(this, router)
        steamController!!.start()
        padMotion = PadMotion(this) {
            (if (android.os.Build.VERSION.SDK_INT >= 30) display else windowManager.defaultDisplay)?.rotation ?: Surface.ROTATION_0
        }
        SessionState.deckPadListener = deckPadListener
        openDeckRing("activity created")
        bridge.setOnPlayerInput(::onPadInput)
        // Added after the surface, so the on-screen controls are drawn over it.
        onScreenControls = OnScreenControls(this, bridge).also { oc ->
            oc.setAlpha(onScreenOpacityAlpha())
            oc.updateLayout(primaryInputLayout)
            // Touches the controls do not take are moved into the surface's coordinates and handled there.
            oc.onTouchMiss = miss@{ ev ->
                if (!gestureTouchStreamGate.accepts(GestureTouchStreamGate.Source.ON_SCREEN_CONTROLS, ev)) return@miss
                // Shifts the event by the offset between the two views; with the controls at left
                // 100 and the surface at left 0, x grows by 100.
                ev.offsetLocation((oc.left - surfaceView.left).toFloat(), (oc.top - surfaceView.top).toFloat())
                handleTouch(ev)
            }
            root.addView(oc)
        }

        keyboard = KeyboardHost(this, SessionActivityImeKeyListener(this), SessionActivityTextInputCommit).also { kb ->
            val imeChanged = PrimaryImeChangedListener(this)
            kb.onImeChanged = { visible ->
                imeChanged(visible)
                updateOnScreenControls()
                updatePadMotion()
            }
            root.addView(kb)
        }
        desktopKeyboardButton = DesktopKeyboardButton(this) { showPrimaryKeyboard() }
        root.addView(desktopKeyboardButton!!)
        touchpad = TouchpadGestures(PointerGestures.slop(this), pointerListener)
        directTouchHold = DirectTouchHold(PointerGestures.slop(this), pointerListener, directTouchSink)
        touchSlop = PointerGestures.slop(this)
        // Multi-finger gestures use twice the single-finger slop, since several fingers wander
        // more before the gesture is recognised.
        threeFingerTap = ThreeFingerTap(touchSlop * 2f)
        twoFingerGestures = TwoFingerGestures(touchSlop * 2f, object : TwoFingerGestures.Listener {
            override fun cancelTouch() {
                WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
                directTouchHold.cancel()
                // Leftover scroll amounts are cleared so the next scroll does not start with
                // motion from a cancelled one.
                scrollRestX = 0f
                scrollRestY = 0f
            }
            override fun replay(event: MotionEvent) {
                drawnRect()?.let { forwardTouch(event, it) }
            }
            override fun rightClick(x: Float, y: Float) {
                // Two-finger right click only works when screen taps are set to click.
                if (!screenTapsClick) return
                pointerListener.onLongPress()
                // 273 is the Linux BTN_RIGHT code.
                pointerListener.onButton(273, true, x, y)
                // The release follows 50 ms later, so the press and release reach the compositor
                // as separate button events.
                surfaceView.postDelayed({ pointerListener.onButton(273, false, x, y) }, 50)
            }
            override fun scrollStart(x: Float, y: Float) = scrollListener.onMove(x, y)
            override fun scroll(dx: Float, dy: Float) = fingerScroll(dx, dy)
            override fun scrollEnd() = fingerScrollEnd()
        })
        // This handler uses the platform touch slop, while the other gesture handlers use
        // PointerGestures.slop.
        touchscreenGestures = TouchscreenGestures(ViewConfiguration.get(this).scaledTouchSlop, gestureOutput)
        refreshGestureConfig()
        // Splitting lets one finger stay on the on-screen controls while another reaches the
        // surface.
        root.isMotionEventSplittingEnabled = true
        // Only touchscreen and pen streams reach the gesture handling.
        surfaceView.setOnTouchListener { _, e ->
            if (!e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && PenStream.penIndex(e) < 0) false
            else gestureTouchStreamGate.accepts(GestureTouchStreamGate.Source.SURFACE, e) && handleTouch(e)
        }
        padMouse = PadMouse(padMouseListener)
        bridge.setTouchRoute(object : PadBridge.TouchRoute {
            override fun active(): Boolean =
                // The main thread asks padMouseMode(); other threads read the volatile flag.
                if (Looper.myLooper() == Looper.getMainLooper()) padMouseMode() else padMouseOn
            override fun accept(state: PadState) {
                // Off the main thread the state is copied before it is posted, as the caller may reuse it.
                val main = Looper.myLooper() == Looper.getMainLooper()
                val s = if (main) state else PadState().also { it.copyFrom(state) }
                if (main) padMouse.onTouchPad(s) else uiHandler.post { padMouse.onTouchPad(s) }
            }
        })
        scrollTouch = ScrollTouchGestures(PointerGestures.slop(this),
            ViewConfiguration.get(this).scaledMinimumFlingVelocity.toFloat(), scrollListener)
        applyPlatformPointer(appUiOwnsPointer())
        loading = LoadingState(this, loadingMode() == "steam")
        // On a fresh start, install the runtime, an interrupted desktop install, the desktop or the Proton seed
        // first when needed, then start.
        if (!SessionState.running) {
            val repair = intent.getBooleanExtra("repairRuntime", false)
            // The extra is removed after it is read, so a later read of this intent does not ask
            // for a repair again.
            intent.removeExtra("repairRuntime")
            val needInstall = repair || LinuxRuntimeInstaller.installedVersion(this) == null
            // An interrupted desktop install is checked only when a full runtime install is not
            // already needed.
            val installStranded = !needInstall && DesktopCatalog.interrupted(this).isNotEmpty()
            val desktopApp = intent.getStringExtra("mode") == "lxqt" &&
                (repair || !DesktopCatalog.desktopInstalled(this))
            val startProgram = intent.getStringExtra("program")
            val startMode = intent.getStringExtra("mode")
            // The Proton seed is needed for Steam mode, including a missing mode, or for either of
            // the two Proton launcher programs, and then only when the catalog reports it missing.
            val protonSeed = ((startMode ?: "steam") == "steam" ||
                startProgram == "/usr/local/bin/taldevik-battlenet" ||
                startProgram == "/usr/local/bin/taldevik-proton-run") && DesktopCatalog.protonSeedNeeded(this)
            if (needInstall || installStranded || desktopApp || protonSeed) installThenStart(needInstall, desktopApp, protonSeed, installStranded)
        }
        hud = TaldeVikHudHost(this).apply {
            onConfigChanged = {
                this@SessionActivity.hudConfig = TaldeVikHudConfig.load(this@SessionActivity)
            }
            // A touch on the HUD passes through to an on-screen control under it (screen coordinates).
            passesTouchAt = SessionControlTouchTarget(this@SessionActivity)
            // Attached at the current child count, so it sits above the views added so far and
            // below the layers added later.
            attach(root, root.childCount)
        }
        memoryHud = MemoryHud(this)
        hud.onPresentingWindowChanged = {
            // A change of presenting window re-arms frame generation, forcing it to be applied
            // again.
            CompositorHost.rearmFrameGen { applyFrameGen(force = true) }
        }
        // A session that is already presenting frames shows no loading screen.
        if (SessionState.running && SessionState.firstFrameSeen) {
            loading.setVisible(false)
            hud.start()
            memoryHud.start()
        }
        readPrefs()
        // The flood colour from the intent applies only while the loading screen is visible.
        (intent.getIntExtra("com.taldevik.launcher.FLOOD", 0).takeIf { it != 0 && loading.visible })?.let { flood ->
            floodColor = flood; window.setBackgroundDrawable(ColorDrawable(flood))
        }
        sessionOverlay = createSessionOverlay()
        val qamLayer = object : FrameLayout(this@SessionActivity) {}.apply { addView(sessionOverlay) }
        root.addView(qamLayer)
        if (airTriggerInput != null) {
            // The glow is added last, so it is drawn above every other layer.
            AirTriggerGlow(this).also { glow -> root.addView(glow); airTriggerGlow = glow }
        }
        // The content view is set only after every layer has been added to the root.
        setContentView(root)
        glassesScope.launch {
            Glasses.state.collect { updateTrackingRecovery() }
        }
        glassesScope.launch {
            Glasses.settings.collect { updateTrackingRecovery() }
        }
        glassesScope.launch {
            HandTracking.settings.collect(SessionHandTrackingCollector(this@SessionActivity))
        }
        glassesScope.launch {
            Glasses.state.collect(SessionGlassesStateCollector(this@SessionActivity))
        }
        glassesScope.launch {
            Glasses.settings.collect(SessionGlassesSettingsCollector(this@SessionActivity))
        }
        // Every 100 ms: refresh the tracking recovery and, in "run" mode, reload frame generation when the
        // numeric game id changes.
        glassesScope.launch {
            var lastGameId: String? = null
            while (true) {
                updateTrackingRecovery()
                var gameId: String? = null
                if (SessionState.mode == "run") {
                    // The session's game id is used only when it parses as a Long, for example
                    // "730"; otherwise the intent's gameId is tried under the same rule.
                    gameId = SessionState.gameId?.takeIf { it.toLongOrNull() != null } ?: intent.getStringExtra("gameId")
                        ?.takeIf { it.toLongOrNull() != null }
                    if (gameId != lastGameId) {
                        // Frame generation settings are reloaded for the new game only while the
                        // drawer game profile follows Steam.
                        if (drawerGameProfileFollowState.followsSteam) loadFrameGenFor(gameId?.toLongOrNull())
                        applyFrameGen()
                    }
                }
                delay(100)
                // gameId stays null outside "run" mode, so returning to "run" mode reapplies frame
                // generation even for the same game.
                lastGameId = gameId
            }
        }
        // Every 2 s while a SteamVR session runs, check on the IO dispatcher whether it was lost.
        glassesScope.launch {
            while (true) {
                if (SessionState.running && SessionState.mode == "steam" &&
                    (SessionState.steamVr || steamVrStatus == SteamVr.Status.RUNNING)) {
                    if (withContext(Dispatchers.IO) { SteamVr.lost() }) {
                        // While the session stays lost, this is reported again on every 2 s check.
                        steamVrRecovery.detected()
                    }
                }
                delay(2000)
            }
        }
        pip = SessionPipController(this, SessionPipBoundsProvider(this), { updateOnScreenControls() },
            { intent.getBooleanExtra("returnHome", false) })
        // Every layout pass of the surface refreshes picture-in-picture, since it depends on the
        // drawn rectangle.
        surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> pip.refresh() }
        pip.refresh()
        handleHomeGuideIntent(intent)
        updateOnScreenControls()
        WaylandCompositor.setFirstFrameListener(firstFrameListener)
        WaylandCompositor.setPointerLockListener(pointerLockListener)
        WaylandCompositor.setOverlayPlanesListener(overlayPlanesListener)
        WaylandCompositor.setRefreshTargetListener(refreshTargetListener)
        WaylandCompositor.setContentRateListener(contentRateListener)
        // Readiness is marked only after the compositor listeners and the first-frame listener are
        // in place.
        SessionEvents.markReadyIfPossible()
        SessionState.endListener = endListener
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In picture-in-picture the back press is ignored.
                if (pipUi) return
                // Once loading has ended, back closes the activity instead of reaching the
                // session's menus.
                if (this@SessionActivity::loading.isInitialized && loading.ended) {
                    finish()
                    return
                }
                // Back closes the topmost open layer first, in this order: input settings, drawer
                // (its open inner layer first), achievements, PC keyboard; with none open it
                // counts as a back tap.
                if (inputSettingsOpen) {
                    inputSettingsOpen = false
                } else if (!dockedTouchOnly && !backTaps.pending) {
                    if (drawerOpen) {
                        if (drawerLayerOpen) drawerBackRequests++ else drawerOpen = false
                    } else if (achievementsOpen) {
                        closeAchievements()
                    } else if (pcKeyboardOpen) {
                        pcKeyboardOpen = false
                    } else {
                        backTaps.tap()
                    }
                } else {
                    // In docked touch-only mode, or while a back tap is pending, every back press
                    // counts as another back tap.
                    backTaps.tap()
                }
            }
        })
        // Session watching starts last, after every listener and view it may touch has been set
        // up.
        watchSession()
    }

  private fun readPrefs() {
    val context: Context = this
    pipAutoEnter = SessionPrefs.pipAutoEnter(context)
    unfoldedControls = SessionPrefs.unfoldedControls(context)
    unfoldedControlsWithController = SessionPrefs.unfoldedControlsWithController(context)
    picturePosition = SessionPrefs.picturePosition(context, picturePortrait())
    integerScaling = SessionPrefs.integerScaling(context)
    avoidNotch = SessionPrefs.avoidNotch(context)
    // The notch inset depends on avoidNotch, so it is applied right after that value is read.
    applyNotchInset()
    hudOn = SessionPrefs.hudEnabled(context)
    gpuClockPin = gpuClockHeld()
    blackFrameInsertion = SessionPrefs.blackFrameInsertion(context)
    hdrWanted = SessionPrefs.hdr(context, hdrPrefMode())
    // HDR counts as available only when the probe reports no reason against it.
    hdrAvailable = HdrSupport.probe(context, glassesScreen?.display).reason == null
    hudConfig = TaldeVikHudConfig.load(context)
    hudColor = SessionPrefs.hudColor(context)
    hudOpacity = SessionPrefs.hudOpacity(context)
    upscaler = SessionPrefs.screenEffectsUpscaler(context, screenEffectsProfileIdForTarget(screenEffectsTarget))
    upscaleSharpness = SessionPrefs.upscaleSharpness(context)
    effects = SessionPrefs.screenEffects(context, screenEffectsProfileIdForTarget(screenEffectsTarget))
    applyCardboard(SessionPrefs.cardboard(context))
    // A saved pre-SteamVR cardboard source means the picture was already switched for SteamVR.
    if (SessionPrefs.cardboardSourceBeforeSteamVr(context) >= 0 && !steamVrSwitchedPicture) {
      steamVrSwitchedPicture = true
      steamVrSeenRunning = true
    }
    textureAnisotropy = SessionPrefs.textureAnisotropy(context)
    textureLodBias = SessionPrefs.textureLodBias(context)
    val mode = SessionPrefs.touchMode(context)
    if (touchMode != mode) {
      // Drop every gesture in flight before switching touch modes.
      cancelPen()
      if (::touchpad.isInitialized) touchpad.cancel()
      if (::directTouchHold.isInitialized) directTouchHold.cancel()
      if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
      if (::scrollTouch.isInitialized) scrollTouch.cancel()
      // The native touch call and button releases are only sent once the compositor has started.
      if (CompositorHost.isStarted) {
        WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        // Release BTN_LEFT, BTN_RIGHT and BTN_MIDDLE.
        for (button in listOf(272, 273, 274)) heldButtons.set(1, button, false)
      }
      // The cursor stays visible only in a touchpad mode.
      if (mode == "off" || !usingTouchpad()) cursorVisible = false
    }
    touchMode = mode
    val pen = SessionPrefs.pen(context)
    // A change in pen settings ends any stroke in progress before the new settings apply.
    if (penSettings != pen) cancelPen()
    penSettings = pen
    penStream.sideButton = pen.button
    if (!penSeen && (SessionPrefs.penSeen(context) || PenStream.penConnected())) notePenSeen()
    val effectiveMode = effectiveTouchMode()
    // The gesture gate is compared with the last routed mode, not the raw pref, so it resets only
    // when the effective routing changes.
    if (routedTouchMode != effectiveMode) gestureTouchStreamGate.reset()
    routedTouchMode = effectiveMode
    requestRelativeMouse()
    loadFrameGenFor(frameGenTargetGameId())
    fexPreset = SessionPrefs.fexPreset(context)
    suspendPolicy = SessionPrefs.suspendPolicy(context, SessionState.mode)
    steamDownloadsInBackground = SessionPrefs.steamDownloadsInBackground(context)
    oscMode = SessionPrefs.oscMode(context, SessionState.mode == "steam")
    oscRearButtons = SessionPrefs.oscRearButtons(context)
    oscTrackpads = SessionPrefs.oscTrackpads(context)
    backHold = SessionPrefs.backHold(context)
    dockedMenuController = SessionPrefs.dockedMenuController(context)
    sessionOrientation = SessionPrefs.orientation(context, SessionState.mode)
    dualScreenSessionMode = SessionPrefs.dualScreenSessionMode(context)
    backActionsInverted = SessionPrefs.backActionsInverted(context)
    physicalShortcuts.bindings = PhysicalShortcuts.read(context)
    backDoubleTapMs = SessionPrefs.backDoubleTapMs(context)
    lowLatency = SessionPrefs.lowLatency(context)
    evdevMouseOn = SessionPrefs.evdevMouse(context)
    // Turning evdev mouse off also releases any mouse already taken.
    if (!evdevMouseOn) releaseEvdevMouse()
    directCursorOn = SessionPrefs.directCursor(context)
    padType = SessionPrefs.steamController(context)
  }

  private fun installThenStart(runtime: Boolean, desktop: Boolean, proton: Boolean = false, resume: Boolean = false) {
    // A pending stop blocks any new worker; the shared install state is left untouched.
    if (SessionState.stopRequested) return
    val worker = Any()
    // Each call mints a fresh token, so an older worker that finishes late can still post its
    // result but no longer clears SessionState.installing.
    activeInstallWorker = worker
    localInstalling = true
    SessionState.installing =
      when {
        runtime -> "runtime"
        resume -> "package"
        desktop -> "desktop"
        else -> "proton"
      }
    SessionEvents.transition(
      SessionPhase.INSTALLING_RUNTIME,
      "${SessionState.installing}.installing",
      mapOf("component" to SessionState.installing),
    )
    // Runtime installs and package resumes share the runtime lines; otherwise the lines follow the
    // desktop flag.
    val lines = if (!runtime && !resume) (if (desktop) DESKTOP_LINES else PROTON_LINES) else RUNTIME_LINES
    loading.say(getString(lines.downloading), lines.topic, determinate = true)
    // Start indeterminate until the first progress report arrives.
    loading.setPercent(-1)
    Thread({
      // Hoisted so each branch's failure reason can reach the single failure branch below.
      var failure: String? = null
      // Which component the failure belongs to.
      var failedKind: String? = null
      if (runtime) {
        failure = installRuntime()
        if (failure == null) SessionEvents.record("runtime.ready") else failedKind = "runtime"
      }
      if (failure == null && resume && !SessionState.stopRequested) {
        // Only the token holder updates the shared component name, so a superseded worker cannot
        // overwrite the label of a newer install.
        if (activeInstallWorker === worker) SessionState.installing = "package"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "package.resuming",
          mapOf("component" to "package"),
        )
        // The resume stops as soon as a session stop is requested.
        val cancellation = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancellation
        try {
          // A non-null result is the resume's failure reason, wrapped in the localized message.
          DesktopCatalog.resumeInterrupted(this, cancellation = cancellation, progressListener = progressAsIs())?.let {
            failure = getString(R.string.session_package_resume_failed, it)
          }
        } finally {
          // Clear the shared cancellation only if it is still this one; a newer worker may have
          // installed its own.
          if (SessionState.installCancellation === cancellation) SessionState.installCancellation = null
        }
        if (failure == null) SessionEvents.record("package.ready") else failedKind = "package"
      }
      // After a runtime or package step, skip the desktop install when it is already on disk.
      if (failure == null && desktop && !SessionState.stopRequested &&
        (!(runtime || resume) || !DesktopCatalog.desktopInstalled(this))
      ) {
        if (activeInstallWorker === worker) SessionState.installing = "desktop"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "desktop.installing",
          mapOf("component" to "desktop"),
        )
        failure = installDesktop()
        if (failure == null) SessionEvents.record("desktop.ready") else failedKind = "desktop"
      }
      if (failure == null && proton && !SessionState.stopRequested) {
        if (activeInstallWorker === worker) SessionState.installing = "proton"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "proton.installing",
          mapOf("component" to "proton"),
        )
        // A Proton problem is only a warning: it is recorded as skipped and never sets failure, so
        // the session still starts.
        val warning = installProton()
        if (warning == null) SessionEvents.record("proton.ready") else SessionEvents.record("proton.skipped", mapOf("reason" to warning))
      }
      // Snapshot the results into vals so the posted block reads the final values.
      val failureReason = failure
      val failedComponentKind = failedKind
      uiHandler.post {
        localInstalling = false
        // Only the newest worker resets the shared install state; a stale one just drops its local
        // flag.
        if (activeInstallWorker === worker) {
          activeInstallWorker = null
          SessionState.installing = null
        }
        // A stop request outranks a failure, so a cancelled start finishes the activity instead of
        // showing the ended screen.
        if (SessionState.stopRequested) {
          // Keep the stop request while a newer install worker is still active.
          if (activeInstallWorker == null) SessionState.stopRequested = false
          SessionEvents.transition(SessionPhase.IDLE, "session.cancelled")
          collectStartArtifacts("session start cancelled")
          finish()
        } else if (failureReason != null) {
          // Fail the whole start and land on the Loading screen's ended state.
          val diagnostic =
            when (failedComponentKind) {
              "runtime" -> "RUNTIME_INSTALL_FAILED"
              "package" -> "PACKAGE_RESUME_FAILED"
              else -> "DESKTOP_INSTALL_FAILED"
            }
          SessionEvents.fail(diagnostic, failureReason)
          collectStartArtifacts("session start failed")
          loading.showEnded(failureReason)
          focusEndedScreen()
        } else {
          loading.setPercent(-1)
          // Indeterminate while the session itself starts.
          loading.say(getString(R.string.session_starting_session), LoadingState.Topic.SESSION, determinate = false)
          val holder = outputHolder()
          // Start now if the surface is already up; otherwise surfaceCreated starts it later.
          if (holder.surface?.isValid == true) surfaceCreated(holder)
        }
      }
    }, "runtime-install").start()
  }

  private fun collectStartArtifacts(reason: String) {
    // Nothing to collect without a run directory from SessionPaths; collection runs off the UI thread.
    val runDir = SessionPaths.take() ?: return
    // Collection outlives this method and may outlast finish(), so it uses the application
    // context.
    val appContext = applicationContext
    Thread({
      SessionArtifacts.collect(appContext, runDir, reason)
      // The run directory is released only after its artifacts have been collected.
      SessionPaths.release(appContext, runDir)
    }, "session-failure-artifacts").start()
  }

  /** [mb] is the download size in MB; when it and the percent are known, the downloading line
   *  shows the MB done out of the total. */
  private fun progressFor(
    lines: PackageLines,
    mb: Long,
  ) = object : LinuxRuntimeInstaller.ProgressListener {
    // The step-less form counts as OTHER, which shows the unpacking line.
    override fun onProgress(
      stage: String,
      percent: Int,
    ) = onProgress(LinuxRuntimeInstaller.Step.OTHER, stage, percent)

    override fun onProgress(
      step: LinuxRuntimeInstaller.Step,
      stage: String,
      percent: Int,
    ) {
      // Progress can arrive on the install thread, so the UI update is posted to the main looper.
      uiHandler.post {
        loading.setPercent(percent)
        when (step) {
          LinuxRuntimeInstaller.Step.DOWNLOADING ->
            if (percent >= 0 && mb > 0) {
              // Long arithmetic, truncated. For example, 37% of 850 MB gives 314 MB done.
              val done = percent * mb / 100
              loading.say(getString(lines.downloadingMb, done, mb), lines.topic, true)
            } else {
              loading.say(getString(lines.downloading), lines.topic, true)
            }
          LinuxRuntimeInstaller.Step.VERIFYING ->
            loading.say(getString(lines.checking), lines.topic, lines.checkingReadable)
          else -> loading.say(getString(lines.unpacking), lines.topic, true)
        }
      }
    }
  }

  /** Progress listener that shows the installer's own stage text and percent as they are. */
  private fun progressAsIs(): LinuxRuntimeInstaller.ProgressListener =
    LinuxRuntimeInstaller.ProgressListener { stage, percent ->
      uiHandler.post {
        loading.setPercent(percent)
        loading.say(stage, LoadingState.Topic.RUNTIME, true)
      }
    }

    /**
     * Returns null on success, otherwise a message for the user.
     */
    private fun installRuntime(): String? {
        val release = LinuxRuntimeInstaller.fetchRelease()
        // A null release means the catalog could not be read; the failure is recorded with the
        // catalog error before returning.
        if (release == null) {
            SessionEvents.record(
                "runtime.failed",
                mapOf("step" to "catalog", "reason" to LinuxRuntimeInstaller.catalogError()),
            )
            return getString(R.string.session_runtime_catalog_unreachable)
        }
        // Starting the install service is best effort; the install runs either way.
        runCatching {
            RuntimeInstallService.start(this, release)
        }
        val installed = LinuxRuntimeInstaller.install(
            this,
            release,
            progressFor(RUNTIME_LINES, release.size / 1_000_000),
        )
        // The catalog and install steps are recorded separately so each failure carries its own
        // reason.
        if (!installed) {
            SessionEvents.record(
                "runtime.failed",
                mapOf("step" to "install", "reason" to LinuxRuntimeInstaller.installError()),
            )
            return getString(R.string.session_runtime_install_failed)
        }
        // Runs only after a successful install.
        SessionFiles.ensureDirtStandIn(this@SessionActivity)
        return null
    }

    /** Download + install the default desktop. Mirrors installRuntime. */
    private fun installDesktop(): String? {
        // Shows the downloading line before the catalog is read.
        uiHandler.post {
            loading.setPercent(-1)
            loading.say(getString(DESKTOP_LINES.downloading), DESKTOP_LINES.topic, true)
        }
        val entry = DesktopCatalog.desktopEntry(this)
        val cancel = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancel
        try {
            val failure = DesktopCatalog.install(
                this, entry, cancel,
                progressFor(DESKTOP_LINES, entry.size / 1_000_000),
            )
            return failure?.let { getString(R.string.session_desktop_install_failed, it) }
        } finally {
            // Clear the shared cancellation only if it is still this one, so a newer install's
            // handle is not dropped.
            if (SessionState.installCancellation === cancel) SessionState.installCancellation = null
        }
    }

    /**
     * Returns the install's own failure text, or null, unlike installDesktop, which wraps the
     * failure in a string resource.
     */
    private fun installProton(): String? {
        uiHandler.post {
            loading.setPercent(-1)
            loading.say(getString(PROTON_LINES.downloading), PROTON_LINES.topic, true)
        }
        val cancel = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancel
        try {
            val seed = DesktopCatalog.fetch("https://components.example/steam-seed.json", cancel)
            val entry = seed?.firstOrNull { it.id == "proton-arm64" }
                ?: return if (cancel.asBoolean) "cancelled" else "catalog unreachable"
            return DesktopCatalog.install(
                this, entry, cancel,
                progressFor(PROTON_LINES, entry.size / 1_000_000),
            )
        } finally {
            // Clear the shared cancellation only if it is still this one, so a newer install's
            // handle is not dropped.
            if (SessionState.installCancellation === cancel) SessionState.installCancellation = null
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only the output surface drives the compositor.
        if (holder != outputHolder()) return
        // A cancelled, failed or ended session must not start the compositor.
        if (installingRuntime || SessionState.stopRequested || ended || loading.ended) return
        val home = filesDir
        if (!SessionState.running) {
            SessionEvents.transition(SessionPhase.STARTING_COMPOSITOR, "compositor.starting")
        }

        // The XKB keymap the compositor needs.
        val waylandDir = File(home, ".wayland-rt").apply { mkdirs() }
        FileUtils.copyAsset(this, "wayland/keymap.xkb", File(waylandDir, "keymap.xkb"))
        // Publish the VR controller and SteamVR launch files before the guest starts.
        VrControllers.publish(this)
        QuestSteamVrLaunch.publish(this)

        val setup = TurnipDriver(this)
        DriverSetupLog.write(this, "surface.driver-setup")
        // The display choice and driver trial are set only for the first start; an attached host
        // keeps them.
        if (!CompositorHost.isStarted) {
            CompositorHost.displayChoice = SessionPrefs.androidDriver(this)
            AutoDriverTrial.displayStarting(this, SessionPrefs.androidDriver(this))
        }
        // Null when the host is already started, so the driver path and library name passed to
        // startOrAttach are null too.
        val resolved = if (CompositorHost.isStarted) null else setup.install()

        // The output size before this surface, compared against the new one below.
        val previousOutput = SessionState.outputSize
        // The live surface size wins; without one, a running session keeps its
        // output and a new one takes the Glasses or the natural output size.
        val winSize = windowOutputSize(holder.surfaceFrame.width(), holder.surfaceFrame.height())
        // Preference order is the live window size, then the previous output for a running
        // session, then the Glasses size, then the natural output size.
        val output = winSize ?: if (SessionState.running) previousOutput
                     else glassesOutputSize() ?: outputSize()
        SessionState.outputSize = output
        // Read this display's actual rate before the session starts.
        if (!SessionState.running) SessionState.refreshHz = refreshHz(holder)
        // The upscale factor for the HUD: panel pixels per pixel the compositor renders.
        val panel = panelBounds()
        // Longer panel side over longer output side, with the divisor floored at 1 so a zero
        // output cannot divide by zero. A 2400x1080 panel over a 1280x720 output gives 1.875.
        SessionState.upscaleRatio = panel.width().coerceAtLeast(panel.height()).toFloat() /
            maxOf(output.first, output.second).coerceAtLeast(1).toFloat()
        // Publish the game environment off the UI thread.
        Thread({
            // Failures are logged on that thread and never reach the surface setup.
            runCatching { GameEnvironmentStore.publish(this) }.onFailure {
                Log.e("SessionActivity", "Could not update game environment", it)
            }
        }, "game-env-publish").start()
        // Applied before the host starts below, and again once it is bound.
        applyGameAlignment()
        // Only a host that is not yet started gets probed for HDR.
        val hdrProbe = if (CompositorHost.isStarted) null else HdrSupport.probe(this, glassesScreen?.display)
        // Only updated when a probe ran; otherwise the earlier value stays.
        if (hdrProbe != null) SessionState.hdrDisplay = hdrProbe.reason == null
        // Push the effects + current upscaler before the compositor starts.
        val profileId = currentScreenEffectsProfileId()
        val initialUpscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        val initialEffects = SessionPrefs.screenEffects(this, profileId)
        WaylandCompositor.nativeSetUpscaler(initialUpscaler)
        WaylandCompositor.nativeSetUpscaleSharpness(SessionPrefs.upscaleSharpness(this))
        initialEffects.push(initialUpscaler)
        // Seed Cardboard from the saved setting.
        val initialCardboard = effectiveCardboard(SessionPrefs.cardboard(this))
        activeCardboard = initialCardboard
        pushCardboard(initialCardboard)
        // Pose files for Cardboard head tracking and spatial tracking.
        WaylandCompositor.nativeSetCardboardPoseFile(
            File(filesDir, ".wayland-rt/taldevik-headpose").path)
        SpatialTracking.attachPublisher(
            File(filesDir, ".wayland-rt/taldevik-spatialpose").path)
        // A new session gets its own compositor log; a recreated surface keeps the old one.
        if (!SessionState.running) {
            val compLog = File(SessionPaths.beginOrCurrent(this), "wayland.log")
            WaylandCompositor.setSessionLogFile(compLog)
            // Also hand the native layer that path directly.
            try { Os.setenv("DD_WAYLAND_LOG", compLog.path, true) }
            catch (e: Exception) { Log.w("SessionActivity", "could not point the compositor's log at $compLog", e) }
        }
        val hdrRequest = hdrPrefMode()
        if (hdrProbe != null) {
            WaylandCompositor.nativeSetHdrDisplay(
                hdrProbe.displayId, hdrProbe.name, hdrProbe.formats,
                hdrProbe.hdr10, hdrProbe.maxLuminance, hdrProbe.maxAverageLuminance,
                hdrProbe.minLuminance, hdrProbe.ratioAvailable,
                hdrProbe.ratio, Build.VERSION.SDK_INT
            )
            // HDR is usable unless something blocks it.
            val hdrCapable = HdrSupport.blocked(this) == null
            // A probe reason means the output is tone-mapped.
            val toneMapActive = hdrCapable && hdrProbe.reason != null
            SessionState.hdrCapable = hdrCapable
            if (hdrCapable) {
                try { Os.setenv("TALDEVIK_WAYLAND_HDR", "1", true) }
                catch (e: Exception) { Log.w("SessionActivity", "TALDEVIK_WAYLAND_HDR", e) }
            }
            // Request mode: 3 tone-mapped, 1 available, 0 unavailable.
            WaylandCompositor.nativeSetHdrRequest(
                if (toneMapActive) 3 else if (hdrCapable) 1 else 0,
                "$hdrRequest session settings",
                hdrCapable,
                false,
            )
            val hdrState = when {
                toneMapActive -> "tone-mapped (${hdrProbe.reason})"
                hdrCapable -> "available"
                else -> "unavailable"
            }
            // An empty format value is logged as SDR.
            val formatNames = hdrProbe.formats.ifEmpty { "SDR" }
            Log.i("SessionActivity", "hdr: $hdrState · display $formatNames")
        }
        // A new session applies the HDR setting and picks the output path;
        // HDR output always goes zero-copy.
        if (!SessionState.running) {
            // HDR is on only when the display is capable and the saved setting asks for it; once
            // on, zero-copy is forced regardless of its own setting.
            val hdrOn = SessionState.hdrCapable &&
                SessionPrefs.hdr(this, hdrRequest)
            SessionState.hdr = hdrOn
            WaylandCompositor.nativeSetHdrOutput(hdrOn)
            WaylandCompositor.nativeSetZeroCopy(hdrOn ||
                (SessionPrefs.zeroCopy(this, hdrRequest) && composedOutputFree()))
            Log.i("SessionActivity", "hdr: ${if (hdrOn) "on" else "off"} for this $hdrRequest session")
        }
        DriverSetupLog.write(this, "compositor.start driver=$resolved")
        CompositorHost.startOrAttach(
            this, holder.surface, waylandDir.path,
            resolved?.let { setup.driverPath(it) }, resolved?.let { setup.libraryName(it) },
            applicationInfo.nativeLibraryDir,
            output.first, output.second, refreshHz(holder), compositorFpsLimit(),
            outputFpsLimit(),
        )
        onOutputAttached(holder)
        // A running session whose output size changed with this surface gets resized.
        if (SessionState.running && output != previousOutput) {
            Log.i(
                "SessionActivity",
                "output resized: ${previousOutput.first}x${previousOutput.second} -> " +
                    "${output.first}x${output.second} on a new surface",
            )
            WaylandCompositor.nativeResizeOutput(output.first, output.second)
        }
        // Recorded only for a new session; a recreated surface attaches silently.
        if (!SessionState.running) {
            SessionEvents.record("compositor.started")
        }

        if (!SessionState.running) {
            SessionEvents.transition(SessionPhase.STARTING_GUEST, "guest.starting")
            // Only a new session starts the guest.
            SessionService.start(
                this,
                intent.getStringExtra("mode") ?: "steam",
                intent.getStringExtra("program"),
                intent.getStringExtra("steamUi"),
                intent.getStringExtra("steamUrl"),
                intent.getStringArrayExtra("programArgs"),
                intent.getStringExtra("gameId"),
                sessionActivityDisplayId,
                intent.getBooleanExtra("com.taldevik.launcher.FRONTEND_STEAM_GAME", false),
            )
            // Record the launched game as played.
            intent.getStringExtra("com.taldevik.launcher.PLAYED_GAME")?.let { Library.recordPlayed(this, it) }
            // A GPU clock pin set in Setup holds for the session.
            Thread { synchronized(GpuClockPin) { GpuClockPin.sync(applicationContext)?.let { Log.i("SessionActivity", it) } } }.start()
        }
        // Apply frame generation now that the compositor is bound.
        applyFrameGen()
        // Re-apply alignment now that the compositor is bound.
        applyGameAlignment()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder != outputHolder()) return
        // Only counts as a resize once a size has been recorded; the first call after startup,
        // with surfaceW still 0, just stores the size.
        val changed = surfaceW != 0 && (width != surfaceW || height != surfaceH)
        surfaceW = width; surfaceH = height
        if (changed) {
            // The window just resized: cancel any half-finished gesture, then
            // re-bind the compositor to the new surface.
            cancelTouchGestures()
            Log.i("SessionActivity", "surface resized to ${width}x$height - rebinding the compositor")
            // Frame generation is re-applied inside the callback, once the compositor is bound to
            // the new surface.
            CompositorHost.resize(holder.surface) {
                // Re-apply frame generation for the new surface.
                applyFrameGen(true)
            }
            // Resize the compositor's output to the new window.
            resizeOutputForWindow(width, height)
        }
    }

    /**
     * What the live window's geometry should drive the compositor's output to,
     * or null to leave it untouched. Off while in picture-in-picture, where the
     * tiny window must never become the output.
     */
    private fun windowOutputSize(w: Int, h: Int): Pair<Int, Int>? = when {
        // Immersive mode renders at the flat panel's size, widened for VR when
        // the Steam screen is shown.
        XrPanels.immersiveActive -> {
            // Falls back to the current output when no flat size was saved.
            val base = immersiveFlatSize ?: SessionState.outputSize
            if (steamScreenShown()) vrOutputSize(base) else base
        }
        // Immersive mode is matched before this guard, so it still sets a size when the window is
        // zero-sized or in picture-in-picture.
        w <= 0 || h <= 0 || isInPictureInPictureMode -> null
        // Full-screen game: follow the screen, or take the window's even size
        // for the "screen" resolution; other presets leave the output alone.
        bottomGame != null -> when {
            // Controls below are never wanted here, since the game fills the window.
            SessionState.followScreen ->
                SessionDisplay.followSize(w, h, false, SessionState.followScale)
            // Clearing the low bit rounds each side down to even, so a 1081x2401 window gives
            // 1080x2400.
            resolutionChoice() == "screen" -> (w and 1.inv()) to (h and 1.inv())
            else -> null
        }
        SessionState.followScreen ->
            SessionDisplay.followSize(w, h, controlsBelowWanted(), SessionState.followScale)
        // The Glasses panel keeps its own size, not the window it is shown in.
        glassesScreen != null -> null
        else -> outputSize()
    }

    /** Leave the immersive view, if active, before a dialog opens. */
    private fun leaveImmersiveForDialog() {
        if (XrPanels.immersiveActive) XrPanels.leaveImmersive()
    }

    private fun steamScreenShown(): Boolean {
        if (SessionState.mode != "steam") return false
        val focus = AgentGuest.focus(this) ?: return false
        return XrSteamScreen.shown(
            if (focus.isNull("focusedApp")) null else focus.optLong("focusedApp"),
            focus.optJSONArray("focusableApps")?.let { a -> (0 until a.length()).map { a.optLong(it) } },
        )
    }

    /** Scales an output under 1080 lines up to 1080, keeping the aspect with an even width. */
    private fun vrOutputSize(flat: Pair<Int, Int>): Pair<Int, Int> {
        if (flat.second >= 1080) return flat
        // Clearing the low bit keeps the width even. 1280x720 gives 1280*1080/720 = 1920, so
        // 1920x1080, and 1366x768 gives 1920.9, which truncates to 1920. The Long math keeps the
        // product from overflowing, and a zero height is divided as 1.
        return ((flat.first.toLong() * 1080 / flat.second.coerceAtLeast(1)).toInt() and 1.inv()) to 1080
    }

    internal fun resizeOutputForWindow(width: Int, height: Int) {
        val size = windowOutputSize(width, height) ?: return
        applyOutputSize(size)
    }

    internal fun applyOutputSize(size: Pair<Int, Int>) {
        // Until the compositor starts, the stored output size is left as it is.
        if (!CompositorHost.isStarted()) return
        // An unchanged size returns here, so nothing is logged and the native output is not
        // resized again.
        if (size == SessionState.outputSize) return
        Log.i(
            "SessionActivity",
            "output resized: ${SessionState.outputSize.first}x${SessionState.outputSize.second} -> ${size.first}x${size.second}",
        )
        SessionState.outputSize = size
        val bounds = panelBounds()
        // The longest panel side is divided by the longest output side. A 2400x1080 panel with a
        // 1280x720 output gives 1.875.
        SessionState.upscaleRatio = maxOf(bounds.width(), bounds.height()).toFloat() /
            maxOf(size.first, size.second).coerceAtLeast(1)
        WaylandCompositor.nativeResizeOutput(size.first, size.second)
    }

    /**
     * Showing glasses always selects the landscape scale.
     */
    private fun followPortrait(): Boolean =
        glassesScreen == null && SessionPrefs.portrait(this, SessionState.mode)

    private fun applyFollowChoice() {
        val scales = SessionState.followScales
        // The first scale is used in landscape and the second in portrait. A null scale turns
        // following off and leaves the scale at 1.0.
        val scale = if (followPortrait()) scales.second else scales.first
        SessionState.followScreen = scale != null
        SessionState.followScale = scale ?: 1.0f
    }

    private fun applyFollowOrientation(config: Configuration) {
        val orientation = SessionPrefs.windowOrientation(
            this, SessionState.followScreen, config.smallestScreenWidthDp, SessionState.mode,
        )
        if (requestedOrientation != orientation) requestedOrientation = orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen is not reapplied in picture-in-picture.
        if (!pipUi && !isInPictureInPictureMode) applySessionFullscreen(newConfig)
        this.picturePosition = SessionPrefs.picturePosition(this, picturePortrait(newConfig))
        // The display is only pushed to the service once the session has started and the id has
        // changed.
        if (refreshActivityDisplayId() && started) {
            SessionService.setActivityDisplay(this, sessionActivityDisplayId)
        }
        // Gestures in flight are dropped, since the window geometry can change with the
        // configuration.
        cancelTouchGestures()
        applyFollowChoice()
        applyFollowOrientation(newConfig)
        applyNotchInset()
        applyUnfoldedControls()
        // The resize comes last so it sees the follow choice and orientation just applied.
        resizeOutputForWindow(surfaceW, surfaceH)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Callbacks for any other holder are ignored.
        if (holder !== outputHolder()) return
        cancelOutputTouches()
        // The window size is cleared while no surface exists, so later resizes see 0x0.
        surfaceW = 0
        surfaceH = 0
        glassesOutputActive = false
        bottomOutputActive = false
        if (CompositorHost.isStarted()) WaylandCompositor.nativeSetCursorComposite(false)
        CompositorHost.detach(holder.surface)
        // Recovery is posted so it runs after this callback returns rather than inside it.
        bottomGame?.takeIf { it.holder === holder }?.let { screen ->
            uiHandler.post { recoverBottomOutput(screen) }
        }
    }

    internal fun cancelTouchGestures() {
        if (::touchscreenGestures.isInitialized) touchscreenGestures.cancel()
        if (::touchpad.isInitialized) touchpad.cancel()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        if (::scrollTouch.isInitialized) scrollTouch.cancel()
        // A touch or pen stroke still down is marked dismissed.
        if (sessionTouchDown || penDown) dismissTouch = true
        // This runs after the dismiss check, because it clears penDown and the check reads it.
        cancelPen()
        scrollTouchGesture = false
        gesturePointerReady = false
    }

    internal fun cancelPen(releaseKey: Boolean = false) {
        penStream.cancel(releaseKey)
        penDown = false
    }

    private fun notePenSeen() {
        penSeen = true
        SessionPrefs.setPenSeen(this)
    }

    /** Bounds of the whole panel, whatever size the window has. */
    private fun panelBounds(): Rect =
        if (Build.VERSION.SDK_INT >= 30) windowManager.maximumWindowMetrics.bounds
        else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }

    internal fun displayMode(): String =
        SessionPrefs.displayMode(
            this,
            intent.getStringExtra("mode") ?: "steam",
            intent.getStringExtra("program"),
        )

    private fun portraitOutput(): Boolean =
        SessionPrefs.portrait(this, SessionState.mode) && !controlsBelowWanted()

    internal fun outputSize(): Pair<Int, Int> {
        val panel = SessionDisplay.panelSize(this)
        return SessionDisplay.resolveChoice(
            panel, resolutionChoice(), portraitOutput(),
        )
    }

    /** Programs that draw at panel size run at "screen" until a resolution has been chosen for them. */
    internal fun resolutionChoice(
        portrait: Boolean = SessionPrefs.portrait(this, SessionState.mode),
    ): String {
        val mode = displayMode()
        val program = intent.getStringExtra("program")
        return if (intent.getStringExtra("mode") == "run" && Library.drawsAtPanel(program) &&
            !SessionPrefs.resolutionChosen(this, mode, portrait)
        ) {
            "screen"
        } else {
            SessionPrefs.resolutionChoice(this, mode, SessionDisplay.panelSize(this), portrait)
        }
    }

    internal fun refreshHz(): Float = refreshHz(null)

    internal fun refreshHz(holder: SurfaceHolder?): Float {
        // With a holder, only the bottom screen owning that holder counts. Without one, the bottom
        // screen counts only while its output is active. Rates of 1 Hz or less are ignored.
        bottomGame?.takeIf { if (holder != null) holder == it.holder else bottomOutputActive }?.hz?.takeIf { it > 1f }?.let {
            return it.coerceAtMost(PerfMode.peakRefreshCap(this))
        }
        // The glasses' rate is returned without the phone's peak cap.
        glassesScreen?.hz?.takeIf { it > 1f }?.let { return it }
        val d = if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
        val preferredModeId = window.attributes.preferredDisplayModeId
        // A preferred mode id of 0 matches no mode.
        val probedPreferred = d?.supportedModes?.firstOrNull { preferredModeId != 0 && it.modeId == preferredModeId }?.refreshRate
        val probedActive = d?.mode?.refreshRate?.takeIf { it > 1f }
        // A mirror limit of 0 or less means no limit.
        val mirrorLimit = mirrorRefreshLimit().takeIf { it > 0 }?.toFloat() ?: Float.POSITIVE_INFINITY
        // The lowest probed rate is capped by the peak cap and the mirror limit. Preferred 120,
        // active 90, cap 120 and mirror limit 60 give 60. With no probed rate, 60 is the starting
        // point.
        val live = minOf(
            listOfNotNull(probedPreferred, probedActive).minOrNull() ?: 60f,
            minOf(PerfMode.peakRefreshCap(this), mirrorLimit),
        )
        return if (live > 1f) live else 60f
    }

    private fun hdrPrefMode(): String =
        SessionPrefs.prefMode(if (SessionState.running) SessionState.mode else intent.getStringExtra("mode") ?: "steam")

    private fun blackFrameInsertionAvailable(): Boolean {
        // The glasses' own modes decide, without the phone's peak cap.
        glassesScreen?.display?.let { glassesDisplay ->
            return (glassesDisplay.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f) >= 100f
        }
        // The bottom screen's display is used only while its output is active. Otherwise the
        // window's display is used.
        val d = bottomGame?.takeIf { bottomOutputActive }?.display
            ?: if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
        // Modes up to 120 Hz under a 90 Hz peak cap count as 90, so black frame insertion is
        // unavailable.
        return (d?.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f)
            .coerceAtMost(PerfMode.peakRefreshCap(this)) >= 100f
    }

    internal fun mirrorRefreshLimit(): Int =
        GlassesRendering.mirrorRefreshLimit(glassesSettings, glasses, glassesScreen != null)

    /** Only applies while this window's own display is the output. */
    internal fun hostFrameCap(): Int {
        // 0 means no host cap, which applies when glasses or the bottom screen drive the output.
        if (glassesScreen != null || bottomOutputActive) return 0
        val d = (if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay)
            ?: return 0
        @Suppress("DEPRECATION")
        return SessionPrefs.hostFrameCap(d.refreshRate, d.mode.refreshRate)
    }

    internal fun compositorFpsLimit(): Int =
        SessionPrefs.compositorFpsLimit(mirrorRefreshLimit(), if (noSteamSession()) SessionState.fpsLimit else 0, hostFrameCap())

    // Same limit as the compositor's, without the host frame cap.
    private fun outputFpsLimit(): Int =
        SessionPrefs.compositorFpsLimit(mirrorRefreshLimit(), if (noSteamSession()) SessionState.fpsLimit else 0)

    // The volatile mode is read once so the rate math and pacedFrameGenMode agree.
    internal fun applyOutputPacing() {
        val applied = appliedFrameGenMode
        pacedFrameGenMode = applied
        val limit = outputFpsLimit()
        val panel = PerfMode.contentRate(
            PerfMode.pacedRate(limit, guestFrameRate, guestRefresh, contentCadence.rate),
            applied?.outputFactor ?: 1,
            applied?.target ?: 0,
        )
        // The guest refresh is passed only when no fps limit applies.
        Log.i("SessionActivity", "perf: ${PerfMode.apply(this, panel, mirrorRefreshLimit(), if (limit > 0) 0 else guestRefresh, panelHeld)}")
        // Each call restarts the 2.5 s wait. If it elapses with no further call, panelHeld is set
        // and pacing runs once more, this time without reposting the check.
        uiHandler.removeCallbacks(panelHeldCheck)
        if (!panelHeld) uiHandler.postDelayed(panelHeldCheck, 2500L)
        if (CompositorHost.isStarted()) {
            WaylandCompositor.nativeSetPanelRates(
                if (glassesScreen == null && !bottomOutputActive) PerfMode.panelRates(this, mirrorRefreshLimit(), panelHeld)
                else IntArray(0),
            )
            val refreshHz = refreshHz()
            // Frame generation is reapplied only when the rate moves by more than 0.1 Hz, so
            // smaller jitter does not trigger it.
            val changed = abs(SessionState.refreshHz - refreshHz) > 0.1f
            CompositorHost.updatePacing(refreshHz, compositorFpsLimit(), outputFpsLimit())
            pushCardboard(activeCardboard)
            // surfaceView is lateinit, and pacing can run before it is assigned.
            if (changed && ::surfaceView.isInitialized) applyFrameGen()
        }
    }

  private fun scheduleFrameGenInventoryRefresh() {
    // Only one refresh is pending at a time.
    if (!frameGenInventoryRefreshScheduled.compareAndSet(false, true)) return
    uiHandler.postDelayed({
      frameGenInventoryRefreshScheduled.set(false)
      if (frameGenActivityActive && !isFinishing && !isDestroyed) {
        frameGenInventoryRefreshDue = true
        applyFrameGen()
      }
    }, 15_000L)
  }

  // A launched game decides the mode directly; otherwise the active Steam app
  // among the known installed games does.
  private fun frameGenModeForActiveGame(request: Int): FrameGen.Mode {
    val appId = if (SessionState.mode == "run") {
      SessionState.gameId?.toLongOrNull() ?: intent.getStringExtra("gameId")?.toLongOrNull()
    } else {
      val launchable = LibraryCache.load(this).mapNotNull { it.profileKey.toLongOrNull() }.toSet()
      // The cache is kept only if the focused app resolves to an installed Steam app among the
      // known ids. Otherwise it is dropped and the throttle is reset so the next lookup fetches at
      // once.
      if (frameGenInventoryRefreshDue) {
        val focused = AgentGuest.focus(this)?.takeIf { it.has("focusedApp") }?.optLong("focusedApp")
        val cachedValid = synchronized(frameGenInventoryLock) {
          frameGenInventoryRefreshDue = false
          val cached = frameGenInventoryIds
          val valid = cached != null && focused != null &&
            AgentGuest.focusedInstalledSteamAppId(focused, launchable + cached) != null
          if (!valid) {
            frameGenInventoryIds = null
            frameGenInventoryLastAttemptAt = 0L
          }
          valid
        }
        if (cachedValid) scheduleFrameGenInventoryRefresh()
      }
      val requestRevision = drawerGameInventoryRevision
      // A change of drawer revision invalidates the cached ids and the throttle.
      val installed = synchronized(frameGenInventoryLock) {
        if (frameGenInventoryRevision != requestRevision) {
          frameGenInventoryIds = null
          frameGenInventoryRevision = requestRevision
          frameGenInventoryLastAttemptAt = 0L
        }
        frameGenInventoryIds
      }
      var fetchedInstalledOnThisPass = false
      val knownInstalled = if (installed != null) installed else {
        val now = SystemClock.elapsedRealtime()
        var fetchRevision = 0L
        // Fetches are throttled to one per 15 s. A zero timestamp means no attempt yet. The stamp
        // is set inside the same lock, so concurrent passes never fetch together. For example,
        // with an attempt at 100_000 ms, a pass at 110_000 skips and one at 115_000 fetches.
        val shouldFetch = synchronized(frameGenInventoryLock) {
          fetchRevision = drawerGameInventoryRevision
          if (frameGenInventoryRevision != fetchRevision) {
            frameGenInventoryIds = null
            frameGenInventoryRevision = fetchRevision
            frameGenInventoryLastAttemptAt = 0L
          }
          frameGenInventoryIds == null &&
            (frameGenInventoryLastAttemptAt == 0L ||
              now - frameGenInventoryLastAttemptAt >= 15_000L).also { if (it) frameGenInventoryLastAttemptAt = now }
        }
        var committedIds: Set<Long>? = null
        if (shouldFetch) {
          val fetched = runCatching {
            Library.launchableGames(this, true)
              .mapNotNull { it.profileKey.toLongOrNull() }
              .toSet()
          }.getOrNull()
          if (fetched != null) {
            val committed = synchronized(frameGenInventoryLock) {
              // The fetched ids are committed only if the drawer revision has not moved since the
              // fetch began.
              if (drawerGameInventoryRevision == fetchRevision && frameGenInventoryRevision == fetchRevision) {
                committedIds = launchable + fetched
                frameGenInventoryIds = committedIds
                true
              } else {
                false
              }
            }
            if (committed) {
              fetchedInstalledOnThisPass = true
              scheduleFrameGenInventoryRefresh()
              // A newer request that ran during the fetch may have been throttled and seen an
              // empty set. Applying again lets it use the committed ids.
              if (frameGenRequests.get() != request) applyFrameGen()
            }
          } else if (frameGenInventoryRetryScheduled.compareAndSet(false, true)) {
            uiHandler.postDelayed({
              frameGenInventoryRetryScheduled.set(false)
              val stillMissing = synchronized(frameGenInventoryLock) { frameGenInventoryIds == null }
              if (stillMissing && !isFinishing && !isDestroyed) applyFrameGen()
            }, 15_000L)
          }
        }
        committedIds ?: synchronized(frameGenInventoryLock) { frameGenInventoryIds }.orEmpty()
      }
      AgentGuest.activeSteamAppId(this, launchable + knownInstalled)
        ?: run {
          val focusedRaw = AgentGuest.focus(this)?.optLong("focusedApp", 0L) ?: 0L
          if (!fetchedInstalledOnThisPass && focusedRaw > 0L) {
            val shouldRefetch = synchronized(frameGenInventoryLock) {
              val current = frameGenInventoryIds
              // The cache is dropped once per distinct missed app id, so the same unknown app
              // cannot trigger repeated refetches.
              current != null && focusedRaw !in current && focusedRaw != frameGenInventoryMissedAppId &&
                run {
                  frameGenInventoryMissedAppId = focusedRaw
                  frameGenInventoryIds = null
                  frameGenInventoryLastAttemptAt = 0L
                  true
                }
            }
            if (shouldRefetch) uiHandler.post { if (!isFinishing && !isDestroyed) applyFrameGen() }
          }
          // With no matching app, frame-gen stays off until a later pass finds one.
          return FrameGen.Mode.OFF
        }
    }
    return FrameGen.mode(this, appId?.toString())
  }

  internal fun applyFrameGen(force: Boolean = false) {
    // The force flag is set before the request number is taken, so a later request still sees the
    // flag if this one is superseded.
    val request = synchronized(frameGenGlobalLock) {
      if (force) frameGenForcePending.set(true)
      frameGenRequests.incrementAndGet()
    }
    val hz = refreshHz()
    val masterOff = pipUi && mirrorRefreshLimit() <= 0
    Thread({
      val mode = if (masterOff) FrameGen.Mode.OFF else frameGenModeForActiveGame(request)
      val speedChanging = synchronized(frameGenGlobalLock) {
        val canInspectOrChange = frameGenActivityGeneration == frameGenGlobalGeneration.get() &&
          request == frameGenRequests.get() && frameGenActivityActive && !isFinishing && !isDestroyed
        if (!canInspectOrChange) return@Thread

        // The work continues when forced, when nothing has been applied yet, when the mode
        // differs, or when the refresh rate moved by more than 0.1 Hz.
        if (frameGenForcePending.get() || appliedFrameGenMode == null || mode != appliedFrameGenMode) {
          true
        } else {
          val appliedHz = appliedFrameGenHz
          appliedHz == null || kotlin.math.abs(appliedHz - hz) > 0.1f
        }
      }
      // Preparation runs outside the lock. The lock is taken again afterwards, and everything is
      // re-checked because another request may have been applied meanwhile.
      val prepared = if (!speedChanging) null else FrameGen.prepareApply(this, mode)
      val external = synchronized(frameGenGlobalLock) {
        // Re-check after preparing: a newer request or a closing activity wins.
        if (frameGenActivityGeneration != frameGenGlobalGeneration.get()) return@Thread
        if (request != frameGenRequests.get()) return@Thread
        if (!frameGenActivityActive || isFinishing || isDestroyed) return@Thread
        val appliedHz = appliedFrameGenHz
        val changed = frameGenForcePending.get() || appliedFrameGenMode == null ||
          mode != appliedFrameGenMode ||
          appliedHz == null || !(kotlin.math.abs(appliedHz - hz) <= 0.1f)
        if (!changed) {
          null
        } else {
          // Nothing was prepared because the first check saw no change, so nothing is applied on
          // this pass.
          if (prepared == null) return@Thread
          frameGenForcePending.set(false)
          val issue = FrameGen.applyPrepared(this, prepared, hz)
          if (issue == null) {
            appliedFrameGenMode = mode
            appliedFrameGenHz = hz
          } else {
            // After a failure the applied state is cleared, so the next request always tries
            // again.
            appliedFrameGenMode = null
            appliedFrameGenHz = null
          }
          issue
        }
      }
      val lossless = Lossless.state(this)
      runOnUiThread {
        // UI updates from an instance that is no longer the newest are ignored.
        if (frameGenActivityGeneration != frameGenGlobalGeneration.get()) return@runOnUiThread
        this.lossless = lossless
        if (external != null) Toast.makeText(this, external, Toast.LENGTH_LONG).show()
        // Output pacing is redone only when the applied mode differs from the one it was last
        // paced for.
        if (appliedFrameGenMode != pacedFrameGenMode) applyOutputPacing()
      }
    }, "frame-gen").start()
  }

  internal fun syncLossless() {
    Thread({
      Lossless.sync(this)
      val state = Lossless.state(this)
      runOnUiThread { lossless = state }
    }, "lossless-sync").start()
  }

  internal fun watchSession() {
    val handler = Handler(Looper.getMainLooper())
    val launchedAt = SystemClock.elapsedRealtime()
    var tick = 0
    // This polls every 500 ms while watching. The loading tick fires on every other poll, so about
    // once a second.
    watching = true
    handler.post(
      object : Runnable {
        override fun run() {
          if (!watching) return
          if (this@SessionActivity::pip.isInitialized) pip.refresh()
          // A stop requested before the session ran cancels the start and closes the activity.
          if (SessionState.stopRequested && !SessionState.running && !installingRuntime &&
            SessionState.phase != SessionPhase.STOPPING
          ) {
            SessionState.stopRequested = false
            SessionEvents.transition(SessionPhase.IDLE, "session.cancelled")
            collectStartArtifacts("session start cancelled")
            finish()
            return
          }
          if (loading.visible && !loading.ended && !SessionState.running && !installingRuntime &&
            SessionLoadingDecision.shouldReturnToLauncher(launchedAt, SystemClock.elapsedRealtime(), SessionState.running, SessionState.phase)
          ) {
            finish()
            return
          }
          if (loading.visible && !loading.ended) {
            if (!installingRuntime) loading.update(this@SessionActivity, SessionState.logFile)
            if (tick++ % 2 == 0) loading.tick()
          }
          handler.postDelayed(this, 500)
        }
      },
    )
  }

  private fun onSessionEnded(status: Int) {
    ended = true
    // The session's GPU clock pin is released with it.
    Thread { synchronized(GpuClockPin) { GpuClockPin.clearLeftover(applicationContext) } }.start()
    runOnUiThread { refreshAirTriggers() }
    steamVrRequestGeneration += 1
    // In picture-in-picture the activity only closes, with no end screen.
    if (isInPictureInPictureMode) {
      runOnUiThread { finish() }
      return
    }
    closeSecondScreen(true)
    updateGlassesScreen()
    updateHeadTracker()
    // Build the hint off the main thread, then paint on it.
    Thread(
      Runnable {
        val hint = sessionExitHint(status)
        runOnUiThread {
          // The activity may have closed while the hint was being built.
          if (!isFinishing && !isDestroyed) {
            // A pending relaunch replaces this Activity instead of showing the end screen.
            if (status == 0) {
              val next = SessionState.takeRelaunch()
              if (next != null) {
                // The replacement keeps this launch's returnHome and linkTask extras. linkTask
                // defaults to -1.
                next.putExtra("returnHome", intent.getBooleanExtra("returnHome", false))
                next.putExtra("linkTask", intent.getIntExtra("linkTask", -1))
                relaunch(next)
                return@runOnUiThread
              }
            }
            showEnded(status, hint)
          }
        }
      },
      "session-end-hint",
    ).start()
  }

  internal fun relaunch(next: Intent) {
    closeAtOnce = true
    super.finish()
    startActivity(next)
    // No transition is played, so the replacement appears in place.
    overridePendingTransition(0, 0)
  }

    internal fun showEnded(status: Int, hint: EndHint?) {
        /**
         * A clean exit closes the activity with no ended screen unless a hint asks to be shown
         * even on success, such as a presentation fault.
         */
        if (status == 0 && hint?.evenOnSuccess != true) {
            finish()
            return
        }
        val what = when (SessionState.mode) {
            "run" -> Library.nameForProgram(SessionState.program)
                ?.let { getString(R.string.session_ended_named, it) }
                ?: getString(R.string.session_ended_program)
            "lxqt" -> getString(R.string.session_ended_desktop)
            else -> getString(R.string.session_ended_named, "Steam")
        }
        repairOffered = hint?.repair == true
        // The log path is wrapped so it reads left to right in RTL locales.
        val logPath = SessionState.logFile?.path
            ?.let { BidiFormatter.getInstance().unicodeWrap(it, TextDirectionHeuristics.LTR) }
            ?: getString(R.string.session_ended_no_log)
        loading.showEnded(
            hint?.text ?: what,
            getString(R.string.session_ended_detail, status, logPath),
        )
        focusEndedScreen()
    }

    /**
     * Stop host input sources that should not steer or affect a session that has ended.
     */
    internal fun releasePads(keepBackTap: Boolean = false) {
        inputMotion.stop()
        physicalInputBindings?.release()
        airTriggerInput?.release()
        HomeButtonShortcuts.cancel(this)
        // With the default, a pending delayed back tap is dropped as well.
        backQamInput.cancel(keepTap = keepBackTap)
        padBridge?.releaseAll()
        joyConVr?.releaseButtons()
    }

    /**
     * Moves input focus to the ended-session screen.
     */
    private fun focusEndedScreen() {
        drawerOpen = false
        // Pads are released before focus moves so held buttons don't keep steering the ended
        // session.
        releasePads()
        // Posted so focus is requested after the current main-thread message completes.
        uiHandler.post {
            sessionOverlay.requestFocus()
        }
    }

    /**
     * Restarts the session with a runtime repair requested.
     */
    internal fun repairRuntime() {
        // Copying the launching intent keeps its extras for the new session; only the repair flag
        // is added.
        val restart = Intent(intent).putExtra(EXTRA_REPAIR_RUNTIME, true)
        closeAtOnce = true
        finish()
        startActivity(restart)
    }

    internal fun retrySession() {
        val restart = Intent(intent)
        closeAtOnce = true
        finish()
        startActivity(restart)
    }

    internal fun runtimeDamageHint(): EndHint? {
        // A health check that throws is treated as finding no broken links.
        val broken = runCatching { RuntimeHealth.brokenLibraryLinks(this) }.getOrDefault(emptyList())
        if (broken.isEmpty()) return null
        // Only the first 8 links are logged so the line stays bounded.
        Log.w("SessionActivity", "runtime has ${broken.size} broken library link(s): ${broken.take(8).joinToString()}")
        return EndHint(
            resources.getQuantityString(R.plurals.session_end_runtime_damaged, broken.size, broken.size, broken.first()),
            repair = true,
        )
    }

    /**
     * The compositor's current presentation fault, asked of the compositor first and
     * otherwise read from wayland.log. A "presentation recovered" line clears it.
     */
    private fun presentationFault(): String? {
        // The compositor's own answer wins; an exception or empty string falls through to the log.
        runCatching { WaylandCompositor.compositorFault() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        val file = SessionState.logDirectory?.let { File(it, "wayland.log") }?.takeIf { it.isFile } ?: return null
        // Only the tail of the log is scanned; the last fault line wins.
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val window = 256 * 1024L
                // Reads at most the last 256 KiB. A 300 KiB log gives skip = 307200 - 262144 =
                // 45056, so 262144 bytes are read; a shorter file is read whole.
                val skip = maxOf(0L, file.length() - window)
                raf.seek(skip)
                // The difference is never above the window, so the Int conversion cannot overflow.
                val bytes = ByteArray((file.length() - skip).toInt())
                raf.readFully(bytes)
                var fault: String? = null
                // ISO-8859-1 maps each byte to one char, so a window that starts mid-character
                // still decodes without error.
                for (line in String(bytes, Charsets.ISO_8859_1).lineSequence()) {
                    val at = line.indexOf("DD_PRESENT_FAULT: ")
                    // A fault marker with no text after it counts as no fault.
                    if (at >= 0) fault = line.substring(at + "DD_PRESENT_FAULT: ".length).trim().ifEmpty { null }
                    else if (line.contains("presentation recovered: fault cleared")) fault = null
                }
                fault
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun startFailureHint(): EndHint? {
        val code = SessionState.failureCode ?: return null
        // A guest exit code is not treated as a start failure; a missing message also yields no
        // hint.
        if (code == "GUEST_EXIT") return null
        return EndHint(SessionState.failureMessage ?: return null)
    }

    internal fun presentationFaultHint(): EndHint? {
        val fault = presentationFault() ?: return null
        return EndHint(getString(R.string.session_end_present_fault, fault), evenOnSuccess = true)
    }

    /**
     * A zero status only looks for a presentation fault; the other checks apply to failures.
     */
    private fun sessionExitHint(status: Int): EndHint? = if (status == 0) {
        presentationFaultHint()
    } else {
        // Precedence on failure is runtime damage, then a known log failure, then the recorded
        // start failure.
        runtimeDamageHint() ?: sessionEndHint(SessionState.logFile) ?: startFailureHint()
    }

    /**
     * Looks for a known launch failure in the last 512 KiB of the session log.
     */
    private fun sessionEndHint(log: File?): EndHint? {
        // A presentation fault outranks every log-derived hint here.
        presentationFaultHint()?.let { return it }
        log ?: return null
        if (!log.isFile) return null
        val text = try {
            val size = log.length()
            RandomAccessFile(log, "r").use { raf ->
                val skip = maxOf(0L, size - 512 * 1024)
                raf.seek(skip)
                val bytes = ByteArray((size - skip).toInt())
                raf.readFully(bytes)
                String(bytes, Charsets.ISO_8859_1)
            }
        } catch (e: Exception) {
            return null
        }
        return try {
            var fex = false
            // The whole tail is scanned without stopping early, since a match anywhere sets the
            // flag.
            for (line in text.lineSequence()) {
                if (line.contains("taldevik-fex: x86 Linux programs need")) fex = true
            }
            val steamFailure = SteamClientSetupFailure.find(text.lineSequence())
            val launchFailure = SessionLaunchFailure.find(text.lineSequence())
            // Steam setup failures outrank launch failures, and the FEX notice is used only when
            // neither matched.
            when {
                steamFailure != null -> {
                    val reason = getString(when {
                        steamFailure.download -> R.string.session_end_steam_download
                        else -> R.string.session_end_steam_setup
                    })
                    // The curl error, when present, goes on its own line under the reason.
                    EndHint(listOfNotNull(reason, steamFailure.curlError).joinToString("\n"))
                }
                launchFailure == SessionLaunchFailure.STEAM_ILLEGAL_INSTRUCTION -> {
                    EndHint(
                        listOfNotNull(
                            getString(R.string.session_end_steam_sigill),
                            if (SessionState.steamClientArch == "arm64") {
                                getString(R.string.session_end_steam_try_x64)
                            } else null,
                        ).joinToString("\n"),
                    )
                }
                launchFailure == SessionLaunchFailure.VULKAN_DEVICE_MISSING -> {
                    val gpu = GpuInfo.detect()
                    val family = gpu.family
                    // Only non-Adreno GPUs are named ahead of the advice.
                    val adreno = family != GpuInfo.Family.NOT_ADRENO &&
                        family != GpuInfo.Family.POWERVR &&
                        !family.mali
                    val advice = getString(R.string.session_end_vulkan_device)
                    EndHint(if (adreno) advice else "${gpu.name} (${family.label(gpu.name)})\n$advice")
                }
                fex -> {
                    val name = Library.nameForProgram(SessionState.program)
                        ?: getString(R.string.session_end_program)
                    EndHint(getString(R.string.session_end_fex_missing, name), evenOnSuccess = true)
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Dispatches a key event forwarded by the IME as an ordered key.
     */
    internal fun dispatchImeKeyEvent(event: KeyEvent): Boolean =
        dispatchKeyEvent(event, orderedImeKey = true)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        dispatchKeyEvent(event, orderedImeKey = false)

    internal fun dispatchKeyEvent(event: KeyEvent, orderedImeKey: Boolean): Boolean {
        val normalized = GuestKeys.normalizeKeyboardEscape(event)
        // When the same instance comes back, no normalization happened and the event passes
        // through unchanged.
        if (normalized === event) return dispatchSessionKeyEvent(event, orderedImeKey)
        // Only the first down is logged, so repeats and key-ups add nothing.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            Log.i("SessionActivity", "hardware Esc normalized from Back device=${event.deviceId} scan=${event.scanCode}")
        }
        return dispatchSessionKeyEvent(normalized, orderedImeKey)
    }

    /**
     * Physical input reaches the session only while resumed, with no overlay owning input, not
     * suspended and the loading screen hidden.
     */
    private fun physicalInputAccepted(): Boolean =
        resumed && !menuOwnsController && !pcKeyboardOpen && !achievementsOpen &&
            !inputSettingsOpen && !gestureSettingsOpen && !SessionState.suspended &&
            !loading.visible

  private fun releaseHeldGuestInput() {
    releaseHeldPointerInput()
    releaseHeldKeys()
  }

  internal fun sendGuestKey(
    key: Int,
    down: Boolean,
    owner: Int = 1,
    orderedImeKey: Boolean = false
  ) {
    // In PiP nothing new presses the guest; releases still pass so held keys can come up.
    if (down && pipUi) return
    // Under lxqt, KEY_RIGHTCTRL (97) goes to the guest as KEY_LEFTCTRL (29).
    val mappedKey = if (key == 97 && SessionState.mode == "lxqt") 29 else key
    if (owner == 1) {
      // Track the user's keys that are down so they can be released later.
      if (down) guestKeysDown.add(mappedKey) else guestKeysDown.remove(mappedKey)
    }
    // The ordered sender is used only for IME keys; other keys pass null.
    heldKeys.set(owner, mappedKey, down, if (orderedImeKey) orderedImeKeySender else null)
  }

  private fun capturePausedFrameSkipped(
    manual: Boolean,
    onDone: () -> Unit,
    reason: String
  ) {
    // Skip events are recorded only for manual captures.
    if (manual) SessionEvents.record("pause.frame_skipped", mapOf("reason" to reason))
    onDone()
  }

  private fun capturePausedFrame(manual: Boolean = false, onDone: () -> Unit = {}) {
    // No pause frame while not running, in PiP, or while the game is shown on another output.
    if (!SessionState.running || pipUi || isInPictureInPictureMode || glassesOutputActive || bottomOutputActive) {
      capturePausedFrameSkipped(
        manual,
        onDone,
        "state running=${SessionState.running} pip=$pipUi glasses=$glassesOutputActive bottom=$bottomOutputActive"
      )
      return
    }
    // Suspended with a frame already captured: nothing to do.
    if (SessionState.suspended && pausedFrame != null) return
    // With the suspend policy "never", only a manual pause captures.
    if ((suspendPolicy == "never" && !manual && !SessionState.manualPause) || !::surfaceView.isInitialized) {
      capturePausedFrameSkipped(manual, onDone, "policy")
      return
    }
    val view = surfaceView
    val surface: Surface? = view.holder.surface
    if (surface == null || !surface.isValid) {
      capturePausedFrameSkipped(manual, onDone, "surface invalid")
      return
    }
    val w = view.width
    val h = view.height
    if (w <= 0 || h <= 0) {
      capturePausedFrameSkipped(manual, onDone, "size ${w}x$h")
      return
    }
    // Cap the bitmap's long edge at 1920 px.
    val scale = minOf(1f, 1920f / maxOf(w, h))
    val bw = (w * scale).toInt()
    val bh = (h * scale).toInt()
    val bmp = try {
      // Each side is kept at 1 px or more, so a very thin surface cannot round a side down to 0.
      Bitmap.createBitmap(maxOf(1, bw), maxOf(1, bh), Bitmap.Config.ARGB_8888)
    } catch (_: OutOfMemoryError) {
      // a failed allocation only skips the pause frame
      capturePausedFrameSkipped(manual, onDone, "oom")
      return
    }
    // Where the surface sits within the overlay that draws the paused frame.
    val loc = IntArray(2)
    view.getLocationInWindow(loc)
    val overlayLoc = IntArray(2)
    sessionOverlay.getLocationInWindow(overlayLoc)
    // The rectangle is in overlay coordinates: a surface at window x 120 with the overlay at
    // window x 20 starts at x 100 and spans the surface's full width and height.
    val area = android.graphics.Rect(loc[0] - overlayLoc[0], loc[1] - overlayLoc[1], loc[0] - overlayLoc[0] + w, loc[1] - overlayLoc[1] + h)
    val started = SystemClock.elapsedRealtime()
    withPictureFrame { pictureReleased ->
      try {
        // The callback is delivered through uiHandler, so it runs on the main thread; the picture
        // frame is released first, then onDone.
        PixelCopy.request(view, bmp, { result ->
        pictureReleased()
        onDone()
        if (manual) {
          SessionEvents.record(
            "pause.frame_copy",
            mapOf(
              "result" to result, "ms" to SystemClock.elapsedRealtime() - started,
              "zeroCopy" to SessionPrefs.zeroCopy(this, SessionState.mode),
              "size" to "${w}x$h",
              "lit" to (result == PixelCopy.SUCCESS && bitmapHasPicture(bmp))
            )
          )
        }
        // On success the bitmap passes to PausedFrame and is kept; on failure, or once the
        // activity is destroyed, it is recycled here.
        if (result == PixelCopy.SUCCESS && !isDestroyed) {
          pausedFrame = PausedFrame(bmp.asImageBitmap(), area)
          pausedFrameWanted = false
        } else bmp.recycle()
        }, uiHandler)
      } catch (_: IllegalArgumentException) {
        // PixelCopy rejected the surface or the bitmap.
        pictureReleased()
        bmp.recycle()
        capturePausedFrameSkipped(manual, onDone, "copy rejected")
      }
    }
  }

  internal fun pauseNow() {
    if (!SessionState.running || SessionState.suspended) return
    pauseAnimated = true
    if (!dockedTouchOnly) drawerOpen = false
    // Drop the old frame before a new one is captured.
    pausedFrame = null
    // With zero-copy on, turn it off while the pause frame is copied and hand it
    // back once the copy is done, or after 1.2 s at the latest.
    if (zeroCopyActive()) {
      WaylandCompositor.nativeSetZeroCopy(false)
      // pauseCaptures keeps composedOutputFree() false until this capture ends, so a hold released
      // meanwhile cannot turn zero-copy back on in the middle of the copy.
      val captureReleased = AtomicBoolean(false)
      pauseCaptures++
      val releaseCapture = {
        // runs once, whichever call comes first
        if (captureReleased.compareAndSet(false, true)) {
          pauseCaptures--
          if (!isDestroyed && zeroCopyActive()) {
            // Zero-copy returns only if no composed-output hold and no other pause capture is
            // still pending.
            WaylandCompositor.nativeSetZeroCopy(composedOutputFree())
          }
        }
      }
      // The capture starts 150 ms after zero-copy is turned off; the timer below is the fallback
      // release if the capture never calls back.
      uiHandler.postDelayed({ capturePausedFrame(manual = true, releaseCapture) }, 150L)
      uiHandler.postDelayed(releaseCapture, 1_200L)
    } else capturePausedFrame(manual = true)
    SessionService.pause(this)
  }

  private fun composedOutputFree(): Boolean = composedHolds == 0 && pauseCaptures == 0

  internal fun maskGameRegion(region: android.graphics.RectF?, dim: Boolean) {
    maskedRegion = region
    maskDim = dim
    // The mask view sits just above the game surface.
    if (region != null && mirrorMask == null && ::sessionRoot.isInitialized && ::surfaceView.isInitialized) {
      val mask = View(this)
      mask.isClickable = false
      mask.isFocusable = false
      mask.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      // Index + 1 places the mask directly above the surface in drawing order, over the game but
      // under later siblings.
      sessionRoot.addView(
        mask,
        sessionRoot.indexOfChild(surfaceView) + 1,
        FrameLayout.LayoutParams(0, 0)
      )
      // The mask view is created only once; after that, surface layout changes re-place it through
      // maskLayout, and later calls only update the region and dim.
      surfaceView.addOnLayoutChangeListener(maskLayout)
      mirrorMask = mask
    }
    placeMirrorMask()
  }

  /** Cover the masked fraction of the game surface with black, or a dim veil;
   *  hidden while the glasses or bottom output is active, or before the surface
   *  has a width. */
  private fun placeMirrorMask() {
    val mask = mirrorMask ?: return
    val region = maskedRegion
    if (region == null || glassesOutputActive || bottomOutputActive) {
      mask.visibility = View.GONE
      return
    }
    val surface = surfaceView
    val surfaceWidth = surface.width
    if (surfaceWidth <= 0) {
      mask.visibility = View.GONE
      return
    }
    // The dim veil is black at alpha 0xB3, about 70 % opaque; otherwise the region is fully black.
    mask.setBackgroundColor(if (maskDim) 0xB3000000.toInt() else 0xFF000000.toInt())
    val root = sessionRoot
    val surfaceHeight = surface.height
    val width = surfaceWidth.toFloat()
    val height = surfaceHeight.toFloat()
    val lp =
      FrameLayout.LayoutParams((width * (region.right - region.left)).toInt(), (height * (region.bottom - region.top)).toInt(), android.view.Gravity.START or android.view.Gravity.TOP)
    // Margins are measured inside the root's padding, so it is subtracted from the surface's
    // position.
    lp.leftMargin = surface.left - root.paddingLeft + (width * region.left).toInt()
    lp.topMargin = surface.top - root.paddingTop + (height * region.top).toInt()
    mask.layoutParams = lp
    mask.visibility = View.VISIBLE
  }

  internal fun holdComposedOutput(hold: Boolean) {
    val wasHeld = composedHolds > 0
    // The count never drops below zero, so an extra release without a matching hold does nothing
    // instead of leaving a negative count that would need a later hold just to reach zero.
    composedHolds = (composedHolds + if (hold) 1 else -1).coerceAtLeast(0)
    val held = composedHolds > 0
    // Native calls happen only when the count moves between zero and non-zero; nested holds and
    // releases in between change nothing natively.
    if (held == wasHeld) return
    // Mirror capture runs while anyone holds the composed output; zero-copy only
    // while nobody needs it.
    WaylandCompositor.nativeSetMirrorCapture(held)
    if (zeroCopyActive()) {
      WaylandCompositor.nativeSetZeroCopy(composedOutputFree())
    }
  }

  /** Zero-copy output: compositor up, no HDR, and enabled for the current mode. */
  private fun zeroCopyActive(): Boolean =
    CompositorHost.isStarted &&
      !SessionState.hdr &&
      SessionPrefs.zeroCopy(this, SessionState.mode)

  /** Samples an 8x8 grid; the bitmap has a picture if at least 3 samples are
   *  brighter than near black. */
  private fun bitmapHasPicture(bmp: Bitmap): Boolean {
    val w = bmp.width
    val h = bmp.height
    if (w <= 0 || h <= 0) return false
    var lit = 0
    repeat(64) { i ->
      val x = w * (1 + i % 8) / 9
      val y = h * (1 + i / 8) / 9
      val c = bmp.getPixel(x, y)
      // A sample counts as lit when red + green + blue exceeds 24 out of 765.
      if (android.graphics.Color.red(c) + android.graphics.Color.green(c) + android.graphics.Color.blue(c) > 24) lit++
    }
    return lit >= 3
  }

  /** Asks for the pause image: keeps an existing one, otherwise marks it wanted
   *  and captures one now if the activity is resumed and the surface is laid out. */
  internal fun requestPausedFrame() {
    if (pausedFrame != null) return
    pausedFrameWanted = true
    if (resumed && surfaceW > 0) capturePausedFrame()
  }

  /** The game's on-screen rectangle for the picture-in-picture window:
   *  surfaceView's visible box, fit to the guest's output aspect. Empty until
   *  the surface has been laid out. */
  internal fun pipBounds(): android.graphics.Rect {
    val box = android.graphics.Rect()
    if (::surfaceView.isInitialized && surfaceView.getGlobalVisibleRect(box)) {
      // fit inside the box at the guest's output aspect
      val (gw, gh) = SessionState.outputSize
      if (gw > 0 && gh > 0) {
        // Fit example: a 1000x1000 box with a 1920x1080 output gives s ≈ 0.52, a 1000x562 picture
        // and a vertical inset of 219 on each side.
        val s = minOf(box.width().toFloat() / gw, box.height().toFloat() / gh)
        val fw = (gw * s).toInt()
        val fh = (gh * s).toInt()
        box.inset((box.width() - fw) / 2, (box.height() - fh) / 2)
      }
    }
    return box
  }

  /** Switches the session UI into or out of picture-in-picture. */
  internal fun showPipUi(show: Boolean) {
    pipUi = show
    updateKeyboardRoute()
    if (!show) retryFieldKeyboard(hasWindowFocus())
    if (show) {
      if (::hud.isInitialized) hud.setHidden(true)
      drawerOpen = false
      pcKeyboardOpen = false
      achievementsOpen = false
      // PiP takes no input: release everything held and cancel every gesture.
      backTaps.cancel()
      releaseDrawerDirection()
      onScreenControls?.releaseAll()
      bottomInputControls?.releaseAll()
      releasePads()
      touchpad.cancel()
      scrollTouch.cancel()
      directTouchHold.cancel()
      twoFingerGestures.cancel()
      cancelPen()
      // The set is copied first because sendGuestKey removes each released key from guestKeysDown.
      for (key in guestKeysDown.toList()) sendGuestKey(key, false)
      heldKeys.clear()
      heldButtons.clear()
      hidePrimaryKeyboard()
      sessionClipboard.stop()
      sessionTextInput.stop()
      padMotion?.stop()
      cursorVisible = false
      closeSecondScreen(reset = false)
      onScreenControls?.visibility = View.GONE
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // Lift any touch and release the mouse buttons on the guest.
      if (CompositorHost.isStarted) {
        WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        // 0x110 to 0x112 are the Linux input codes BTN_LEFT, BTN_RIGHT and BTN_MIDDLE.
        for (left in listOf(0x110, 0x111, 0x112)) {
          heldButtons.set(1, left, false)
        }
        applyGameAlignment()
      }
    } else {
      // A finishing or destroyed activity gets no screen-on flag and no restart of input services.
      if (!isFinishing && !isDestroyed) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        updateOnScreenControls()
        // Restart what was stopped above, only while resumed.
        if (resumed) {
          sessionClipboard.start()
          sessionTextInput.start()
          updatePadMotion()
        }
        if (started) {
          settleDualScreenControls()
          refreshSecondScreenDisplays()
        }
        if (CompositorHost.isStarted) applyFrameGen()
        if (::hud.isInitialized) hud.setHidden(false)
      }
    }
  }

    override fun onUserLeaveHint() {
        // These callbacks can arrive before pip is assigned. The check avoids reading an
        // uninitialized lateinit.
        if (::pip.isInitialized) pip.leaving()
        super.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        if (::pip.isInitialized) pip.changed(inPip)
        // The session's UI follows: the PiP UI takes over while the window is small.
        if (inPip != pipUi) PipUiListener(this)(inPip)
        // Back at full size: fit the output to the window again.
        if (!inPip && surfaceW > 0) resizeOutputForWindow(surfaceW, surfaceH)
        applyUnfoldedControls()
        updateGlassesScreen()
        updateBottomGame()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Launches with a negative request code to another app, other than a chooser,
        // share, document picker or PiP settings, leave the session in front.
        val linked = requestCode >= 0 || intent.component?.packageName == packageName
            || intent.action in setOf(
                android.content.Intent.ACTION_CHOOSER,
                android.content.Intent.ACTION_SEND,
                android.content.Intent.ACTION_OPEN_DOCUMENT,
                android.content.Intent.ACTION_GET_CONTENT,
                android.provider.Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
            )
        if (::pip.isInitialized && linked) pip.background()
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onStart() {
        super.onStart()
        // While runtime removal is blocked, start does nothing: listeners, observers and the
        // window count stay untouched. onStop skips its matching teardown, so the two stay paired.
        if (runtimeRemovalBlocked) return
        started = true
        frameGenActivityActive = true
        if (::hud.isInitialized) hud.setBackgrounded(false)
        refreshActivityDisplayId()
        displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        DualScreen.watchTaken(bottomScreenListener)
        // Both refresh-rate settings are watched. A change reapplies frame generation only while
        // the compositor runs.
        for (key in arrayOf("peak_refresh_rate", "min_refresh_rate")) {
            contentResolver.registerContentObserver(
                Settings.System.getUriFor(key), false, refreshSettingObserver,
            )
        }
        reconcileDock(shownOnDisplayId)
        settleDualScreenControls()
        refreshSecondScreenDisplays()
        if (secondScreenMode != SecondScreenMode.NONE) {
            if (secondScreenPresentation == null) showSecondScreen(secondScreenMode)
            if (DualScreen.menuReturnsOnStart(openingPanel(), SessionState.bottomMenu,
                        menuShownOnBottom()))
                pinDockedMenu()
            // The bottom-menu request is consumed on every start, whether or not it was honored.
            SessionState.bottomMenu = false
        } else {
            if (SessionState.bottomMenu && !menuShownOnBottom()) pinDockedMenu()
            SessionState.bottomMenu = false
            if (!menuShownOnBottom()) openDualScreenControls()
        }
        startedScreens++
        SessionService.setActivityVisible(this, true, sessionActivityDisplayId)
        Glasses.rescan()
        updateGlassesScreen()
        updateBottomGame()
        updateHandCamera()
    }

    override fun onStop() {
        // Mirrors the early return in onStart. Nothing was registered or counted, so only the
        // framework stop runs.
        if (runtimeRemovalBlocked) {
            super.onStop()
            return
        }
        started = false
        frameGenActivityActive = false
        if (::hud.isInitialized) hud.setBackgrounded(true)
        updateHandCamera()
        // Undoes the registrations made in onStart, in the same set.
        displayManager.unregisterDisplayListener(displayListener)
        DualScreen.unwatchTaken(bottomScreenListener)
        contentResolver.unregisterContentObserver(refreshSettingObserver)
        if (SessionVisibilityPolicy.shouldCloseSecondScreenOnStop(
                screenIsOff(),
                menuShownOnBottom(),
                AgentAttachments.picking,
            )
        )
            closeSecondScreen(reset = false)
        sessionTextInput.stop()
        // Clamped at zero so a stop without a matching start cannot push the shared count
        // negative. The service hears "not visible" only once every session window across displays
        // has stopped.
        startedScreens = (startedScreens - 1).coerceAtLeast(0)
        updateGlassesScreen()
        updateBottomGame()
        if (startedScreens == 0) SessionService.setActivityVisible(this, false, sessionActivityDisplayId)
        super.onStop()
    }

    override fun onDestroy() {
        // The session watcher and the glasses loops end with this activity; the session itself
        // belongs to SessionService and goes on.
        watching = false
        glassesScope.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "com.taldevik.launcher.AGENT_START") {
            // An agent start is refused while a session runs or is in any phase other than IDLE or
            // FAILED.
            if (SessionState.running || SessionState.phase !in
                    setOf(SessionPhase.IDLE, SessionPhase.FAILED)) {
                Log.w("SessionActivity",
                    "ignoring agent start while session phase is ${SessionState.phase}")
                return
            }
            // An agent start only goes through while no session runs; it relaunches this activity.
            relaunch(Intent(intent).setClass(this, SessionActivity::class.java))
            return
        }
        // Carry the return-Home flag and the linked task over to the new intent.
        if (this.intent.getBooleanExtra("returnHome", false))
            intent.putExtra("returnHome", true)
        // An explicit linkTask on the new intent wins. Otherwise the old one is copied, and -1
        // means none was set.
        if (!intent.hasExtra("linkTask"))
            intent.putExtra("linkTask", this.intent.getIntExtra("linkTask", -1))
        this.intent = intent
        if (::pip.isInitialized) pip.refresh(true)
        if (intent.getBooleanExtra("steamVr", false) && SessionState.mode == "steam") {
            SessionState.steamVr = true
            // A fresh SteamVR launch re-arms the one-shot automatic attempt.
            steamVrAutoTried = false
        }
        if (intent.action == "com.taldevik.launcher.HOME_GUIDE") {
            handleHomeGuideIntent(intent)
        } else if (intent.action == "com.taldevik.launcher.RESUME_SESSION") {
            // Cleared so the same intent cannot resume the session again.
            intent.action = null
            SessionService.resume(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the foreground ends any attachment pick. onStop passes this flag to the
        // second-screen close check.
        AgentAttachments.picking = false
        drawerGameInventoryRevision += 1L
        // System keys go to the guest while the session window has focus and owns the pointer.
        val activity = this
        SystemKeyCapture.attach(this, {
            activity.hasWindowFocus() &&
                !activity.appUiOwnsPointer() &&
                CompositorHost.isStarted()
        }) { event ->
            GuestKeys.send(event) { keyCode, down ->
                activity.sendGuestKey(keyCode, down, 8)
            }
        }
        // The service is told about a new display only while started; onStart reports the display
        // together with visibility.
        if (refreshActivityDisplayId() && started)
            SessionService.setActivityDisplay(this, sessionActivityDisplayId)
        if (CompositorHost.isStarted()) applyFrameGen(true)
        applyFollowOrientation(resources.configuration)
        // Removed before posting so at most one request is pending. onPause removes it too.
        uiHandler.removeCallbacks(questSteamVrRequest)
        if (QuestExperimental.isSupported) uiHandler.post(questSteamVrRequest)
        // Everything below is skipped while runtime removal is blocked. Key capture, frame
        // generation and the Quest request above still run.
        if (runtimeRemovalBlocked) return
        this.sessionFullscreenMode = SessionPrefs.sessionFullscreenMode(this)
        // Fullscreen is not applied while in or entering picture-in-picture.
        if (!pipUi && !isInPictureInPictureMode) applySessionFullscreen()
        // A suspended session keeps its paused frame. Otherwise it is dropped.
        if (!SessionState.suspended) pausedFrame = null
        Motion.refresh(this)
        refreshHomeApp()
        if (::memoryHud.isInitialized && SessionState.running && SessionState.firstFrameSeen) memoryHud.refresh()
        // Consume a pending resume request; cleared so it runs only once.
        if (intent?.action == "com.taldevik.launcher.RESUME_SESSION") {
            intent.action = null
            SessionService.resume(this)
        }
        val inputManager = getSystemService(Context.INPUT_SERVICE) as? InputManager
        inputManager?.registerInputDeviceListener(deviceListener, Handler(Looper.getMainLooper()))
        padConnected = controllerConnected()
        padBridge?.setStickDeadZone(ControllerPrefs.deadZone(this))
        refreshSecondScreenDisplays()
        // Controllers are synced only once the guest has a pid above 1.
        if (SessionState.guestPid > 1) padBridge?.syncConnectedControllers()
        joyConVr?.refresh()
        onScreenControls?.reload()
        controllerSettings = ControllerPrefs.read(this)
        applyOnScreenOpacity()
        resumed = true
        boostGpuClock(panelOverGame)
        updateKeyboardRoute()
        retryFieldKeyboard(hasWindowFocus())
        updateDesktopKeyboardButton()
        // Home-guide shortcuts only act on a focused, running, unsuspended Steam session with a
        // pad bridge. No drawer, keyboard, settings panel or PiP UI may be open.
        HomeButtonShortcuts.attach(this, {
            activity.resumed && activity.window.decorView.hasWindowFocus() &&
                !activity.ended && !activity.drawerOpen && !activity.pcKeyboardOpen &&
                !activity.achievementsOpen && !activity.gestureSettingsOpen &&
                !activity.inputSettingsOpen && !activity.pipUi && SessionState.running &&
                !SessionState.suspended && SessionState.mode == "steam" && activity.padBridge != null
        }, { activity.padBridge?.setHomeGuidePressed(it) }) {
            activity.padBridge?.cancelHomeGuide()
        }
        updatePointerCapture()
        // Clipboard and text input stay off in PiP UI. onStop stops text input whichever way.
        if (!pipUi) {
            sessionClipboard.start()
            sessionTextInput.start()
        }
        updatePadMotion()
        ControllerPrefs.prefs(this)
            .registerOnSharedPreferenceChangeListener(shortcutPrefListener)
        SessionPrefs.sessionPrefs(this)
            .registerOnSharedPreferenceChangeListener(screenEffectsProfilePrefListener)
        SessionPrefs.sessionPrefs(this)
            .registerOnSharedPreferenceChangeListener(hdrPrefListener)
        // Read again after readPrefs so the profile used below matches the prefs as they stand
        // after it.
        observedScreenEffectsProfileId = SessionPrefs.activeScreenEffectsProfileId(this)
        readPrefs()
        observedScreenEffectsProfileId = SessionPrefs.activeScreenEffectsProfileId(this)
        // Without a running compositor the auto target applies the active profile directly. A
        // fixed target then overrides either path with its own profile.
        if (CompositorHost.isStarted()) {
            syncActiveScreenEffectsProfile()
        } else if (screenEffectsTarget == "auto") {
            effects = SessionPrefs.screenEffects(
                this,
                observedScreenEffectsProfileId,
            )
            upscaler = SessionPrefs.screenEffectsUpscaler(
                this,
                observedScreenEffectsProfileId,
            )
        }
        if (screenEffectsTarget != "auto") {
            val profileId = screenEffectsProfileIdForTarget(screenEffectsTarget)
            effects = SessionPrefs.screenEffects(this, profileId)
            upscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        }
        refreshInputProfile()
        refreshControls()
        // The pad bridge that onPause switched off comes back with the resume.
        refreshSessionInput()
        if (::pip.isInitialized) pip.resumed()
        if (CompositorHost.isStarted()) applyFrameGen()
        SessionPrefs.sessionPrefs(this).registerOnSharedPreferenceChangeListener(cardboardPrefListener)
    }

    override fun onPause() {
        // Drops a pending Quest request so it cannot run after the activity leaves the foreground.
        uiHandler.removeCallbacks(questSteamVrRequest)
        departureCleanup()
        super.onPause()
    }

    private fun departureCleanup() {
        SystemKeyCapture.detach(this)
        HomeButtonShortcuts.detach(this)
        // While runtime removal is blocked, only the key captures above are released; every other
        // input, listener and panel state is left as it is.
        if (runtimeRemovalBlocked) return
        physicalShortcuts.clear()
        backQamInput.cancel()
        backTaps.cancel()
        mouseBackInput.cancel()
        capturePausedFrame()
        padBridge?.setInputEnabled(false)
        sessionClipboard.stop()
        // These lateinit helpers may still be unset here, so each is checked before use.
        if (::touchscreenGestures.isInitialized) touchscreenGestures.cancel()
        if (::touchpad.isInitialized) touchpad.cancel()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        cancelPen(true)
        uiHandler.removeCallbacks(clearRecognizedGesture)
        uiHandler.removeCallbacks(cursorResync)
        // Read once; with the screen off, settings, drawer, keyboard and achievements stay open so
        // they come back on return.
        val screenIsOff = screenIsOff()
        if (!screenIsOff) {
            gestureSettingsOpen = false
            inputSettingsOpen = false
        }
        releasePads()
        heldKeys.clear()
        heldButtons.clear()
        if (!screenIsOff) {
            // Read before the drawer state below is changed.
            val menuShownOnBottom = menuShownOnBottom()
            // The drawer stays open while an attachment is being picked.
            if (!AgentAttachments.picking) drawerOpen = false
            if (menuShownOnBottom) SessionState.bottomMenu = true
            pcKeyboardOpen = false
            achievementsOpen = false
        }
        (getSystemService(Context.INPUT_SERVICE) as? InputManager)
            ?.unregisterInputDeviceListener(deviceListener)
        releaseDrawerDirection()
        onScreenControls?.releaseAll()
        bottomInputControls?.releaseAll()
        if (::scrollTouch.isInitialized) scrollTouch.cancel()
        if (::padMouse.isInitialized) padMouse.reset()
        // Cleared before the refresh and update calls that follow.
        resumed = false
        refreshAirTriggers()
        boostGpuClock(false)
        updateKeyboardRoute()
        updatePointerCapture()
        updatePadMotion()
        // Keep the pending field keyboard request across hiding the keyboard.
        val pendingFieldKeyboard = pendingFieldKeyboard
        hidePrimaryKeyboard()
        this.pendingFieldKeyboard = pendingFieldKeyboard
        SessionPrefs.sessionPrefs(this).unregisterOnSharedPreferenceChangeListener(cardboardPrefListener)
        SessionPrefs.sessionPrefs(this).unregisterOnSharedPreferenceChangeListener(hdrPrefListener)
        SessionPrefs.sessionPrefs(this)
            .unregisterOnSharedPreferenceChangeListener(screenEffectsProfilePrefListener)
        ControllerPrefs.prefs(this).unregisterOnSharedPreferenceChangeListener(shortcutPrefListener)
        updateHeadTracker()
    }

    internal fun steamVrAction(action: String) {
        // A Quest start opens QuestXrActivity and returns before the generation bump, so an
        // earlier request stays current.
        if (action == "start" && QuestExperimental.isSupported) {
            startActivity(Intent(this, QuestXrActivity::class.java))
            return
        }
        // Bumping the generation makes any earlier request still queued or in flight fail
        // currentRequest, so only the newest result is applied.
        steamVrRequestGeneration += 1L
        val requestGeneration = steamVrRequestGeneration
        val sessionId = SessionState.sessionId

        // A result only counts while no newer request was made and the same session is still live.
        val currentRequest = SessionSteamVrRequestCheck(requestGeneration, this, sessionId)

        if (action == "start") {
            SessionState.steamVr = true
            steamVrAutoTried = true
        }
        if (action == "stop") {
            SessionState.steamVr = false
            Glasses.cancelSteamVrStart()
        }
        // With glasses present the picture is neither switched nor restored here.
        if (glasses.present) {
            if (action == "install") steamVrStatus = SteamVr.Status.INSTALLING
            runSteamVrAction(action, currentRequest) {
                val run = SteamVr.run(this, action)
                val status = SteamVr.status(this)
                uiHandler.post {
                    if (!currentRequest()) return@post
                    // A failed call while SteamVR is still running keeps the pending glasses
                    // start.
                    if (!run && status != SteamVr.Status.RUNNING) Glasses.cancelSteamVrStart()
                    onSteamVrStatus(status)
                    if (!run) {
                        Toast.makeText(this, getString(R.string.cardboard_steamvr_failed), Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
            return
        }
        if (action == "start") {
            switchPictureForSteamVr()
            steamVrSeenRunning = false
        }
        if (action == "stop") restoreSteamVrPicture()
        if (action == "install") steamVrStatus = SteamVr.Status.INSTALLING
        runSteamVrAction(action, currentRequest) {
            val run = SteamVr.run(this, action)
            val status = SteamVr.status(this)
            uiHandler.post {
                if (!currentRequest()) return@post
                if (!run && status != SteamVr.Status.RUNNING) Glasses.cancelSteamVrStart()
                // The picture is put back only for a failed start that left SteamVR not running.
                if (!run && action == "start" && status != SteamVr.Status.RUNNING) restoreSteamVrPicture()
                onSteamVrStatus(status)
                if (!run) {
                    Toast.makeText(this, getString(R.string.cardboard_steamvr_failed), Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /** Whether [request] is still the newest SteamVR request of the live session [session]. */
    internal fun isCurrentSteamVrRequest(request: Long, session: String?): Boolean =
        request == steamVrRequestGeneration && session == SessionState.sessionId && !isDestroyed && !ended

    private fun runSteamVrAction(action: String, currentRequest: () -> Boolean, run: () -> Unit) {
        if (action != "start") {
            // Only a start waits for the glasses; other actions go straight to the worker.
            steamVrWorker.execute { run() }
            return
        }
        // A start waits for the glasses to get ready; the request is checked again on each hop
        // because it may have been stopped or superseded meanwhile.
        Glasses.prepareSteamVrStart {
            uiHandler.post {
                // SessionState.steamVr is checked as well because a stop clears it while the start
                // is still waiting.
                if (SessionState.steamVr && currentRequest()) {
                    steamVrWorker.execute {
                        if (SessionState.steamVr && currentRequest()) run()
                    }
                }
            }
        }
    }

    private fun switchPictureForSteamVr() {
        // The source before SteamVR is recorded only when switching away from it, so a repeated
        // start keeps the first value.
        if (cardboard.source != 1) {
            SessionPrefs.setCardboardSourceBeforeSteamVr(this, cardboard.source)
            val switched = cardboard.copy(source = 1)
            SessionPrefs.setCardboard(this, switched)
            applyCardboard(switched)
        }
        // -1 in the stored source means nothing to restore. Example: source 0 stores 0 and sets
        // the flag; already on source 1 with nothing stored gives -1 and leaves the flag false.
        steamVrSwitchedPicture = SessionPrefs.cardboardSourceBeforeSteamVr(this) >= 0
    }

    internal fun usesSpatialControllers(): Boolean =
        GlassesRendering.usesGlasses(glasses, glassesScreen != null, steamVrStatus == SteamVr.Status.RUNNING) &&
            glasses.usesSpatialControllers(glassesSettings)

    internal fun updateJoyConTracking() {
        // && binds tighter than ||: the Joy-Con pref alone is enough, otherwise spatial
        // controllers with Joy-Con tracking are needed; never active unless SteamVR is RUNNING.
        joyConVr?.setActive(steamVrStatus == SteamVr.Status.RUNNING &&
            (ControllerPrefs.joyConVr(this) || usesSpatialControllers() && glassesSettings.joyConTracking))
    }

    internal fun updateHandCamera() {
        val holding = joyConVr?.holding == true
        val bareHands = !holding && !controllerConnected()
        val wanted = started && steamVrStatus == SteamVr.Status.RUNNING && (holding || bareHands) &&
            !usesSpatialControllers() && HandTracking.wanted(this)
        // Kept current on a running camera even when it is neither started nor stopped.
        handCamera?.bareHands = bareHands
        val current = handCamera
        // Nothing to do when the camera already matches what is wanted.
        if (wanted == (current != null)) return
        if (wanted) {
            val camera = HandCamera(this, File(filesDir, ".wayland-rt/taldevik-handcam"), false)
            camera.bareHands = bareHands
            camera.start(HandTracking.settings.value.side)
            handCamera = camera
        } else {
            current?.stop()
            handCamera = null
        }
    }

    // Any controller other than the Joy-Cons used for VR tracking.
    private fun controllerConnected(): Boolean =
        InputDevice.getDeviceIds().any { id ->
            joyConVr?.owns(id) != true && PadBridge.isFromController(InputDevice.getDevice(id))
        }

    internal fun onSteamVrStatus(now: SteamVr.Status) {
        // Statuses arriving after the session ended or the activity was destroyed are dropped.
        if (ended || isDestroyed) return
        val before = steamVrStatus
        steamVrStatus = now
        updateJoyConTracking()
        updateHandCamera()
        autoStartSteamVr(now)
        // The effective cardboard depends on whether SteamVR is running, so it is reapplied only
        // when that changes.
        if ((before == SteamVr.Status.RUNNING) != (now == SteamVr.Status.RUNNING)) applyCardboard(cardboard)
        // UNAVAILABLE leaves Glasses.vrActive at its previous value.
        if (now != SteamVr.Status.UNAVAILABLE) Glasses.vrActive = now == SteamVr.Status.RUNNING
        if (glasses.present) onGlassesSteamVr(now)
        // While the glasses render, the switched-picture handling below is skipped.
        if (GlassesRendering.usesGlasses(glasses, glassesScreen != null, now == SteamVr.Status.RUNNING)) return
        // SteamVR running without a start from here still switches the picture, and it counts as
        // seen running at once.
        if (now == SteamVr.Status.RUNNING && cardboard.enabled && !steamVrSwitchedPicture && cardboard.source != 1) {
            switchPictureForSteamVr()
            steamVrSeenRunning = true
        }
        if (!steamVrSwitchedPicture) return
        if (now == SteamVr.Status.RUNNING) {
            steamVrSeenRunning = true
        } else if (steamVrSeenRunning && now != SteamVr.Status.UNAVAILABLE) {
            restoreSteamVrPicture()
        }
    }

    private fun restoreSteamVrPicture() {
        val previousSource = SessionPrefs.cardboardSourceBeforeSteamVr(this)
        SessionPrefs.setCardboardSourceBeforeSteamVr(this, -1)
        steamVrSwitchedPicture = false
        steamVrSeenRunning = false
        // Flags and the stored source are cleared even when nothing is restored; prefs change only
        // when the source differs.
        if (previousSource >= 0 && cardboard.source != previousSource) {
            val restored = cardboard.copy(source = previousSource)
            SessionPrefs.setCardboard(this, restored)
            applyCardboard(restored)
        }
    }

    private fun applyCardboard(c: Cardboard) {
        // Captured before activeCardboard is replaced, so the head tracker recenters only when the
        // effective cardboard turns enabled.
        val previous = activeCardboard
        cardboard = c
        val effective = effectiveCardboard(c)
        activeCardboard = effective
        applyGameAlignment()
        applyNotchInset()
        // Before the compositor starts, the cardboard is only stored, not pushed.
        if (CompositorHost.isStarted) pushCardboard(effective)
        if (effective.enabled && !previous.enabled) headTracker?.recenter()
        updateHeadTracker()
    }

    private fun pushCardboard(c: Cardboard) {
        val fovDeg =
            when {
                // Viewers other than VITURE get a field of view of 0; source 1 uses the VR setting
                // instead of the glasses' own.
                c.viewer != Cardboard.Viewer.VITURE.id -> 0f
                c.source == 1 -> glassesSettings.vrFovDeg.toFloat()
                else -> glasses.verticalFovDeg
            }
        val (widthMm, heightMm) = panelSizeMm()
        c.push(widthMm, heightMm, fovDeg, refreshHz())
    }

    private fun effectiveCardboard(c: Cardboard): Cardboard =
        GlassesRendering.cardboard(
            c,
            glassesSettings,
            glasses,
            glassesScreen != null,
            steamVrStatus == SteamVr.Status.RUNNING,
        )

    // Starts, restarts or stops the head tracker so it matches the current output and settings.
    private fun updateHeadTracker() {
        val glasses = GlassesRendering.usesGlasses(
            this.glasses,
            glassesScreen != null,
            steamVrStatus == SteamVr.Status.RUNNING
        )
        SpatialTracking.setOutputUsesGlasses(glasses && !ended)
        val stereo = glasses && activeCardboard.source == 0
        // Tracking stays on while the activity is not resumed only if a glasses screen is shown
        // for a started session, so the glasses keep following the head while the phone is in the
        // background.
        val wanted = !ended && (resumed || glassesScreen != null && started) &&
            activeCardboard.enabled && activeCardboard.headTracking
        val existing = headTracker
        // The tracker's glasses and stereo settings are fixed when it is built, so a change in
        // either stops it and builds a new one below; stopping only when unwanted would keep a
        // tracker with stale settings.
        if (existing != null && (!wanted ||
                existing.usesGlasses != glasses ||
                existing.centerView != stereo)) {
            existing.stop()
            headTracker = null
        }
        if (wanted) {
            val tracker = headTracker ?: HeadTracker(
                this,
                glasses,
                stereo,
                rotation = {
                    (if (Build.VERSION.SDK_INT >= 30) {
                        display
                    } else {
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay
                    })?.rotation ?: Surface.ROTATION_0
                }
            ).also { headTracker = it }
            tracker.start()
        }
        // Mirrors whether a tracker is actually running after this update.
        headTracking = headTracker != null
    }

    // Polls spatial tracking only while a running session shows the game on the glasses with
    // positional tracking in use, and pushes the result to the glasses' recovery view.
    private fun updateTrackingRecovery() {
        val robot = GlassesRendering.usesGlasses(
            glasses,
            glassesScreen != null,
            steamVrStatus == SteamVr.Status.RUNNING
        ) && SpatialTracking.selected && glassesSettings.positionalTracking &&
            (SessionState.steamVr || steamVrStatus == SteamVr.Status.RUNNING ||
                glassesOutputActive && glassesSettings.headTracking &&
                    glassesSettings.picture3d == 1)
        val poll = started && !ended && SessionState.running && !loading.visible &&
            !pipUi && robot
        if (poll) SpatialTracking.refreshStatus()
        trackingRecovery =
            TrackingRecovery.forSession(poll, glasses.canControl, SpatialTracking.status.value)
        glassesScreen?.trackingRecovery?.update(trackingRecovery, glasses.sbs)
    }

    // The holder the compositor should draw into: glasses first, then the bottom screen, then the phone.
    private fun outputHolder(): SurfaceHolder =
        glassesScreen?.holder ?: bottomGame?.holder ?: surfaceView.holder

    // The view currently showing the game: the bottom screen while it owns the output, else the phone.
    private fun outputView(): SurfaceView {
        return bottomGame?.takeIf { bottomOutputActive }?.surfaceView ?: surfaceView
    }

    // Moves the game onto the bottom screen, or back onto the top screen when the bottom screen
    // is not wanted or not available.
    private fun updateBottomGame() {
        // Can be called before the views exist; there is nothing to move yet.
        if (!::surfaceView.isInitialized) return
        val display = bottomGameDisplay().takeIf {
            GameScreenSwap.wanted(
                requested = gameOnBottom,
                activityStarted = started && !runtimeRemovalBlocked,
                sessionEnded = ended,
                inPip = pipUi || isInPictureInPictureMode,
                glassesOutput = glassesScreen != null,
                bottomScreenFree = it != null
            )
        }
        // The same display already carries the game, so nothing is torn down or rebuilt.
        if (bottomGame != null && display != null &&
            bottomGame!!.display.displayId == display.displayId) return
        // Touches in flight belong to the old output; cancel them before switching.
        if (bottomGame != null || display != null) {
            cancelOutputTouches()
        }
        bottomGame?.let { old ->
            restoreTopOutput(old)
            runCatching { old.dismiss() }
        }
        if (display != null) {
            closeSecondScreen(false)
            val screen = BottomGameScreen(this, display, this, ::onBottomGameTouch, ::onBottomGameHover)
            bottomGame = screen
            // Forgets the previous output's size so the new surface's size is not compared with
            // it.
            surfaceW = 0; surfaceH = 0
            applyNotchInset()
            screen.setOnDismissListener {
                // The identity check keeps a late dismiss of a replaced screen from tearing down
                // the output of the screen that replaced it.
                if (bottomGame === screen) {
                    restoreTopOutput(screen)
                    refreshSecondScreenDisplays()
                }
            }
            // The surface is created asynchronously; phone output stays live until the holder attaches.
            try {
                screen.show()
            } catch (e: Exception) {
                // The target display can disappear during this call. Keep the top-screen session
                // alive instead of turning that into a fatal UI exception.
                restoreTopOutput(screen)
                runCatching { screen.dismiss() }
                Log.w(TAG, "could not show the game on ${display.name}", e)
            }
            // Only report the request while this screen still owns the bottom output.
            if (bottomGame === screen) {
                Log.i(TAG, "requested game output on the bottom screen (display ${display.displayId})")
            }
        }
        refreshSecondScreenDisplays()
    }

    // Called when a holder's surface is ready; records which screen now carries the game.
    private fun onOutputAttached(holder: SurfaceHolder) {
        // Ignores holders that are not the current output, such as the phone surface while the
        // glasses or bottom screen exist.
        if (holder !== outputHolder()) return
        glassesOutputActive = glassesScreen?.holder === holder
        bottomOutputActive = bottomGame?.holder === holder
        updateOnScreenPad()
        updatePointerCapture()
        if (bottomOutputActive) bottomRecoveries = 0
        if (CompositorHost.isStarted) WaylandCompositor.nativeSetCursorComposite(
            glassesOutputActive || bottomOutputActive)
        surfaceView.visibility = if (glassesOutputActive || bottomOutputActive) View.INVISIBLE else View.VISIBLE
        Log.i(TAG, "compositor output attached: " +
            if (glassesOutputActive) "glasses display ${glassesScreen?.display?.displayId}"
            else if (bottomOutputActive) "bottom screen display ${bottomGame?.display?.displayId}" else "phone")
        if (pausedFrameWanted) {
            // The capture runs 150 ms later and checks its conditions again, since the output may
            // have changed or a frame may already be held.
            uiHandler.postDelayed({
                if (pausedFrameWanted && pausedFrame == null && resumed) capturePausedFrame()
            }, 150)
        }
    }

    // Drops the glasses output and puts the game back on the phone surface.
    internal fun restorePhoneOutput(screen: GlassesScreen) {
        if (glassesScreen !== screen) return
        glassesScreen = null
        glassesOutputActive = false
        surfaceW = 0; surfaceH = 0
        applyNotchInset()
        CompositorHost.detach(screen.holder.surface)
        surfaceView.visibility = View.VISIBLE
        applyOutputPacing()
        // The phone surface may still exist from before, and then no new surfaceCreated callback
        // arrives, so it is replayed here to reattach the compositor.
        surfaceView.holder.surface?.takeIf { it.isValid }?.let { surfaceCreated(surfaceView.holder) }
    }

    // The display the game may move to, or null when dual-screen session mode is off.
    private fun bottomGameDisplay(): Display? {
        if (!::displayManager.isInitialized) return null
        if (SessionPrefs.dualScreenSessionMode(this) == "off") return null
        return DualScreen.selectedSessionDisplay(this, displayManager, shownOnDisplayId, selectedSecondScreenDisplay)
    }

    // Moving to the bottom screen is refused with a toast when no bottom screen is available.
    private fun putGameOnBottom(on: Boolean) {
        // An existing bottom screen is enough, even if no display is reported now.
        if (on && bottomGame == null && bottomGameDisplay() == null) {
            Toast.makeText(this, R.string.swap_screens_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        SessionState.gameOnBottom = on
        gameOnBottom = on
        Log.i(TAG, "game screen: ${if (on) "bottom" else "top"}")
        updateBottomGame()
    }

    // Cancels every touch stream that is in progress, including the one sent to the compositor.
    private fun cancelOutputTouches() {
        cancelTouchGestures()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        // The compositor is only sent a cancel when the current touch mode delivers touches to it.
        if (CompositorHost.isStarted() && routedTouchMode.deliversTouches()) {
            WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        }
    }

    // When the bottom screen's surface is gone without an attach, put the game back on the top
    // screen and retry the bottom screen a limited number of times.
    private fun recoverBottomOutput(screen: BottomGameScreen) {
        if (bottomGame !== screen || bottomOutputActive || !started) return
        // A still-valid surface may yet attach, so no recovery is needed.
        if (screen.holder.surface?.isValid == true) return
        Log.i(TAG, "bottom screen surface gone - game back on the top screen")
        restoreTopOutput(screen)
        runCatching { screen.dismiss() }
        refreshSecondScreenDisplays()
        // Retries up to three times, one second apart; the counter keeps rising past three and
        // resets to 0 only when a bottom screen attaches.
        if (++bottomRecoveries <= 3) uiHandler.postDelayed({ updateBottomGame() }, 1_000)
    }

    internal fun restoreTopOutput(screen: BottomGameScreen) {
        if (bottomGame !== screen) return
        bottomGame = null
        bottomOutputActive = false
        updateOnScreenPad()
        surfaceW = 0; surfaceH = 0
        applyNotchInset()
        CompositorHost.detach(screen.holder.surface)
        // The glasses still own the output, so the phone surface stays hidden and is not
        // reattached.
        if (glassesScreen != null) return
        surfaceView.visibility = View.VISIBLE
        applyOutputPacing()
        surfaceView.holder.surface?.takeIf { it.isValid }?.let { surfaceCreated(surfaceView.holder) }
    }

    // Pen hover on the bottom screen; returns whether the event was consumed.
    internal fun onBottomGameHover(event: MotionEvent): Boolean {
        val pen = PenStream.penIndex(event)
        // A negative index means the hover is not from a pen and is left unconsumed.
        if (pipUi || pen < 0) return false
        when (routePen(event, pen)) {
            // Returning false lets the event fall through to touch handling; every other route
            // counts as consumed.
            PenRouter.Route.TOUCH -> return false
            PenRouter.Route.PEN -> { notePress(event); penSample(event, pen) }
            else -> Unit
        }
        return true
    }

    internal fun onBottomGameTouch(event: MotionEvent): Boolean {
        // In picture-in-picture, touches on the bottom screen are consumed and dropped.
        if (pipUi) return true
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && PenStream.penIndex(event) < 0) {
            return false
        }
        notePress(event)
        // A new gesture starts: the drawer controller and the gate both begin fresh.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            drawerControllerActive = false
            gestureTouchStreamGate.reset()
        }
        // Events the gate does not accept for this surface are dropped.
        if (!gestureTouchStreamGate.accepts(GestureTouchStreamGate.Source.SURFACE, event)) {
            return false
        }
        return handleTouch(event)
    }

    /** The device's touchscreen size in mm (long edge, short edge). */
    private fun panelSizeMm(): Pair<Float, Float> {
        val m = resources.displayMetrics
        val landscape = m.widthPixels >= m.heightPixels
        val longEdge = maxOf(m.widthPixels, m.heightPixels).toFloat()
        val shortEdge = minOf(m.widthPixels, m.heightPixels).toFloat()
        // In portrait the long edge lies along y, so the dpi values are swapped to keep each edge
        // paired with its own density.
        val xdpi = if (landscape) m.xdpi else m.ydpi
        val ydpi = if (landscape) m.ydpi else m.xdpi
        // Width in mm is pixels / dpi * 25.4. For example, a 2400 px long edge at 400 dpi gives
        // 2400 / 400 * 25.4 = 152.4 mm. A zero dpi yields 0 instead of dividing by zero.
        val w = if (xdpi > 0f) longEdge / xdpi * 25.4f else 0f
        val h = if (ydpi > 0f) shortEdge / ydpi * 25.4f else 0f
        return w to h
    }

    /** The output size for the game on the glasses, or null without a glasses screen or a known panel size. */
    private fun glassesOutputSize(): Pair<Int, Int>? {
        // SBS halves the advertised panel width.
        val gl = glasses
        if (glassesScreen == null || gl.width <= 0 || gl.height <= 0) return null
        // For example, an SBS mode advertising 3840 x 1080 is treated as a 1920 x 1080 panel.
        val panelW = if (gl.sbs) gl.width / 2 else gl.width
        val panel = panelW to gl.height
        val choice = SessionPrefs.resolutionChoice(this, displayMode(), panel)
        val out = SessionDisplay.resolveChoice(panel, choice)
        // "screen", Follow and presets use the resolved size; any other choice is re-resolved as "auto".
        return if (choice == "screen" || SessionDisplay.isFollow(choice) ||
            SessionDisplay.presetHeight(choice) != null) out
        else SessionDisplay.resolve(panel, minOf(out.first, out.second), "auto")
    }

    internal fun onGlassesChanged() {
        val glasses = glasses
        // Lists compare element by element, so any changed field, including a settings change,
        // makes a new key and re-runs the update.
        val key = listOf(glasses.present, glasses.usable, glasses.displayId, glasses.sbs,
            glasses.sbs90, glasses.supports30Hz, glasses.switching3d, glasses.canControl, glasses.width, glasses.height, glasses.hz, glasses.resolutions,
            glasses.vrActive, glassesSettings)
        if (key == glassesKey) return
        glassesKey = key
        updateGlassesScreen()
        applyCardboard(cardboard)
        // Presence isn't tracked while the glasses switch 3D mode.
        if (!glasses.switching3d) {
            // glassesPresent is left unchanged during a 3D switch, so a brief drop while switching
            // is never read as an unplug.
            if (glassesPresent && !glasses.present) onGlassesUnplugged()
            glassesPresent = glasses.present
        }
    }

    /** The glasses were unplugged: reset the SteamVR bookkeeping and stop SteamVR if it was auto-started. */
    private fun onGlassesUnplugged() {
        // Captured before the flag is cleared below.
        val hadSteamVr = steamVrAutoTried
        steamVrAutoTried = false
        glasses3dForVr = false
        // Leave SteamVR running while cardboard is enabled.
        if (hadSteamVr && !cardboard.enabled) steamVrAction("stop")
    }

    /** Ask SteamVr for the automatic action in the current state and request it. */
    private fun autoStartSteamVr(now: SteamVr.Status) {
        // A SteamVR found already running counts as auto-started, so a later unplug stops it too
        // unless cardboard is enabled.
        if (now == SteamVr.Status.RUNNING) steamVrAutoTried = true
        val action = SteamVr.autoAction(now, SessionState.steamVr, loading.visible,
            SessionState.mode == "steam", steamVrAutoTried, steamVrInstallTried) ?: return
        // Each flag is set before the request is made, so a repeated status with the same state
        // asks for start or install at most once.
        if (action == "start") steamVrAutoTried = true else steamVrInstallTried = true
        Log.i("SessionActivity", "requested SteamVR $action (glasses=${glasses.model}, " +
            "output=$glassesOutputActive, control=${glasses.canControl})")
        steamVrAction(action)
    }

    /** Move the game output to the glasses display or back to the phone, per the current state. */
    private fun updateGlassesScreen() {
        // Can run before the surface view is set up. There is nothing to move yet.
        if (!::surfaceView.isInitialized) return
        val glasses = glasses
        // The glasses get the game only while the session runs outside PiP and the glasses are
        // usable with "game on glasses" on.
        val target = if (started && !ended && !isInPictureInPictureMode) {
            !runtimeRemovalBlocked &&
                glasses.usable && glassesSettings.gameOnGlasses
        } else {
            false
        }
        // A display that is no longer valid is treated like no glasses display.
        val outputDisplay = if (target) Glasses.glassesDisplay()?.takeIf { it.isValid } else null
        val glassesScreen = this.glassesScreen
        if (glassesScreen != null && outputDisplay != null &&
            glassesScreen.display.displayId == outputDisplay.displayId) {
            // Same display: keep our window, re-prefer the current mode.
            glassesScreen.prefer(Glasses.outputHz(), Glasses.outputResolution()); applyOutputPacing(); return
        }
        // The glasses display changed or went away: drop ours first.
        if (glassesScreen != null) {
            // Restore the phone output before dismissing, while this screen is still the current
            // one.
            restorePhoneOutput(glassesScreen)
            runCatching { glassesScreen.dismiss() }
        }
        // Show the game on the glasses, replacing any bottom-screen game.
        if (outputDisplay != null) {
            bottomGame?.let {
                // The bottom-screen game is handed back to the top output before its window goes
                // away.
                restoreTopOutput(it)
                runCatching { it.dismiss() }
            }
            val screen = GlassesScreen(
                this,
                outputDisplay,
                Glasses.outputHz(),
                this,
                Glasses.outputResolution(),
            )
            this.glassesScreen = screen
            applyNotchInset()
            applyOutputPacing()
            // Forget the old surface size, since the game now renders on the new screen's surface.
            surfaceW = 0; surfaceH = 0
            // Only the current screen restores the phone output when it goes away.
            screen.setOnDismissListener {
                // A screen that has already been replaced leaves the phone output alone, so its
                // dismissal cannot undo the newer screen's setup.
                if (this.glassesScreen === screen) {
                    restorePhoneOutput(screen)
                    refreshSecondScreenDisplays()
                    applyCardboard(cardboard)
                }
            }
            try {
                screen.show()
            } catch (e: Exception) {
                // A failed show() falls back to the phone.
                restorePhoneOutput(screen)
                runCatching { screen.dismiss() }
                // On failure, pacing, second-screen and cardboard updates are skipped.
                Log.w("SessionActivity", "could not show the game on ${outputDisplay.name}", e); return
            }
            Log.i("SessionActivity", "requested game output on ${glasses.model} (display ${outputDisplay.displayId})")
        }
        applyOutputPacing()
        refreshSecondScreenDisplays()
        applyCardboard(cardboard)
        // The bottom-screen game is considered only when the glasses are not taking the output.
        if (outputDisplay == null) updateBottomGame()
    }

    /** SteamVR's state changed: switch the glasses into or out of 3D for VR. */
    private fun onGlassesSteamVr(now: SteamVr.Status) {
        val glasses = glasses
        if (now == SteamVr.Status.RUNNING) {
            // SteamVR is running: switch to 3D if auto 3D is on and the glasses can do it.
            if (glassesSettings.auto3d && glasses.can3d && !glasses.sbs && !glasses3dForVr) {
                // Only a switch made here is reverted later. Glasses already in SBS are left as
                // they are.
                glasses3dForVr = true
                Glasses.set3dForVr(true)
            }
        } else if (glasses3dForVr && now != SteamVr.Status.UNAVAILABLE) {
            // SteamVR stopped: back to 2D. UNAVAILABLE leaves the 3D state as it is.
            glasses3dForVr = false
            Glasses.set3dForVr(false)
        }
    }

    /**
     * On API 30+, ask for unbuffered dispatch of the session's input sources, so their events
     * reach us one by one instead of batched.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // requestUnbufferedDispatch(int) exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val decor = window.decorView
        decor.requestUnbufferedDispatch(unbufferedSources())
        // Re-request on every focus change in the window.
        decor.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            decor.post { decor.requestUnbufferedDispatch(unbufferedSources()) }
        }
    }

    private fun unbufferedSources(): Int {
        // Pointer sources are dispatched unbuffered only in low-latency mode.
        val sources = InputDevice.SOURCE_CLASS_TRACKBALL or
            InputDevice.SOURCE_CLASS_POSITION or InputDevice.SOURCE_CLASS_JOYSTICK
        // Trackball, position and joystick sources are always unbuffered. Pointer sources are
        // added only in low-latency mode.
        return if (lowLatency) sources or InputDevice.SOURCE_CLASS_POINTER else sources
    }

    private fun applyLowLatency() {
        FakeInputWriter.setLowLatency(lowLatency)
        // Re-request unbuffered dispatch for the new set of sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sources requested earlier are replaced with the set that matches the new low-latency
            // setting.
            window.decorView.requestUnbufferedDispatch(unbufferedSources())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus cancels pending home-button shortcuts and back-button gestures.
        if (!hasFocus) HomeButtonShortcuts.cancel(this)
        if (!hasFocus) backQamInput.cancel()
        if (!hasFocus) backTaps.cancel()
        if (!hasFocus) mouseBackInput.cancel()
        // padMouse is lateinit and may not be set yet when focus first changes.
        if (!hasFocus && ::padMouse.isInitialized) padMouse.reset()
        // While runtime removal is blocked, held input is kept, and the air triggers, keyboard,
        // fullscreen and pointer capture are left untouched.
        if (runtimeRemovalBlocked) return
        // Release touch gestures and held guest input so nothing stays pressed.
        if (!hasFocus) {
            cancelTouchGestures()
            releaseHeldGuestInput()
            airTriggerInput?.release()
        }
        // Reopen the air triggers if they were open.
        if (hasFocus && airTriggersOpen) RedMagicAirTriggers.open(this)
        // Back in focus outside PiP: retry the field keyboard, re-apply fullscreen and refresh the clipboard.
        if (hasFocus && !pipUi) {
            retryFieldKeyboard(hasFocus = true)
            applySessionFullscreen()
            refreshClipboard()
        }
        updatePointerCapture()
    }

    /** Refresh the session clipboard while the activity is resumed. */
    internal fun refreshClipboard() { if (resumed) sessionClipboard.refresh() }

    /** Immersive mode per the configured fullscreen mode and current phone orientation. */
    private fun applySessionFullscreen(config: Configuration = resources.configuration) {
        val immersive = sessionFullscreenMode.hidesSystemBars(config.orientation)
        // The window flag and the system UI flags are set together so bars hide or show
        // consistently.
        if (immersive) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = if (immersive) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Draw into the display cutout only in fullscreen: ALWAYS from API 30, short edges before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = if (!immersive) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Assigning the attributes back is what applies the changed cutout mode to the window.
            window.attributes = lp
        }
    }

    /**
     * Routes one key event through a fixed priority chain and returns true once a stage consumes
     * it. Reordering stages changes who sees a key first; for example, moving the pad bridge above
     * the drawer would let the game receive drawer navigation.
     */
    private fun dispatchSessionKeyEvent(event: KeyEvent, orderedImeKey: Boolean): Boolean {
        if (AgentPet.handleBack(this, event)) return true
        val keyCode = event.keyCode
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) {
            // Volume keys drive the music stream while a Steam session runs in front.
            if (SessionState.mode == "steam" && SessionState.running && SessionState.firstFrameSeen &&
                !SessionState.suspended && !ended && !pipUi && !menuOwnsController && !pcKeyboardOpen &&
                !achievementsOpen && !gestureSettingsOpen && !inputSettingsOpen && !appTextFocus &&
                window.decorView.hasWindowFocus()
            ) {
                val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                if (SteamVolumeKeys.dispatch(event, !audio.isVolumeFixed) {
                    // Flags 0: the stream is adjusted without showing the system volume panel.
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
                }) return true
            }
            // Volume keys that were not handled above always go to the default handling and never
            // reach the routing below.
            return super.dispatchKeyEvent(event)
        }
        // A key the pen stream already holds stays with it until released, whatever the pen mode
        // is now, so its down and up are never split.
        if (penStream.holdsKey(event)) return penStream.onKey(event)
        if (penSettings.mode != "touch" && PenStream.isPenKey(event)) return penStream.onKey(event)
        // The acceptance check is a lambda, so it is evaluated only when the air-trigger input
        // asks for it.
        if (airTriggerInput?.onKey(event) { physicalInputAccepted() && !pipUi && !appTextFocus } == true) return true
        if (appTextFocus) return super.dispatchKeyEvent(event)
        if (!pipUi) {
            if (physicalInputBindings?.onKey(event, physicalInputAccepted()) == true) return true
            if (physicalShortcuts.onKey(
                event,
                resumed && SessionState.running && !SessionState.suspended &&
                    (!menuOwnsController || event.keyCode != KeyEvent.KEYCODE_BUTTON_A) &&
                    (!menuOwnsController || !PhysicalShortcuts.isDrawerNavigationKey(event)) &&
                    (event.deviceId to event.keyCode) !in resumeKeysDown &&
                    (!::loading.isInitialized || (!loading.visible && !loading.ended)) &&
                    !pcKeyboardOpen &&
                    !achievementsOpen &&
                    !gestureSettingsOpen &&
                    !inputSettingsOpen,
                SessionState.mode == "steam",
            ) { action ->
                backTaps.cancel()
                if (!dockedMenuIdle) drawerControllerActive = true
                android.util.Log.i(
                    "SessionActivity",
                    "physical shortcut ${action.name} device=${event.deviceId} key=${event.keyCode} scan=${event.scanCode}",
                )
                when (action) {
                    PhysicalShortcutAction.STEAM -> sendSteamGuide()
                    PhysicalShortcutAction.QAM -> triggerSteamQam()
                    PhysicalShortcutAction.TALDEVIK ->
                        if (!dockedTouchOnly) drawerOpen = !drawerOpen
                }
            }) return true
        }

        // Log every Back press with the device it came from.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            android.util.Log.i(
                "SessionActivity",
                String.format(
                    java.util.Locale.ROOT,
                    "back key device=%d (%s) source=0x%x flags=0x%x",
                    event.deviceId,
                    event.device?.name,
                    event.source,
                    event.flags,
                ),
            )
        val externalMouseAvailable = !pipUi && !appTextFocus && !drawerOpen && !pcKeyboardOpen &&
            !achievementsOpen && !gestureSettingsOpen && !inputSettingsOpen && !SessionState.suspended &&
            (!::loading.isInitialized || (!loading.visible && !loading.ended))
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            MouseBackInput.isInjectedBack(event)) {
            // Keep conversion outcomes tied to one attributed physical Back event.
            lastExternalMouse = null
        }
        // Runs after the reset above, so a mouse recorded for this Back comes from this event's
        // conversion only.
        val mouseBackHandled = mouseBackInput.onKeyEvent(event, externalMouseAvailable)
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            MouseBackInput.isInjectedBack(event) && externalMouseAvailable) {
            val d = lastExternalMouse
            if (mouseBackHandled && d != null) {
                android.util.Log.i(
                    "SessionActivity",
                    String.format(
                        java.util.Locale.ROOT,
                        "injected Back right-click mouse=\"%s\" (%04x:%04x, id %d, sources 0x%x, external=%s, virtual=%s)",
                        d.name,
                        d.vendorId,
                        d.productId,
                        d.id,
                        d.sources,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) d.isExternal else true,
                        d.isVirtual,
                    ),
                )
            } else if (!mouseBackHandled) {
                android.util.Log.i(
                    "SessionActivity",
                    "injected Back no external mouse found",
                )
            }
        }
        if (mouseBackHandled) return true

        val qamAvailable = !pipUi && !appTextFocus &&
            (!menuOwnsController || backQamInput.awaitingTap) &&
            !pcKeyboardOpen && !achievementsOpen && !inputSettingsOpen && !gestureSettingsOpen &&
            SessionState.mode == "steam" && SessionState.running &&
            SessionState.firstFrameSeen && !SessionState.suspended && padBridge?.canHoldQam() == true
        if (backQamInput.onKeyEvent(event, qamAvailable)) {
            backTaps.cancel()
            return true
        }

        // In the picture-in-picture UI, every key not taken above is consumed here.
        if (pipUi) return true

        // While a back-tap drawer gesture is pending, Back presses hold, complete or cancel it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && backTapOpenedDrawer && backTaps.pending) {
            when {
                event.action == KeyEvent.ACTION_DOWN -> backTaps.hold()
                event.action == KeyEvent.ACTION_UP && !event.isCanceled -> backTaps.tap()
                event.action == KeyEvent.ACTION_UP -> backTaps.cancel()
            }
            return true
        }
        // Joy-Con keys are remapped first and the remapped event is dispatched again.
        val joyConAwareEvent = JoyCon.normalize(event)
        if (joyConAwareEvent != event)
            // The remapped event is dispatched again, and the original event goes no further here.
            return dispatchKeyEvent(joyConAwareEvent, orderedImeKey)
        val controllerEvent = PadBridge.isControllerKeyEvent(event)
        // While a menu or overlay owns the controller, the pad bridge only sees the key with its input disabled.
        if (controllerEvent &&
            (menuOwnsController || pcKeyboardOpen || achievementsOpen || inputSettingsOpen ||
                gestureSettingsOpen || SessionState.suspended)
        ) {
            // There is no return after this, so the event keeps going through the checks below.
            padBridge?.inputEnabled = false
            padBridge?.onKeyEvent(event)
        }
        if (controllerEvent && event.action == KeyEvent.ACTION_DOWN && !dockedMenuIdle) {
            // Focus moves to the drawer only on the first controller press after drawer control
            // was inactive.
            if (menuOwnsController && !drawerControllerActive) focusDrawer()
            drawerControllerActive = true
        }
        // B on the loading screen stops the session.
        if (controllerEvent && event.keyCode == KeyEvent.KEYCODE_BUTTON_B && ::loading.isInitialized &&
            loading.visible && !loading.ended && !drawerOpen
        ) {
            // Only the first down stops the session. Repeats and the up are still consumed, so the
            // B does not leak elsewhere.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                SessionService.stop(this)
                finish()
            }
            return true
        }
        // After the session ended, B or Back closes the Activity.
        if (::loading.isInitialized && loading.ended) {
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B || event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) finish()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        // Select and Start open Steam's guide and QAM while the menu owns the controller in Steam mode;
        // a key pressed that way stays routed here until it is released.
        val drawerShortcutKey = event.deviceId to event.keyCode
        if (controllerEvent && (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                event.keyCode == KeyEvent.KEYCODE_BUTTON_START) &&
            (menuOwnsController && SessionState.mode == "steam" ||
                drawerShortcutKey in drawerShortcutKeysDown)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Added on every down, including repeats. The set keeps one entry per device and
                // key.
                drawerShortcutKeysDown.add(drawerShortcutKey)
                if (event.repeatCount == 0) {
                    // Release the held drawer direction before opening Steam UI.
                    releaseDrawerDirection()
                    if (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) sendSteamGuide()
                    else triggerSteamQam()
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                drawerShortcutKeysDown.remove(drawerShortcutKey)
            }
            return true
        }
        // The open drawer takes controller keys when the menu owns the controller, and other keys
        // except Back in touch-only docked mode.
        if (drawerOpen &&
            (menuOwnsController || (!controllerEvent && (!dockedTouchOnly || event.keyCode != KeyEvent.KEYCODE_BACK)))
        ) {
            if (controllerEvent && (event.keyCode == KeyEvent.KEYCODE_BUTTON_L1 || event.keyCode == KeyEvent.KEYCODE_BUTTON_R1)) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val pages = sessionDrawerPages(achievementsInFront != null)
                    // R1 steps one tab forward and L1 one tab back. The available pages depend on
                    // whether achievements are in front.
                    drawerPage = pages.strip().step(
                        pages.tabFor(drawerPage),
                        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_R1) 1 else -1,
                    )
                    releaseDrawerDirection()
                }
                return true
            }
            val consumed = dispatchToDrawer(event)
            if (event.action == KeyEvent.ACTION_DOWN)
                android.util.Log.i(
                    "SessionActivity",
                    "drawer key=${KeyEvent.keyCodeToString(event.keyCode)} " +
                        "handled=$consumed viewFocused=${sessionOverlay.hasFocus()}",
                )
            // B or Back closes the drawer layer if nothing in the drawer took it, and releases any held direction.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B || event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (!consumed && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    // With an inner drawer layer open, Back asks that layer to close instead of
                    // closing the whole drawer.
                    if (drawerLayerOpen) drawerBackRequests++ else drawerOpen = false
                // The held direction is released on both down and up of B or Back, whether or not
                // the drawer consumed the key.
                releaseDrawerDirection()
            }
            return true
        }

        val modeKey = event.keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_START ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE ||
            HomeGuideInput.isHome(event.keyCode)
        val resumeKey = event.deviceId to event.keyCode
        // Checking membership as well as suspension matters: after resume, suspended is already
        // false, but the held key's repeats and up must still land here.
        if (controllerEvent && modeKey && (SessionState.suspended || resumeKey in resumeKeysDown)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                resumeKeysDown.add(resumeKey)
                // Only the first down while suspended resumes. Later repeats only keep the key
                // recorded.
                if (event.repeatCount == 0 && SessionState.suspended) SessionService.resume(this)
            } else if (event.action == KeyEvent.ACTION_UP) {
                resumeKeysDown.remove(resumeKey)
            }
            return true
        }

        if ((pcKeyboardOpen || achievementsOpen || inputSettingsOpen) && controllerEvent)
            // Open overlays receive controller keys through normal view dispatch, ahead of the
            // desktop, pad mouse and pad bridge.
            return super.dispatchKeyEvent(event)
        // Non-controller keys go to the top desktop while it holds focus.
        if (!controllerEvent && event.keyCode != KeyEvent.KEYCODE_BACK && sendToTopDesktop(event)) return true

        if (joyConVr?.onKeyEvent(event) == true) return true

        // In pad-mouse mode controller keys drive the mouse first.
        if (controllerEvent && event.keyCode != KeyEvent.KEYCODE_BACK && padMouseMode() && padMouse.onKey(event)) return true

        // Every key except Back is offered to the pad bridge.
        if (event.keyCode != KeyEvent.KEYCODE_BACK && padBridge?.onKeyEvent(event) == true) {
            return true
        }

        // Non-controller keys go to the guest compositor; Back only when it is a keyboard Escape.
        val routeKey = event.keyCode != KeyEvent.KEYCODE_BACK ||
            GuestKeys.isKeyboardEscape(event.keyCode, event.scanCode)
        if (CompositorHost.isStarted() && routeKey && !controllerEvent) {
            // Auto-repeat downs are consumed without reaching the guest. Only the first down and
            // the up are sent.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true
            // Events with device id 0 or negative get owner 16, and events from real devices get
            // owner 8.
            val owner = if (event.deviceId <= 0) 16 else 8
            if (GuestKeys.send(event) { key, down -> sendGuestKey(key, down, owner, orderedImeKey) }) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Top desktop: forward hardware keys while Android's tree holds focus. */
    private fun sendToTopDesktop(event: KeyEvent): Boolean {
        // An up goes to the top desktop only if its down did, whatever holds focus now. A down
        // goes there only while the top desktop is focused.
        val held = event.deviceId to event.keyCode
        val ownedByTop =
            if (event.action == KeyEvent.ACTION_UP) topDesktopKeys.remove(held)
            else topDesktopFocused()
        if (ownedByTop && super.dispatchKeyEvent(event)) {
            // A down is recorded only when the view tree consumed it. An unconsumed down leaves
            // its up to the other routes.
            if (event.action == KeyEvent.ACTION_DOWN) topDesktopKeys.add(held)
            return true
        }
        return false
    }

    private fun topDesktopFocused(): Boolean {
        if (!bottomOutputActive) return false
        // Walks up the parents of the focused view. With nothing focused, or with the bottom
        // output inactive, the top desktop is not focused.
        var view = currentFocus
        while (view != null) {
            if (view is BottomDesktopPanel) return true
            view = view.parent as? View
        }
        return false
    }

    // Excerpt of SessionActivity. This part handles routing of generic motion, touch and
    // trackball events (pen, pad, mouse, drawer stick direction), control hit-testing and docking.

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // In picture-in-picture every generic motion is swallowed.
        if (pipUi) return true
        notePress(event)
        // While an app layer owns the controller (or the session is suspended), disable pad input
        // before handing the controller motion to the pad bridge.
        if (PadBridge.isControllerMotionEvent(event) &&
            (menuOwnsController || pcKeyboardOpen || achievementsOpen || inputSettingsOpen ||
                gestureSettingsOpen || SessionState.suspended)
        ) {
            // The bridge is disabled first and then still given the event. The return value is
            // ignored and routing continues below.
            padBridge?.setInputEnabled(false)
            padBridge?.onMotionEvent(event)
        }
        // While the drawer owns the controller, controller motion only navigates the drawer.
        if (menuOwnsController && PadBridge.isControllerMotionEvent(event)) {
            // Focus the drawer the first time the controller takes over.
            if (!drawerControllerActive) {
                focusDrawer()
            }
            drawerControllerActive = true

            // A physical controller's stick emits the same D-pad navigation keys as a hardware D-pad.
            if (event.actionMasked == MotionEvent.ACTION_MOVE &&
                event.isFromSource(InputDevice.SOURCE_JOYSTICK)
            ) {
                dispatchDrawerDirection(event)
            }
            return true
        }
        // Any controller or other motion that reaches here outside drawer ownership releases a
        // held drawer direction, so a key is never left down.
        if (drawerDirectionKey != KeyEvent.KEYCODE_UNKNOWN) releaseDrawerDirection()
        // These overlays receive controller motion through normal view dispatch, ahead of Joy-Con
        // VR, pad mouse and the pad bridge.
        if ((pcKeyboardOpen || achievementsOpen || inputSettingsOpen) && PadBridge.isControllerMotionEvent(event)) {
            return super.dispatchGenericMotionEvent(event)
        }

        // Joy-Con VR gets controller motion first.
        if (joyConVr?.onMotionEvent(event) == true) return true

        // Pad-mouse mode: controller motion drives the pointer before the pad bridge sees it.
        val isPadish = PadBridge.isControllerMotionEvent(event)
        // Only when pad-mouse mode is on, and only if padMouse consumes the event, is the pad
        // bridge skipped.
        if (isPadish && padMouseMode() && padMouse.onMotion(event)) return true

        // Analog sticks/hat/triggers → a gamepad axis event.
        if (padBridge?.onMotionEvent(event) == true) return true

        // Pen/stylus (S Pen, Wacom, …) hovering or drawing over a pen-capable surface.
        val penIdx = PenStream.penIndex(event)
        if (penIdx >= 0) {
            when (routePen(event, penIdx)) {
                // Touch-routed pen motion continues to the mouse path below.
                PenRouter.Route.TOUCH -> Unit
                PenRouter.Route.PEN -> {
                    if (!appUiOwnsPointer()) {
                        // Pen coordinates are shifted into the SurfaceView's own frame while the
                        // surface is the output view. The finally block restores them so later
                        // dispatch sees the original event, even if penSample throws.
                        val panelOffset = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
                        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
                        val handled = if (panelOffset != 0f || dy != 0f) {
                            event.offsetLocation(panelOffset, dy)
                            try {
                                penSample(event, penIdx)
                            } finally {
                                event.offsetLocation(-panelOffset, -dy)
                            }
                        } else {
                            penSample(event, penIdx)
                        }
                        return if (handled || super.dispatchGenericMotionEvent(event)) {
                            true
                        } else {
                            false
                        }
                    }

                    // When app views consume the pen motion, the in-progress pen stream is
                    // cancelled so the session does not keep a half-drawn stroke.
                    if (super.dispatchGenericMotionEvent(event)) {
                        penStream.cancel()
                        return true
                    }

                    // With the touch editor open, pen motion that no view took is not sent to the
                    // session and is reported unhandled.
                    if (!touchEditorOpen) {
                        val panelOffset = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
                        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
                        val handled = if (panelOffset != 0f || dy != 0f) {
                            event.offsetLocation(panelOffset, dy)
                            try {
                                penSample(event, penIdx)
                            } finally {
                                event.offsetLocation(-panelOffset, -dy)
                            }
                        } else {
                            penSample(event, penIdx)
                        }
                        return handled
                    }
                    return false
                }
                else -> return super.dispatchGenericMotionEvent(event)
            }
        }
        // Mouse/touchpad input. When the app UI owns the pointer, focusable controls receive generic
        // motion before falling through to the remote mouse path.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE) ||
            event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
        ) {
            // With the drawer open, mouse and touchpad go only to the views, never to the remote
            // mouse.
            if (drawerOpen) return super.dispatchGenericMotionEvent(event)
            if (appUiOwnsPointer()) {
                if (super.dispatchGenericMotionEvent(event)) return true
                // With the touch editor open, pointer motion that no view took is reported
                // unhandled instead of reaching onMouse.
                if (touchEditorOpen) return false
                val panelOffset = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
                val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
                val consumed = if (panelOffset != 0f || dy != 0f) {
                    event.offsetLocation(panelOffset, dy)
                    try {
                        onMouse(event)
                    } finally {
                        event.offsetLocation(-panelOffset, -dy)
                    }
                } else {
                    onMouse(event)
                }
                return if (consumed) {
                    true
                } else {
                    false
                }
            }
            val panelOffset = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
            val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
            val consumed = if (panelOffset != 0f || dy != 0f) {
                event.offsetLocation(panelOffset, dy)
                try {
                    onMouse(event)
                } finally {
                    event.offsetLocation(-panelOffset, -dy)
                }
            } else {
                onMouse(event)
            }
            if (consumed) return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /** Captured-pointer / trackball motion. */
    override fun dispatchTrackballEvent(event: MotionEvent): Boolean =
        onCapturedPointer(event) || super.dispatchTrackballEvent(event)

    internal fun controlTakesTouchAt(rawX: Float, rawY: Float): Boolean {
        // One buffer is reused for every view checked below.
        val loc = IntArray(2)
        fun View.takes(test: (Float, Float) -> Boolean): Boolean {
            if (!isShown) return false
            getLocationOnScreen(loc)
            val lx = rawX - loc[0]
            val ly = rawY - loc[1]
            // The bounds are half-open: a point exactly at width or height is outside.
            return lx >= 0 && ly >= 0 && lx < width && ly < height && test(lx, ly)
        }
        // The first control that takes the point wins. unfoldedKeys claims every point inside its
        // bounds.
        if (onScreenControls?.let { c -> c.takes(OnScreenControlsTakesTouchAt(c)) } == true) return true
        if (steamTouchControls?.let { c -> c.takes(SteamTouchControlsTakesTouchAt(c)) } == true) return true
        if (unfoldedPanel?.let { c -> c.takes(OnScreenControlsTakesTouchAt(c)) } == true) return true
        if (unfoldedDeckSurface?.let { c -> c.takes(InputSurfaceViewTakesTouchAt(c)) } == true) return true
        if (unfoldedKeys?.takes { _, _ -> true } == true) return true
        return false
    }

    // A new finger or pen stroke takes input back from the controller.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (pipUi) return true
        notePress(event)
        // Only a touchscreen or pen ACTION_DOWN hands input back from the controller. Later moves
        // in the same stroke do not reset the gate again.
        if (event.actionMasked == MotionEvent.ACTION_DOWN &&
            (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) || PenStream.penIndex(event) >= 0)
        ) {
            drawerControllerActive = false
            gestureTouchStreamGate.reset()
        }
        return super.dispatchTouchEvent(event)
    }

    private fun dispatchDrawerDirection(event: MotionEvent) {
        val rawHorizontal = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val rawVertical = event.getAxisValue(MotionEvent.AXIS_HAT_Y)

        // Some controller stacks report the stick as HAT but others only deliver AXIS_X/AXIS_Y.
        // Preserve hardware D-pad precision, while giving analog sticks a deadband and normalized range.
        val hatLength = max(abs(rawHorizontal), abs(rawVertical))
        // A hat axis at 0.5 or more is taken as-is. Below that, both axes come from the stick
        // instead, so a resting hat does not mask stick input.
        val hasHatDirection = hatLength >= 0.5f
        val horizontal = if (hasHatDirection) rawHorizontal else centeredStickAxis(event, MotionEvent.AXIS_X)
        val vertical = if (hasHatDirection) rawVertical else centeredStickAxis(event, MotionEvent.AXIS_Y)
        val currentHorizontal =
            drawerDirectionKey == KeyEvent.KEYCODE_DPAD_LEFT ||
                drawerDirectionKey == KeyEvent.KEYCODE_DPAD_RIGHT

        // Hysteresis: a new press needs a stronger deflection than holding an existing direction,
        // and the current axis is favoured so noisy diagonal input does not alternate directions.
        val threshold = if (drawerDirectionKey == KeyEvent.KEYCODE_UNKNOWN) 0.55f else 0.35f
        val horizontalDirection = if (currentHorizontal) {
            // Once horizontal is held, it stays horizontal while |x| >= 0.85·|y|. Switching from
            // vertical or from no direction needs |x| > 1.15·|y|. For example, x=0.5 and y=0.55
            // keeps a held LEFT/RIGHT (0.5 >= 0.4675) but does not turn a held UP/DOWN sideways
            // (0.5 <= 0.6325).
            abs(horizontal) >= abs(vertical) * 0.85f
        } else {
            abs(horizontal) > abs(vertical) * 1.15f
        }

        val direction = when {
            // Below the threshold the result is KEYCODE_UNKNOWN, which releases any held key
            // further down. Between 0.35 and 0.55 a held key survives, but a new press cannot
            // start.
            max(abs(horizontal), abs(vertical)) < threshold -> KeyEvent.KEYCODE_UNKNOWN
            horizontalDirection && horizontal < 0f -> KeyEvent.KEYCODE_DPAD_LEFT
            horizontalDirection -> KeyEvent.KEYCODE_DPAD_RIGHT
            vertical < 0f -> KeyEvent.KEYCODE_DPAD_UP
            else -> KeyEvent.KEYCODE_DPAD_DOWN
        }

        val now = SystemClock.uptimeMillis()
        // Returning while the direction is unchanged means stick ACTION_MOVE events never repeat a
        // key on their own. Repeats come only from drawerDirectionRepeat, so the rate does not
        // depend on how often the controller reports motion.
        if (direction == drawerDirectionKey) return
        Log.i(
            "SessionActivity",
            "drawer axis source=${event.source} x=$horizontal y=$vertical direction=$direction",
        )
        // The old direction must get its ACTION_UP and its pending repeat removed before the new
        // key goes down. Otherwise the drawer would see two keys held at once.
        releaseDrawerDirection()
        if (direction == KeyEvent.KEYCODE_UNKNOWN) return
        // The fields must be set before dispatchDrawerKey, because it builds the KeyEvent from
        // drawerDirectionKey, drawerDirectionDeviceId and drawerDirectionDownTime.
        drawerDirectionKey = direction
        drawerDirectionDeviceId = event.deviceId
        drawerDirectionDownTime = now
        drawerDirectionRepeatCount = 0
        dispatchDrawerKey(KeyEvent.ACTION_DOWN, 0, now)
        // After the initial press, generated key repeat keeps advancing while the stick stays held.
        uiHandler.postDelayed(drawerDirectionRepeat, drawerFirstRepeatDelayMs)
    }

    private fun centeredStickAxis(event: MotionEvent, axis: Int): Float {
        val raw = event.getAxisValue(axis)
        // With no device or no range for this axis, the deadzone is 0 and the raw value passes
        // through only clamped.
        val range = event.device?.getMotionRange(axis, event.source)
        // Follow the controller's own neutral zone when Android provides it (0 when it doesn't).
        // Small drift is treated as 0; the remaining range is rebased to -1..1 so every controller
        // produces the same normalized intent.
        val deadzone = (range?.flat ?: 0f).coerceIn(0f, 0.95f)
        val magnitude = abs(raw)
        if (magnitude <= deadzone) return 0f
        // With a flat of 0.1 and a raw value of -0.55, this gives (0.55-0.1)/0.9 = 0.5, so the
        // result is -0.5. Capping the flat at 0.95 keeps the divisor at 0.05 or more.
        val rebased = ((magnitude - deadzone) / (1f - deadzone)).coerceIn(0f, 1f)
        return if (raw < 0f) -rebased else rebased
    }

    internal fun releaseDrawerDirection() {
        // Callbacks are removed even when no key is held, so a stray pending repeat cannot outlive
        // a release.
        uiHandler.removeCallbacks(drawerDirectionRepeat)
        if (drawerDirectionKey == KeyEvent.KEYCODE_UNKNOWN) return
        // ACTION_UP is sent before the fields are cleared, because dispatchDrawerKey reads the key
        // code and device id from them.
        dispatchDrawerKey(KeyEvent.ACTION_UP, 0, SystemClock.uptimeMillis())
        drawerDirectionKey = KeyEvent.KEYCODE_UNKNOWN
        drawerDirectionDeviceId = KeyCharacterMap.VIRTUAL_KEYBOARD
        drawerDirectionRepeatCount = 0
    }

    internal fun dispatchDrawerKey(action: Int, repeatCount: Int, eventTime: Long) {
        // Synthetic D-pad key carrying the originating controller's device id.
        val key = KeyEvent(
            drawerDirectionDownTime,
            eventTime,
            action,
            drawerDirectionKey,
            repeatCount,
            0,
            drawerDirectionDeviceId,
            0,
            0,
            InputDevice.SOURCE_DPAD,
        )
        // Only the initial press is logged, not the generated repeats.
        if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
            Log.i(
                "SessionActivity",
                "drawer synthetic key=${KeyEvent.keyCodeToString(drawerDirectionKey)} " +
                    "viewFocused=${sessionOverlay.hasFocus()}",
            )
        }
        dispatchToDrawer(key)
    }

    // ---- Side drawer: focus · key ----

    /** The second-screen presentation, but only while the drawer is docked there and its menu is shown. */
    private fun dockedMenu(): SecondScreenPresentation? {
        val presentation = secondScreenPresentation
        // Null unless a presentation exists, the drawer is docked, and its menu is showing.
        return if (presentation == null || !drawerDocked || !presentation.menuShown) null else presentation
    }

    /** Sends a drawer key to the docked menu (Back excepted) or else to this window. */
    private fun dispatchToDrawer(event: KeyEvent): Boolean {
        val presentation = dockedMenu()
        // Back always goes to this window, even while the drawer is docked on the second screen.
        if (presentation != null && event.keyCode != KeyEvent.KEYCODE_BACK) {
            return presentation.dispatchMenuKey(event)
        }
        return super.dispatchKeyEvent(event)
    }

    internal fun focusDrawer(): Boolean {
        val presentation = dockedMenu()
        return if (presentation != null) {
            presentation.focusMenu()
        } else {
            sessionOverlay.requestFocus()
        }
    }

    /** Whether the drawer can dock on the second screen that the session display belongs to. */
    private fun dockDrawer(): Boolean {
        // Docking is refused in picture-in-picture, before start, with glasses or a bottom game
        // screen active, or before displayManager is set.
        if (pipUi || !started || glassesScreen != null || bottomGame != null ||
            !::displayManager.isInitialized
        ) {
            return false
        }
        val display = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId) ?: return false
        // The session display must be one of the known second screens.
        if (secondScreenDisplays.none { it.id == display.displayId }) return false
        val presentedId = secondScreenPresentation?.display?.displayId
        // This is allowed when nothing is presented yet, or when the presentation is already on
        // that same display.
        return presentedId == null || presentedId == display.displayId
    }

    internal val shownOnDisplayId: Int get() = if (Build.VERSION.SDK_INT >= 30) {
        (display ?: windowManager.defaultDisplay).displayId
    } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.displayId
    }

    private fun openDockedMenu(): Boolean {
        val target = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId)
        if (target == null) return false
        return try {
            // The presentation is created once and cached, then reused on later opens.
            val shown = secondScreenPresentation ?: secondScreenPresentation(target).also {
                secondScreenPresentation = it
            }
            if (!shown.isShowing) shown.show()
            shown.showMenu(true)
            updateKeyboardRoute()
            shown.menuShown
        } catch (e: Exception) {
            android.util.Log.w("SessionActivity", "could not open the menu on ${target.name}", e)
            // On failure the presentation is closed only when no second-screen mode still needs
            // it.
            if (secondScreenMode == SecondScreenMode.NONE) {
                closeSecondScreen(false)
            }
            false
        }
    }

    private fun closeDockedMenu() {
        SessionState.bottomMenu = false
        drawerDocked = false
        val shown = secondScreenPresentation ?: return
        shown.showMenu(false)
        // An active second-screen mode keeps the presentation; only the keyboard route changes.
        if (secondScreenMode != SecondScreenMode.NONE) {
            updateKeyboardRoute()
        } else {
            closeSecondScreen(false)
        }
        if (gamePanelPending) {
            // Posted so the game panel is restored after the menu close finishes.
            uiHandler.post { restoreGamePanel(gestureGame) }
        }
    }

    private fun setRelativeMouse(mode: Int) {
        desiredRelativeMouseMode = mode
        relativeMouseRetries = 0
        requestRelativeMouse()
    }

    private fun requestRelativeMouse() {
        // execute throws once the executor is shut down; runCatching drops that request.
        runCatching { gamescopeConvarRequests.execute { applyRelativeMouse() } }
    }

    private fun applyRelativeMouse() {
        val desired = desiredRelativeMouseMode
        val directTouch = TouchRouter.decide(
            TouchRouter.Snapshot(
                false,
                routedTouchMode,
                false,
                SessionState.mode == "steam",
                SessionState.steamUi == "desktop",
            ),
        ) == TouchRouter.Route.TOUCHPAD
        val relative = TouchGestureConfig.gamescopeRelativeMouse(desired, pointerAttached(), directTouch)
        if (appliedRelativeMouseMode == relative) return
        if (AgentGuest.setGamescopeConvar(this, "relative_mouse", relative)) {
            appliedRelativeMouseMode = relative
        } else if (relativeMouseRetries++ < 5) {
            uiHandler.postDelayed({ requestRelativeMouse() }, 2_000L)
        }
        // The convar call can block, so a mode set meanwhile would be lost; queue another pass so
        // the latest desired value always ends up applied.
        if (desiredRelativeMouseMode != desired) requestRelativeMouse()
    }

    private fun requestOverlayPlanes() {
        runCatching { gamescopeConvarRequests.execute { applyOverlayPlanes() } }
    }

    private fun applyOverlayPlanes() {
        val desired = desiredOverlayPlanes
        if (appliedOverlayPlanes == desired) return
        if (AgentGuest.setGamescopeConvar(this, "wayland_overlay_planes", desired)) {
            appliedOverlayPlanes = desired
        } else if (overlayPlanesRetries++ < 5) {
            uiHandler.postDelayed({ requestOverlayPlanes() }, 2_000L)
        }
        // If the desired planes value changed during the call, queue another pass so the newest
        // value is applied.
        if (desiredOverlayPlanes != desired) requestOverlayPlanes()
    }

    internal fun refreshGestureConfig() {
        gestureConfig = GesturePrefs.read(this, gestureGame)
        this.directHoldBehavior = gestureConfig.directHoldBehavior
        this.relativeMouseMode = gestureConfig.relativeMouseMode
        setRelativeMouse(relativeMouseMode)
        gestureTouchStreamGate.reset()
        // This can run before the gesture handlers are created, hence the isInitialized checks.
        if (this::touchscreenGestures.isInitialized) touchscreenGestures.configure(gestureConfig)
        if (this::directTouchHold.isInitialized) directTouchHold.configure(gestureConfig)
        // A new config invalidates any gesture in progress.
        gesturePointerReady = false
        recognizedGesture = null
    }

    private fun padMouseMode(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (inputUsesLocalActions) {
            if (padMouseOn) padMouse.reset()
            padMouseOn = false
            return false
        }
        // Epic focus checks are throttled to once per 500 ms; local actions above bypass the
        // throttle and turn pad mouse off at once.
        if (now - padMouseCheckedAt < 500) return padMouseOn
        padMouseCheckedAt = now
        // The pad drives the mouse while the Epic launcher is focused and no game is playing.
        val epicLauncherOwnsPad = !pointerLocked &&
            EpicClient.launcherFocused(this) &&
            !EpicClient.playing(this)
        val on = epicLauncherOwnsPad
        if (padMouseOn && !on) padMouse.reset()
        // Release held pad buttons before the pad switches to mouse mode.
        if (!padMouseOn && on) padBridge?.releaseAll()
        padMouseOn = on
        return padMouseOn
    }

    private fun scrollTouchMode(): Boolean {
        // Finger scrolling applies only in auto or direct touch mode while the pad drives the
        // mouse.
        return (routedTouchMode == "auto" || routedTouchMode == "direct") && padMouseMode()
    }

    private fun fingerScroll(dx: Float, dy: Float) {
        val surface = pointerSurfaceRect() ?: return
        val (outW, outH) = SessionState.outputSize
        // Scroll keeps fractions between events, e.g. dx 10 on a 1000 px wide surface with 1920 px
        // output gives 57.6, so 57 is sent and 0.6 carries over.
        scrollRestX += dx * outW / surface.width() * 3f
        scrollRestY += dy * outH / surface.height() * 3f
        val ix = scrollRestX.toInt()
        val iy = scrollRestY.toInt()
        if (ix == 0 && iy == 0) return
        scrollRestX -= ix
        scrollRestY -= iy
        // Vertical steps go before horizontal ones in this call.
        WaylandCompositor.nativeSendSceneInput(12, iy, ix)
    }

    private fun fingerScrollEnd() {
        // Clearing leftovers stops the next gesture from starting with a partial step.
        scrollRestX = 0f
        scrollRestY = 0f
        WaylandCompositor.nativeSendSceneInput(12, 0, 0)
    }

    private fun placeTouchpadAtGuest(surface: RectF) {
        if (pointerLocked || !CompositorHost.isStarted() ||
            outputView().width <= 0 || outputView().height <= 0) return
        if (!WaylandCompositor.nativeCursorInputPos(cursorPosBuf)) return
        // Guest cursor coordinates are scaled from a 1920x1080 space to the view, e.g. (960, 540)
        // on a 1000x600 view becomes (500, 300).
        val x = cursorPosBuf[0] / 1920f * outputView().width
        val y = cursorPosBuf[1] / 1080f * outputView().height
        touchpad.place(x.coerceIn(surface.left, surface.right), y.coerceIn(surface.top, surface.bottom))
    }

    private fun moveLockedPointer(x: Float, y: Float) {
        val surface = drawnRect() ?: return
        val scale = sceneScale(surface)
        sendSceneDelta((x - surface.centerX()) * scale, (y - surface.centerY()) * scale)
        // Re-centering makes the next touch delta measure from the centre again.
        touchpad.place(surface.centerX(), surface.centerY())
        cursorVisible = false
    }

    private fun movePointer(x: Float, y: Float, fromMouse: Boolean = false) {
        val surface = pointerSurfaceRect() ?: return
        val cx = x.coerceIn(surface.left, surface.right)
        val cy = y.coerceIn(surface.top, surface.bottom)
        WaylandCompositor.nativeSendPointer(
            1,
            InputSpace.x(cx, outputView().width),
            InputSpace.y(cy, outputView().height),
        )
        showCursor(cx, cy, fromMouse)
    }

    /**
     * Moves the pointer by a second-screen trackpad's (dx, dy), scaled from the trackpad's
     * bx × by area to the output, so a swipe across the whole pad crosses the whole game.
     */
    internal fun moveSecondScreenPointer(dx: Float, dy: Float, bx: Float, by: Float) {
        if (bx <= 0f || by <= 0f) return
        val (outW, outH) = SessionState.outputSize
        moveInputPointer(dx * outW / bx, dy * outH / by)
    }

    /** Moves the pointer by a delta in output pixels, or sends it to the scene while locked. */
    internal fun moveInputPointer(dx: Float, dy: Float) {
        if (pointerLocked) {
            sendSceneDelta(dx, dy)
            cursorVisible = false
            return
        }
        val surface = (if (glassesOutputActive) pointerSurfaceRect() else drawnRect()) ?: return
        val c = cursorPos
        // A negative cursor coordinate means no position yet, so the move starts from the surface
        // centre.
        val startX = if (c.x >= 0f) c.x.coerceIn(surface.left, surface.right) else surface.centerX()
        val startY = if (c.y >= 0f) c.y.coerceIn(surface.top, surface.bottom) else surface.centerY()
        val (outW, outH) = SessionState.outputSize
        // The delta is in output pixels and is converted to view pixels, e.g. dx 10 on a 960 px
        // surface with 1920 px output moves 5 px.
        val x = (startX + dx * surface.width() / outW).coerceIn(surface.left, surface.right)
        val y = (startY + dy * surface.height() / outH).coerceIn(surface.top, surface.bottom)
        movePointer(x, y)
        // Sends snapshot apply notifications so the cursor state written here reaches Compose
        // observers now.
        Snapshot.sendApplyNotifications()
    }

    // Pad input hides the cursor unless a free, unlocked pointer is in use.
    internal fun onPadInput() {
        if (inputUsesPointer && !pointerLocked) return
        lastPadInputMs = SystemClock.uptimeMillis()
        // The cursor is being hidden now, so a pending timed hide is dropped.
        uiHandler.removeCallbacks(cursorHide)
        mouseOwnsCursor = false
        cursorVisible = false
    }

    private fun moveCapturedMouse(dx: Float, dy: Float) {
        val surface = drawnRect() ?: return
        val scale = sceneScale(surface)
        // The raw delta goes to the guest, while the local cursor moves by delta divided by the
        // scene scale and stays clamped to the surface.
        WaylandCompositor.sendPointerDelta(dx, dy)
        val c = cursorPos
        showCursor(
            (c.x + dx / scale).coerceIn(surface.left, surface.right),
            (c.y + dy / scale).coerceIn(surface.top, surface.bottom),
            fromMouse = true,
        )
    }

    /** Places the on-screen cursor at a point and decides whether it is visible. */
    internal fun showCursor(x: Float, y: Float, fromMouse: Boolean = false) {
        cursorPos = Offset(x, y)
        syncClientCursor()
        mouseOwnsCursor = fromMouse
        // restart the 60ms cursor resync watcher
        uiHandler.removeCallbacks(cursorResync)
        cursorResyncIdle = 0
        // Only mouse motion, or touch that does not drive the pointer, keeps the resync watcher
        // running.
        if (fromMouse || !touchDrivesPointer()) {
            uiHandler.postDelayed(cursorResync, 60L)
        }
        // The client hides its cursor; keep ours hidden too.
        if (clientHidesCursor) {
            cursorVisible = false
            return
        }
        // Direct touch shows no cursor unless enabled; mouse input may still show it.
        if (!inputUsesPointer && !fromMouse && directTouchCursorHidden()) {
            cursorVisible = false
            return
        }
        // Recent pad input keeps the cursor hidden.
        if (!inputUsesPointer &&
            SystemClock.uptimeMillis() - lastPadInputMs < 1_200L) return
        cursorVisible = true
        // A cursor shown by touch in Steam's non-desktop UI hides again after a delay.
        uiHandler.removeCallbacks(cursorHide)
        if (!fromMouse && SessionState.mode == "steam" && SessionState.steamUi != "desktop") {
            uiHandler.postDelayed(cursorHide, 2_500L)
        }
    }

    private fun touchDrivesPointer(): Boolean =
        routedTouchMode == "direct" || routedTouchMode == "auto" && !usingTouchpad()

    private fun directTouchCursorHidden(): Boolean = !directCursorOn && touchDrivesPointer()

    /** Copies the client's cursor image when its serial changes; returns whether it was updated. */
    private fun syncClientCursor(): Boolean {
        if (!CompositorHost.isStarted()) return false
        val serial = WaylandCompositor.nativeCursorSerial()
        if (serial == cursorSerial) return false
        val buf = cursorBuf
        val n = WaylandCompositor.nativeCursorSnapshot(buf)
        // Buffer layout: [0] serial, [1] hidden flag, [2] width, [3] height, [4..5] hot spot, then
        // width*height ARGB pixels from index 6. A zero serial or an already-seen one is ignored.
        if (n < 6 || buf[0] == 0 || buf[0] == cursorSerial) return false
        cursorSerial = buf[0]
        clientHidesCursor = buf[1] != 0
        // Hidden cursor: nothing to draw.
        if (clientHidesCursor) return true
        val w = buf[2]
        val h = buf[3]
        // Rejects empty sizes and snapshots too short to hold every pixel, so createBitmap never
        // reads past n.
        if (w <= 0 || h <= 0 || n < 6 + w * h) return false
        val bitmap = try {
            Bitmap.createBitmap(buf, 6, w, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            android.util.Log.w("SessionActivity", "cursor bitmap failed", e)
            return false
        }
        // The hot spot is in buffer pixels; the image scales from output to view size.
        cursorImage = bitmap.asImageBitmap()
        cursorHotX = buf[4]
        cursorHotY = buf[5]
        val vw = surfaceView.width.takeIf { it > 0 }
        val vh = surfaceView.height.takeIf { it > 0 }
        val (ow, oh) = SessionState.outputSize
        if (vw != null && vh != null) {
            // Uniform fit scale, e.g. a 1280x720 view over 1920x1080 output gives min(0.667,
            // 0.667) = 0.667.
            cursorImageScale = minOf(vw.toFloat() / ow, vh.toFloat() / oh)
        }
        return true
    }

    // Part of SessionActivity. This file holds the input routing, touch mode, mouse,
    // and drawing-rect handling.

    private fun updateKeyboardRoute() {
        AgentGuest.routeKeyboard(
            this,
            SecondScreenDisplays.routeKeyboard(
                SessionState.mode == "steam",
                SessionPrefs.androidTextFieldKeyboard(this),
                secondScreenPresentation?.showsKeyboard == true,
                dockDrawer(),
                SecondScreenDisplays.keyboardOnPrimary(
                    gameOnBottom,
                    selectedSecondScreenDisplay,
                    secondScreenDisplays.map { it.id },
                    resumed && !pipUi,
                    DualScreen::taken
                )
            )
        )
    }

    internal fun dropDockedDrawer() {
        // The bottom menu is raised only if a docked drawer was showing. Pinning is cleared even
        // when the drawer was not docked.
        if (drawerDocked && (drawerOpenState || drawerPinned)) {
            SessionState.bottomMenu = true
        }
        drawerPinned = false
        if (!drawerDocked) return
        drawerDocked = false
        drawerLayerOpen = false
        drawerOpenState = false
    }

    internal fun closeSecondScreen(reset: Boolean) {
        dropDockedDrawer()
        // Focus must be read before the controls close and the presentation is dropped, or it
        // would always be false.
        val focusedInputWindow = secondScreenPresentation?.window?.decorView?.hasWindowFocus() == true
        secondScreenPresentation?.closeControls()
        secondScreenPresentation = null
        if (focusedInputWindow && started) {
            SessionTyping.returnFocus(this, taskId)
        } else {
            SessionTyping.close()
        }
        updateKeyboardRoute()
        if (reset) {
            panelMode(SecondScreenMode.NONE)
            automaticPanel = false
            SessionState.bottomMenu = false
        }
    }

    internal fun panelMode(mode: SecondScreenMode) {
        // Slots are compared before the mode is overwritten. The input profile is refreshed only
        // when the panel slot actually changes.
        val slotChanged = secondScreenMode.panel(this) != mode.panel(this)
        secondScreenMode = mode
        SessionState.secondScreenMode = mode
        if (slotChanged) {
            refreshInputProfile()
        }
    }

    private fun effectiveTouchMode(): String {
        val options = steamTouchOptions
        // Steam touch options count only while their controls are visible. Otherwise the saved
        // preference decides.
        val steamTouch = steamTouchControls?.takeIf { options != null && it.visibility == View.VISIBLE }
        if (options != null && steamTouch != null) {
            // Input mode 2 turns touch off even when the preference is "gestures".
            if (options.inputMode == 2) return "off"
            return when {
                SessionPrefs.touchMode(this) == "gestures" ->
                    "gestures"
                options.mouseMode == 4 ->
                    "touchpad"
                else -> "direct"
            }
        }
        return SessionPrefs.touchMode(this)
    }

    internal fun applyTouchRouting() {
        val mode = effectiveTouchMode()
        if (::touchpad.isInitialized) {
            // Sensitivity is applied on every call, before the unchanged-mode return. For example,
            // a trackpad sensitivity of 2 gives 2.3, and hidden controls give 1.15.
            touchpad.setSensitivity(
                (steamTouchOptions?.trackpadSensitivity?.takeIf {
                    steamTouchControls?.visibility == View.VISIBLE
                } ?: 1f) * 1.15f
            )
        }
        // Everything below runs only on a real mode change: in-flight gestures are cancelled so no
        // half-finished stream crosses modes.
        if (mode == routedTouchMode) return
        if (::touchscreenGestures.isInitialized) touchscreenGestures.cancel()
        cancelPen()
        gesturePointerReady = false
        if (::touchpad.isInitialized) touchpad.cancel()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        if (::scrollTouch.isInitialized) scrollTouch.cancel()
        // Only sent when the old or new mode passes touches straight to the guest. Gesture-only
        // modes never gave the guest touches to release.
        if (CompositorHost.isStarted &&
            (routedTouchMode.deliversTouches() || mode.deliversTouches())
        ) {
            // Release any touches the guest still holds from the previous mode
            WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        }
        if (mode == "off") {
            cursorVisible = false
        }
        gestureTouchStreamGate.reset()
        routedTouchMode = mode
        requestRelativeMouse()
        if (directTouchCursorHidden()) {
            cursorVisible = false
        }
    }

    internal fun String?.deliversTouches(): Boolean =
        this == "direct" || this == "auto"

    /**
     * && binds tighter than ||, so this reads: touchpad mode, or (not direct and (not Steam, or
     * Steam in desktop UI)).
     */
    private fun usingTouchpad(): Boolean =
        routedTouchMode == "touchpad" ||
            routedTouchMode != "direct" &&
            (SessionState.mode != "steam" ||
                SessionState.steamUi == "desktop")

    /**
     * A null or unlisted mode resolves through usingTouchpad(). The !! only runs on a matched
     * non-null mode.
     */
    private fun drawerTouchMode(): String = when (routedTouchMode) {
        "direct",
        "touchpad",
        "off",
        "gestures" -> routedTouchMode!!
        else -> if (usingTouchpad()) "touchpad" else "direct"
    }

    /**
     * Converts view pixels to output pixels. For example, a 1920-wide output drawn 960 wide gives
     * 2, so a 10 px finger move sends 20.
     */
    private fun sceneScale(drawn: RectF): Float = SessionState.outputSize.first / drawn.width()

    /**
     * All mouse channel state shares the heldButtons lock, so opening, closing and sending never
     * interleave.
     */
    private fun openEvdevMouse() = synchronized(heldButtons) {
        if (evdevMouseActive) return@synchronized
        if (!evdevMouseOn) return@synchronized
        // The writer is created once and reused across open and close. Only releaseEvdevMouse()
        // discards it.
        val channel = mouseWriter ?: FakeInputWriter(
            File(LinuxRuntime.sessionRoot(this), "dev/input").absolutePath,
            4
        ).also { mouseWriter = it }
        // If opening fails, the channel stays inactive and input keeps going through the
        // compositor.
        if (!channel.open()) return@synchronized
        heldButtons.clear()
        evdevMouseActive = true
        // NaN marks "no previous sample", so the first move after opening records a position
        // instead of sending a jump from a stale point.
        lastMouseX = Float.NaN
        lastMouseY = Float.NaN
        Log.i("SessionActivity", "raw mouse channel active (pointer locked)")
    }

    private fun closeEvdevMouse() = synchronized(heldButtons) {
        if (!evdevMouseActive) return@synchronized
        heldButtons.clear()
        mouseWriter?.softRelease()
        evdevMouseActive = false
        Log.i("SessionActivity", "raw mouse channel idle")
    }

    private fun releaseEvdevMouse() = synchronized(heldButtons) {
        if (evdevMouseActive) heldButtons.clear()
        evdevMouseActive = false
        mouseWriter?.destroy()
        mouseWriter = null
        Log.i("SessionActivity", "raw mouse channel removed")
    }

    private fun sendSceneDelta(dx: Float, dy: Float) = synchronized(heldButtons) {
        val channel = if (evdevMouseActive) mouseWriter else null
        if (channel != null) {
            channel.writeMouseDelta(dx, dy)
        } else {
            WaylandCompositor.sendPointerDelta(dx, dy)
        }
    }

    /**
     * Each press records which channel carried it, so the matching release goes the same way even
     * if the raw mouse channel opened or closed in between. A release with no recorded press falls
     * back to whichever channel is current.
     */
    internal fun sendSceneButton(code: Int, down: Boolean) = synchronized(heldButtons) {
        val viaEvdev = if (down) {
            evdevMouseActive.also { guestButtonsDown[code] = it }
        } else {
            guestButtonsDown.remove(code) ?: evdevMouseActive
        }
        val channel = if (viaEvdev) mouseWriter else null
        if (channel != null) {
            channel.writeMouseButton(code.toShort(), down)
        } else {
            WaylandCompositor.nativeSendSceneInput(
                3, code, if (down) 1 else 0
            )
        }
    }

    internal fun sendSceneWheel(steps: Int, horizontal: Boolean = false) = synchronized(heldButtons) {
        val channel = if (evdevMouseActive) mouseWriter else null
        if (channel != null) {
            // Vertical steps are negated for the raw channel but passed as is to the compositor.
            // Horizontal compositor input is scaled by 120 per step, so 2 steps send 240.
            channel.writeMouseWheel(if (horizontal) 0 else -steps, if (horizontal) steps else 0, 120)
        } else if (horizontal) {
            WaylandCompositor.nativeSendSceneInput(
                11, 0, steps * 120
            )
        } else {
            WaylandCompositor.nativeSendSceneInput(4, steps, 0)
        }
    }

    private fun sendMouseDelta(x: Float, y: Float) {
        cursorVisible = false
        val lastX = lastMouseX
        val lastY = lastMouseY
        // The position is stored before the rect check, so a move made while there is no drawn
        // area still becomes the base for the next delta.
        lastMouseX = x
        lastMouseY = y
        val drawn = drawnRect() ?: return
        if (lastX.isNaN() || lastY.isNaN()) return
        val scale = sceneScale(drawn)
        sendSceneDelta((x - lastX) * scale, (y - lastY) * scale)
    }

    private fun drawnRect(): RectF? {
        val viewWidth = outputView().width
        if (viewWidth <= 0) return null
        val viewHeight = outputView().height
        if (viewHeight <= 0) return null
        // The game picture rect comes back in scene pixels. topPictureMapped records whether it
        // was available for this frame.
        val imported = CompositorHost.isStarted &&
            WaylandCompositor.nativeGamePictureRect(gamePictureBounds)
        topPictureMapped = imported
        if (imported) {
            val picture = RectF(
                gamePictureBounds[0],
                gamePictureBounds[1],
                gamePictureBounds[2],
                gamePictureBounds[3]
            )
            val sceneWidth: Int
            val sceneHeight: Int
            // With glasses output, the scene size is the glasses display's physical mode rather
            // than the compositor output.
            if (glassesOutputActive) {
                val profile = glassesScreen ?: return null
                val size = profile.display?.mode ?: return null
                sceneWidth = size.physicalWidth.takeIf { it > 0 } ?: return null
                sceneHeight = size.physicalHeight.takeIf { it > 0 } ?: return null
            } else {
                val output = IntArray(2)
                if (!WaylandCompositor.nativeOutputSize(output)) return null
                sceneWidth = output[0].takeIf { it > 0 } ?: return null
                sceneHeight = output[1].takeIf { it > 0 } ?: return null
            }
            // For example, a 1920x1080 scene in a 960x540 view halves every edge, so a picture
            // left of 100 maps to 50.
            val scaleX = viewWidth / sceneWidth.toFloat()
            val scaleY = viewHeight / sceneHeight.toFloat()
            return RectF(
                picture.left * scaleX,
                picture.top * scaleY,
                picture.right * scaleX,
                picture.bottom * scaleY
            )
        }
        val outputSize = SessionState.outputSize
        // Without a picture rect, the output is fit inside the view and centered. For example,
        // 1920x1080 in a 2400x1080 view gives scale 1 and a left edge of 240.
        val scale = min(
            viewWidth / outputSize.first.toFloat(),
            viewHeight / outputSize.second.toFloat()
        )
        val width = outputSize.first * scale
        val height = outputSize.second * scale
        val left = (viewWidth - width) / 2f
        val top = (viewHeight - height) / 2f
        return RectF(left, top, left + width, top + height)
    }

    private fun pointerSurfaceRect(): RectF {
        val surface = outputView()
        return PointerSpace.area(
            surface.width,
            surface.height,
            glassesOutputActive,
            drawnRect()
        )
    }

    /**
     * Only surfaces that currently exist are listed, in this fixed order.
     */
    private fun inputSurfaces(): List<InputSurfaceView> = listOfNotNull(
        onScreenControls?.inputSurface,
        bottomInputControls?.inputSurface,
        unfoldedPanel?.inputSurface,
        unfoldedDeckSurface,
        secondScreenPresentation?.controlsView,
        swappedInputSurface
    )

    private fun onScreenLeftMouseButtonShown(): Boolean =
        inputSurfaces().any {
            it.isShown && inputProfile.showsLeftMouseButton(it.inputRole, it.shownElements, stockInputProfile)
        }

    // Holds or releases an on-screen element on every PRIMARY-role surface; a hold counts
    // only if a shown surface takes it, a release goes to all of them.
    internal fun holdOnScreen(elementId: String, trigger: AirTrigger, held: Boolean, cancelled: Boolean): Boolean {
        // Returns true on release whether or not any surface had the element held.
        val surfaces = inputSurfaces().filter { it.inputRole == InputRole.PRIMARY }
        return if (held) {
            surfaces.any { it.isShown && it.hold(elementId, trigger.ordinal, true) }
        } else {
            // The release goes to hidden surfaces too, so a hold that began while a surface was
            // shown still gets released.
            surfaces.forEach { it.hold(elementId, trigger.ordinal, false, cancelled) }
            true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Shift events into the output surface's coordinates while routing them, then restore them.
        val dx = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
        // With the surface at the origin, there is no offset to apply or undo.
        if (dx == 0f && dy == 0f) return handleTouch(event)
        event.offsetLocation(dx, dy)
        return try {
            handleTouch(event)
        } finally {
            event.offsetLocation(-dx, -dy)
        }
    }

    internal fun handleTouch(event: MotionEvent): Boolean {
        // A pen that is not routed as touch gets its own handling; mouse and touchpad events go to onMouse.
        val penIndex = PenStream.penIndex(event)
        // A pen routed as TOUCH is treated as no pen, so its events go through the finger handling
        // below like any other touch.
        val pen = if (penIndex >= 0) routePen(event, penIndex).takeIf { it != PenRouter.Route.TOUCH } else null
        if (pen == null && (event.isFromSource(InputDevice.SOURCE_MOUSE) || event.isFromSource(InputDevice.SOURCE_TOUCHPAD))) {
            return onMouse(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                sessionTouchDown = true
                // A fresh gesture clears any dismissal left over from the last one.
                dismissTouch = false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> sessionTouchDown = false
        }
        // A fresh touch while the drawer is docked dismisses it and consumes the press.
        if (drawerOpen && drawerDocked && event.actionMasked == MotionEvent.ACTION_DOWN) {
            drawerLayerOpen = false
            drawerOpenState = false
            drawerPinned = true
            updateKeyboardRoute()
            dismissTouch = true
        }
        // The rest of a dismissing gesture is consumed as well.
        if (dismissTouch) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) dismissTouch = false
            return true
        }
        if (pen != null) return onPenTouch(event, penIndex, pen)
        val uiBlocksTouch = uiBlocksTouch()
        // When the UI blocks touch or the mode is "gestures", the scroll classification and
        // leftover scroll from the last gesture are kept as they were.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !uiBlocksTouch && routedTouchMode != "gestures") {
            // Classify the scroll layer once per gesture.
            scrollTouchGesture = scrollTouchMode()
            scrollRestX = 0f
            scrollRestY = 0f
        }
        val snapshot = fingerTouchSnapshot(uiBlocksTouch)
        val route = TouchRouter.decide(snapshot)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Taps click only while no on-screen left mouse button is shown.
            screenTapsClick = !onScreenLeftMouseButtonShown()
            // The gesture handlers may not be created yet. In that case only screenTapsClick is
            // updated.
            if (::touchpad.isInitialized) touchpad.clicks = screenTapsClick
            if (::scrollTouch.isInitialized) scrollTouch.clicks = screenTapsClick
        }
        // The route is logged only when it changes, not on every event.
        if (route != touchRoute) {
            val prev = touchRoute
            Log.i("SessionActivity", "touch route $prev -> $route (mode=$routedTouchMode steamUi=${SessionState.steamUi} scrollLayer=$scrollTouchGesture)")
            touchRoute = route
        }
        when (route) {
            TouchRouter.Route.BLOCKED, TouchRouter.Route.OFF -> return true
            TouchRouter.Route.GESTURES -> {
                // Every new press through the gesture route clears gesturePointerReady.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) gesturePointerReady = false
                return touchscreenGestures.onTouch(event)
            }
            TouchRouter.Route.SCROLL -> return scrollTouch.onTouch(event)
            else -> Unit // TOUCHPAD / DIRECT: fall through to the shared processing below.
        }
        // A three-finger tap in the Steam keyboard zone opens Steam's keyboard.
        if (TouchRouter.steamKeyboardZone(snapshot)) {
            // `was` means the tap was already running before this event. On DOWN it is false, so a
            // stale active flag from an earlier gesture does not count as continuing.
            val was = threeFingerTap.active && event.actionMasked != MotionEvent.ACTION_DOWN
            val consumed = threeFingerTap.onTouch(event)
            if (consumed) padBridge?.triggerSteamKeyboard()
            if (threeFingerTap.active && !was) {
                // The tap just started: cancel what the fingers already started.
                if (route == TouchRouter.Route.TOUCHPAD) touchpad.cancel()
                else {
                    directTouchHold.cancel()
                    WaylandCompositor.nativeSendTouch(MotionEvent.ACTION_CANCEL, -1, 0, 0)
                }
            }
            // The event that ends the tap is also consumed, because `was` is still true.
            if (threeFingerTap.active || was) return true
        }
        if (route == TouchRouter.Route.TOUCHPAD) return touchpadTouch(event)
        return dispatchDirectTouch(event)
    }

    private fun uiBlocksTouch(): Boolean =
        drawerOpen || achievementsOpen || gestureSettingsOpen || inputSettingsOpen || pipUi || SessionState.suspended

    private fun fingerTouchSnapshot(uiBlocking: Boolean): TouchRouter.Snapshot =
        TouchRouter.Snapshot(
            uiBlocking, routedTouchMode, scrollTouchGesture,
            SessionState.mode == "steam",
            SessionState.steamUi == "desktop"
        )

    private fun touchpadTouch(event: MotionEvent): Boolean {
        // With the pointer locked, the touchpad spans the drawn rect instead of the pointer
        // surface. With no rect, the event is not handled.
        val bounds = if (pointerLocked) drawnRect() else pointerSurfaceRect()
        if (bounds == null) return false
        if (touchpad.bounds != bounds) {
            // The first publication of bounds centers the cursor; later resizes leave it in place.
            val first = touchpad.bounds.width() <= 1f
            touchpad.bounds = bounds
            if (first) touchpad.place(bounds.centerX(), bounds.centerY())
        }
        // Each press refreshes the desktop mode and places the pad at the guest pointer.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchpad.desktop = SessionState.mode == "lxqt"
            placeTouchpadAtGuest(bounds)
        }
        return touchpad.onTouch(event)
    }

    private fun routePen(event: MotionEvent, pen: Int): PenRouter.Route {
        if (!penSeen) notePenSeen()
        when (event.actionMasked) {
            // A hovering pen is not down.
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT -> penDown = false
        }
        val penAction = PenStream.isPenAction(event, pen)
        val starts = penAction && (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)
        // Once the pen is down, its route is kept until it lifts, so a stroke never switches
        // handlers midway. A new press, or any event while not down, decides the route again.
        val held = if (penDown && !starts) penRoute else null
        val routed = held ?: decidePen()
        // Only the pen's own pointer actions change penDown. A finger going down or up beside the
        // pen leaves it alone.
        if (penAction) penDown = starts
        return routed
    }

    private fun decidePen(): PenRouter.Route {
        val mode = penSettings.mode
        val route = PenRouter.decide(uiBlocksTouch(), mode, glassesOutputActive, programLocksPointer())
        if (route != penRoute) {
            // Leaving the PEN route cancels the pen stream, so a stroke cut off by the route
            // change is not left open.
            if (penRoute == PenRouter.Route.PEN) penStream.cancel()
            Log.i("SessionActivity", "pen route $penRoute -> $route (mode=$mode)")
            penRoute = route
        }
        return route
    }

    private fun onPenTouch(event: MotionEvent, pen: Int, route: PenRouter.Route): Boolean {
        // A relative pen with fingers also down, while fingers would go to the touchpad, hands the
        // whole multi-pointer event to the touchpad as one gesture.
        if (route == PenRouter.Route.RELATIVE && event.pointerCount > 1 &&
            TouchRouter.decide(fingerTouchSnapshot(uiBlocksTouch())) == TouchRouter.Route.TOUCHPAD) {
            touchpadTouch(event)
            return true
        }
        // With pen and fingers down together, the fingers go through the normal touch handling.
        if (event.pointerCount > 1) {
            var mask = 0
            // Builds a bitmask with one bit per pointer id, for every pointer that is not a pen.
            for (i in 0 until event.pointerCount) if (!PenStream.isPen(event, i)) mask = mask or (1 shl event.getPointerId(i))
            // The finger-only subset is a separate event, so it is recycled here after handling. A
            // null subset skips finger handling.
            pointerSubset(event, mask)?.let { try { handleTouch(it) } finally { it.recycle() } }
        }
        when (route) {
            PenRouter.Route.PEN -> penSample(event, pen)
            PenRouter.Route.RELATIVE -> {
                // Only the pen's pointer drives the touchpad; a cancelled UP becomes a CANCEL.
                val copy = if (event.pointerCount == 1) MotionEvent.obtain(event) else pointerSubset(event, 1 shl event.getPointerId(pen))
                if (copy != null) try {
                    // Android flags an UP that it cancelled, for example through palm rejection.
                    // Turning it into a CANCEL stops the touchpad from acting on it as a normal
                    // lift.
                    if (copy.actionMasked == MotionEvent.ACTION_UP && (copy.flags and MotionEvent.FLAG_CANCELED) != 0) copy.action = MotionEvent.ACTION_CANCEL
                    touchpadTouch(copy)
                } finally { copy.recycle() }
            }
            else -> Unit
        }
        return true
    }

    private fun penSample(event: MotionEvent, pen: Int): Boolean {
        val rect = pointerSurfaceRect() ?: return false
        val out = outputView()
        if (!penStream.onMotion(event, pen, rect, out.width, out.height)) return false
        if (penStream.inProximity) {
            // A pen in proximity gives up the desktop mouse grab, so it can show its own absolute
            // cursor.
            if (pointerLocked) releaseDesktopMouseGrab()
            // Show the cursor at the pen, clamped to the surface.
            showCursor(event.getX(pen).coerceIn(rect.left, rect.right), event.getY(pen).coerceIn(rect.top, rect.bottom), fromMouse = true)
        }
        return true
    }

    private fun sendDirectTouch(action: Int, id: Int, x: Float, y: Float) {
        val dest = drawnRect() ?: return
        // Points are clamped to the drawn rect before being converted to output-space coordinates,
        // so edge touches land on the border.
        val cx = x.coerceIn(dest.left, dest.right); val cy = y.coerceIn(dest.top, dest.bottom)
        WaylandCompositor.nativeSendTouch(action, id, InputSpace.x(cx, outputView().width), InputSpace.y(cy, outputView().height))
        // Direct touches also reveal the cursor.
        showCursor(cx, cy)
    }

    // While a top picture is mapped, a gesture whose first finger lands outside the drawn picture
    // is swallowed until it ends.
    private fun dispatchDirectTouch(event: MotionEvent): Boolean {
        val rect = drawnRect() ?: return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Whether to ignore is decided only on the first finger. Later pointers inside the
            // picture are still swallowed until UP or CANCEL.
            ignoreGameTouch = topPictureMapped && !glassesOutputActive && !rect.contains(event.x, event.y)
        }
        if (ignoreGameTouch) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Cancels any hold in progress, and any touch the compositor already has, so
                // nothing from before stays pressed.
                directTouchHold.cancel()
                WaylandCompositor.nativeSendTouch(MotionEvent.ACTION_CANCEL, -1, 0, 0)
            }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) ignoreGameTouch = false
            return true
        }
        // On the desktop session, when taps don't click, move the pointer to the finger on press.
        if (SessionState.mode == "lxqt" && !screenTapsClick && !pointerLocked &&
            event.actionMasked == MotionEvent.ACTION_DOWN
        ) movePointer(event.x, event.y)
        val consumed = when (SessionState.mode) {
            "lxqt" -> twoFingerGestures.onTouch(event)
            else -> false
        }
        // Events that two-finger gestures don't take are forwarded as touches inside the drawn
        // rect.
        return if (consumed) true else forwardTouch(event, rect)
    }

    // Touchscreen input on the session surface. While a program locks the pointer,
    // swipes become relative scene motion instead of absolute pointer moves.
    private fun forwardTouch(event: MotionEvent, rect: RectF): Boolean {
        val lastX = lockedSwipeX
        val lastY = lockedSwipeY
        // Ignore moves within the touch slop until a locked swipe has started.
        if (programLocksPointer() && event.actionMasked == MotionEvent.ACTION_MOVE && !lockedSwipeUsed &&
            abs(event.x - lastX) <= touchSlop && abs(event.y - lastY) <= touchSlop
        ) {
            return true
        }
        // When the first finger lifts, keep tracking the one that stays down.
        val index = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0 &&
            event.pointerCount > 1
        ) 1 else 0
        // Stored on every event that gets this far. A move inside the slop returns earlier and
        // keeps the older anchor, so small moves add up. With an 8 px slop, moves of 3 px each are
        // ignored until the third one, at 9 px.
        lockedSwipeX = event.getX(index)
        lockedSwipeY = event.getY(index)
        // A lift that ends a locked swipe is swallowed and cancels the hold, so the swipe is never
        // sent as a tap.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) &&
            lockedSwipeUsed
        ) {
            lockedSwipeUsed = false
            directTouchHold.cancel()
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lockedSwipeUsed = false
        }
        // Once a swipe has started, every other action is swallowed until the gesture ends. This
        // includes extra fingers and moves made after the lock drops.
        if (lockedSwipeUsed && (event.actionMasked != MotionEvent.ACTION_MOVE || !programLocksPointer())) {
            return true
        }
        if (programLocksPointer() && event.actionMasked == MotionEvent.ACTION_MOVE) {
            if (lockedSwipeUsed) {
                directTouchHold.cancelPendingHold()
            } else {
                directTouchHold.cancelTouch()
            }
            lockedSwipeUsed = true
            // The finger delta is scaled to scene units. With a scale of 1.5, a 10 px move sends
            // 15.
            val scale = sceneScale(rect)
            sendSceneDelta((event.x - lastX) * scale, (event.y - lastY) * scale)
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (!pointerLocked) {
                // Clamped to the drawn rect so the cursor never appears outside the scene.
                showCursor(event.x.coerceIn(rect.left, rect.right), event.y.coerceIn(rect.top, rect.bottom))
            }
            if (WaylandCompositor.nativeFocusTakesTouch()) {
                // Release the left, right and middle buttons (BTN_LEFT, BTN_RIGHT, BTN_MIDDLE).
                for (button in listOf(272, 273, 274)) {
                    heldButtons.set(1, button, false)
                }
            }
        }
        if (screenTapsClick) {
            directTouchHold.onTouch(event)
        } else if (!pointerLocked &&
            (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE)
        ) {
            movePointer(event.x, event.y)
        }
        return true
    }

    // Mouse events that reach the session without pointer capture.
    private fun onMouse(event: MotionEvent): Boolean = when (event.actionMasked) {
        // Consumed without action. Clicks are taken from BUTTON_PRESS and BUTTON_RELEASE below, so
        // each click is sent once.
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> true
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE,
        MotionEvent.ACTION_HOVER_ENTER -> {
            if (evdevMouseActive) {
                sendMouseDelta(event.x, event.y)
            } else {
                movePointer(event.x, event.y, true)
            }
            true
        }
        MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE -> {
            if (evdevMouseActive) {
                sendMouseDelta(event.x, event.y)
            } else {
                movePointer(event.x, event.y, true)
            }
            // The pointer is moved before the button changes, so the click lands at the event
            // position.
            guestMouseButton(event.actionButton)?.let {
                heldButtons.set(8, it, event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS)
            }
            true
        }
        MotionEvent.ACTION_SCROLL -> {
            // Android scrolls up with positive values; the guest wheel is inverted.
            val raw = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            // Android scroll values are negated and rounded: 1.0 sends -1 and -2.0 sends 2.
            if (raw != 0f) sendSceneWheel(-Math.round(raw))
            true
        }
        else -> false
    }

    // A real (non-virtual) mouse, relative mouse or touchpad that is not a stylus.
    private fun isHardwareMouse(d: InputDevice?): Boolean =
        d != null && !d.isVirtual && !d.supportsSource(InputDevice.SOURCE_STYLUS) &&
            (d.supportsSource(InputDevice.SOURCE_MOUSE) ||
                d.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE) ||
                d.supportsSource(InputDevice.SOURCE_TOUCHPAD))

    internal fun isTouchpad(d: InputDevice?): Boolean =
        d != null && d.supportsSource(InputDevice.SOURCE_TOUCHPAD)

    // Linux button codes: 272 left, 273 right, 274 middle. Back and forward are not sent.
    internal fun guestMouseButton(actionButton: Int): Int? = when (actionButton) {
        MotionEvent.BUTTON_SECONDARY -> 273
        MotionEvent.BUTTON_TERTIARY -> 274
        // Null buttons are dropped by the callers' let. Every other button, primary included,
        // becomes 272.
        MotionEvent.BUTTON_BACK, MotionEvent.BUTTON_FORWARD -> null
        else -> 272
    }

    /**
     * Counts touchpads; mouseAttached below excludes them.
     */
    private fun pointerAttached(): Boolean =
        usbMouse.active || InputDevice.getDeviceIds().any {
            isHardwareMouse(InputDevice.getDevice(it))
        }

    private fun mouseAttached(): Boolean =
        usbMouse.active || InputDevice.getDeviceIds().any {
            val device = InputDevice.getDevice(it)
            isHardwareMouse(device) && !isTouchpad(device)
        }

    /**
     * Also records the device it found in lastExternalMouse, or null when none is found.
     */
    internal fun externalMouseAttached(): Boolean {
        val mouse = MouseBackInput.externalMouse(InputDevice.getDeviceIds().map {
            InputDevice.getDevice(it)
        }.filterNotNull())
        lastExternalMouse = mouse
        return mouse != null
    }

    // Relative mouse input is not used in multi-window or on glasses output.
    private fun relativeMouseAttached(): Boolean =
        !isInMultiWindowMode && !glassesOutputActive && mouseAttached()

    private fun sessionOwnsInput(): Boolean = resumed &&
        !drawerOpen && !pcKeyboardOpen && !achievementsOpen && !inputSettingsOpen &&
        !pipUi && !bottomOutputActive && !touchEditorOpen && !wowChatOnTop

    // Capture the pointer only while the session owns input and a pointer device is attached.
    internal fun updatePointerCapture() {
        // Calls made before the surface view exists do nothing.
        if (!::surfaceView.isInitialized) return
        val decor = window.decorView
        val want = (pointerLocked || relativeMouseAttached()) && sessionOwnsInput() && hasWindowFocus() &&
            pointerAttached()
        // Runs on every update, before capture changes, so a desktop grab that is no longer
        // allowed is dropped.
        releaseDesktopMouseGrab()
        updateUsbMouse(want)
        // Capture is requested or released only when the wanted state differs from the current
        // one.
        if (want == decor.hasPointerCapture()) return
        if (want) {
            decor.requestPointerCapture()
        } else {
            decor.releasePointerCapture()
        }
    }

    // Fall back to the USB mouse while pointer capture is missing; release it otherwise.
    private fun updateUsbMouse(want: Boolean) {
        // Any queued fallback is removed first, so at most one is pending and each update restarts
        // the delay.
        uiHandler.removeCallbacks(usbMouseFallback)
        if (want && !window.decorView.hasPointerCapture()) {
            if (!usbMouse.active) {
                // Once capture has been refused, the fallback runs without the 500 ms wait.
                uiHandler.postDelayed(usbMouseFallback, if (pointerCaptureRefused) 0L else 500L)
            }
        } else if (usbMouse.active) {
            // Held buttons under 8, the group both mouse paths use, are released so none stays
            // pressed in the guest.
            usbMouse.release()
            usbMenuHold.reset()
            heldButtons.release(8)
        }
    }

    /**
     * On the LXQt desktop, a pointer lock does not turn touch swipes into relative motion.
     */
    private fun programLocksPointer(): Boolean = pointerLocked && SessionState.mode != "lxqt"

    // ── Desktop (LXQt) native input grab ──────────────
    // True on the LXQt desktop with no pen in range, a relative mouse attached
    // and no bottom output active.
    private fun desktopMouseGrabAllowed(): Boolean =
        SessionState.mode == "lxqt" && !penStream.inProximity &&
            relativeMouseAttached() && !bottomOutputActive

    // Press and release the desktop grab key (97), at most once every 500 ms.
    private fun tapDesktopGrabKey() {
        val now = android.os.SystemClock.uptimeMillis()
        // desktopGrabTapAt starts at 0, so the first tap is allowed once uptime passes 500 ms.
        if (now - desktopGrabTapAt < 500) return
        desktopGrabTapAt = now
        // This count feeds the 8-tap limit in grabDesktopMouse.
        desktopGrabTaps++

        WaylandCompositor.nativeSendKey(97, 1)
        // The key-up is posted 40 ms later on the main looper.
        uiHandler.postDelayed({ WaylandCompositor.nativeSendKey(97, 0) }, 40)
    }

    internal fun grabDesktopMouse() {
        if (!desktopMouseGrabAllowed()) return
        // After 8 taps, wait 30 s before trying again.
        if (desktopGrabTaps >= 8) {
            if (android.os.SystemClock.uptimeMillis() - desktopGrabTapAt < 30_000L) return
            desktopGrabTaps = 0
        }
        // Start the pointer at the centre of the drawn scene.
        if (!desktopMousePlaced) {
            // The flag is set even when there is no drawn rect, so centring is tried only once.
            desktopMousePlaced = true
            drawnRect()?.let { movePointer(it.centerX(), it.centerY()) }
        }
        tapDesktopGrabKey()
    }

    // Tap the grab key again to release the desktop grab once it is no longer allowed.
    internal fun releaseDesktopMouseGrab() {
        // Taps only while the pointer is locked on LXQt and the grab is no longer allowed.
        if (!pointerLocked || SessionState.mode != "lxqt" || desktopMouseGrabAllowed()) return
        tapDesktopGrabKey()
    }

    // Hide the cursor the mouse owned once no pointer device is attached.
    private fun dropMouseCursor() {
        if (mouseOwnsCursor && !pointerAttached()) {
            mouseOwnsCursor = false
            // A queued resync is removed so it cannot run after the cursor is hidden.
            uiHandler.removeCallbacks(cursorResync)
            cursorVisible = false
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        updatePointerCapture()
    }

    internal fun touchEditorChanged() {
        touchEditorOpen = steamTouchControls?.isEditing == true
        updatePointerCapture()
        applyPlatformPointer(appUiOwnsPointer())
    }

    internal fun onlyPcKeyboardOpen(): Boolean = pcKeyboardOpen &&
        !drawerOpen && !achievementsOpen && !inputSettingsOpen && !pipUi &&
        !glassesOutputActive && !touchEditorOpen && !wowChatOnTop

    // Everything except the app drawer.
    private fun otherUiOwnsPointer(): Boolean = pcKeyboardOpen ||
        achievementsOpen || inputSettingsOpen || pipUi || glassesOutputActive ||
        bottomOutputActive || touchEditorOpen || wowChatOnTop

    // The platform pointer belongs to the Android shell whenever shell UI is open.
    internal fun appUiOwnsPointer(): Boolean = drawerOpen || otherUiOwnsPointer()

    private fun cursorHiddenByUi(): Boolean = menuOwnsController || otherUiOwnsPointer()

    // Show or hide the Android mouse icon over the session views.
    private fun applyPlatformPointer(shown: Boolean) {
        if (!::sessionRoot.isInitialized || !::surfaceView.isInitialized) return
        // platformPointerShown starts as null, so the first call always applies the icon.
        if (shown == platformPointerShown) return
        platformPointerShown = shown
        // A null icon gives the default pointer; TYPE_NULL hides it.
        val icon = if (shown) null else android.view.PointerIcon.getSystemIcon(
            this, android.view.PointerIcon.TYPE_NULL
        )
        // Both views are set because the icon comes from the view under the pointer.
        sessionRoot.pointerIcon = icon
        surfaceView.pointerIcon = icon
    }

    private fun onRelativeMouse(dx: Float, dy: Float) {
        if (pointerLocked) {
            sendSceneDelta(dx, dy)
            // The cursor stays hidden while the program holds the pointer lock.
            cursorVisible = false
        } else {
            // A desktop grab is attempted before the motion is applied.
            grabDesktopMouse()
            moveCapturedMouse(dx, dy)
        }
    }

    internal fun onCapturedPointer(event: MotionEvent): Boolean {
        if (!PointerCapture.accepts(event)) return false
        notePress(event)
        val fromTouchpad = PointerCapture.isTouchpad(event)
        if (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS ||
            event.actionMasked == MotionEvent.ACTION_BUTTON_RELEASE
        ) {
            // Only a press, not a release, is reported to the touchpad gestures.
            if (fromTouchpad && event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS) {
                capturedTouchpad.buttonPressed()
            }
            guestMouseButton(event.actionButton)?.let {
                heldButtons.set(8, it, event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS)
            }
        } else if (fromTouchpad) {
            // Touchpad events other than buttons go to gesture handling and skip the switch below.
            return onCapturedTouchpad(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
            MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE -> Unit
            MotionEvent.ACTION_MOVE -> {
                val delta = PointerCapture.delta(event)
                onRelativeMouse(delta[0], delta[1])
            }
            MotionEvent.ACTION_SCROLL -> {
                val raw = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                if (raw != 0f) sendSceneWheel(-Math.round(raw))
            }
            else -> return false
        }
        return true
    }

    // Captured touchpad events are scaled to screen pixels before gesture handling.
    private fun onCapturedTouchpad(event: MotionEvent): Boolean {
        // The scale is set once per touch, on DOWN, and reused for the later events. xdpi / 25.4
        // gives pixels per mm; for example, 400 dpi is about 15.75.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val metrics = resources.displayMetrics
            val scale = PointerCapture.touchpadScale(event, metrics.xdpi / 25.4f, metrics.widthPixels)
            capturedPadMatrix.setScale(scale, scale)
            capturedTouchpad.isDesktop = SessionState.mode == "lxqt"
            if (::touchpad.isInitialized) {
                capturedTouchpad.sensitivity = touchpad.sensitivity
            }
        }
        // A copy is transformed so the original event stays unchanged. The copy is recycled after
        // use.
        val scaled = MotionEvent.obtain(event)
        scaled.transform(capturedPadMatrix)
        val handled = capturedTouchpad.onTouch(scaled)
        scaled.recycle()
        return handled
    }

    private fun logInputDevice(what: String, deviceId: Int) {
        val device = InputDevice.getDevice(deviceId) ?: return
        // Only controllers are logged.
        if (!PadBridge.isFromController(device)) return
        Log.i(
            "SessionActivity",
            String.format(
                Locale.ROOT,
                "controller %s: \"%s\" (%04x:%04x, id %d, sources 0x%x)",
                what, device.name, device.vendorId, device.productId, device.id, device.sources
            )
        )
    }

    /**
     * Returns null when there is no touch device, no on-screen controls, or they are not in a
     * ViewGroup. The same device reuses the existing view.
     */
    /** The Steam app id of the game in front, whose touch layout Steam's view shows; 0 for none. */
    internal fun steamTouchViewSource(): Int =
        (frameGenActiveGameId ?: SessionState.gameId?.toLongOrNull())?.toInt() ?: 0

    private fun steamTouch(): SteamTouchControls? {
        val device = SteamTouchDevice.current ?: return null
        steamTouchControls?.let { controls ->
            if (controls.device == device) return controls
            // The device changed: retire the old view before building a new one.
            controls.cancelEditing()
            controls.releaseAll()
            (controls.parent as? ViewGroup)?.removeView(controls)
            steamTouchControls = null
        }
        val controls = onScreenControls ?: return null
        val parent = controls.parent as? ViewGroup ?: return null
        val activity = this
        // The drawer callback only sets drawerOpen.
        val view = SteamTouchControls(this, device, onDrawer = { activity.drawerOpen = true },
            windowSource = activity::steamTouchViewSource)
        view.visibility = View.GONE
        view.alpha = activity.onScreenOpacityAlpha()
        // Fully opaque while editing.
        view.onEditingChanged = { editing ->
            view.alpha = if (editing) 1f else activity.onScreenOpacityAlpha()
            activity.touchEditorChanged()
        }
        view.onOptions = { options ->
            activity.steamTouchOptions = options
            activity.applyTouchRouting()
        }
        // Ctrl+V as Linux key codes.
        view.onPaste = { activity.sendGuestKey(29, true); activity.sendGuestKey(47, true); activity.sendGuestKey(47, false); activity.sendGuestKey(29, false) }
        // Unplugs the device, then rebuilds after 700 ms. The rebuild plugs it back in if the
        // controls are still wanted.
        view.onSaved = {
            device.plugged = false
            activity.uiHandler.postDelayed({ activity.updateOnScreenControls() }, 700L)
        }
        // Touches that hit no control go to the session surface, in its coordinates.
        view.onTouchMiss = { mine ->
            val gesture = activity.gestureTouchStreamGate.accepts(
                GestureTouchStreamGate.Source.ON_SCREEN_CONTROLS,
                mine,
            )
            if (gesture) {
                // Moves the event from this view's coordinates to the session surface's. For
                // example, if the view's left is 0 and the surface's left is 120, x shifts by
                // -120.
                mine.offsetLocation(
                    view.left - activity.surfaceView.left.toFloat(),
                    view.top - activity.surfaceView.top.toFloat(),
                )
                activity.handleTouch(mine)
            }
        }
        // Index + 1 places the view just above the on-screen controls, so it draws over them and
        // gets touches first.
        parent.addView(view, parent.indexOfChild(controls) + 1)
        steamTouchControls = view
        steamTouchAvailable = true
        return view
    }

    internal fun updateOnScreenControls() {
        updateOnScreenPad()
        // Glasses slot: 0 hidden, -1 buttons only, 2 with a reachable keyboard button, else 1.
        val controls = onScreenControls
        val bubble = when {
            controls == null || controls.visibility != View.VISIBLE || controls.isPinnedOnly -> 0
            controls.isButtonsOnly -> -1
            else -> {
                // True if the layout has a KEYBOARD quick button its style doesn't hide. With no
                // layout, it falls back to the settings flag, where missing settings count as
                // true.
                val keyboardCommand = primaryInputLayout?.let { layout ->
                    layout.elements.any { element ->
                        element.quickButton == InputCommand.KEYBOARD && !layout.style.hides(element)
                    }
                } ?: (controllerSettings?.keyboardButton != false)
                if (keyboardCommand) 2 else 1
            }
        }
        glassesSlot = bubble
    }

    /**
     * Does nothing if there are no bottom controls or they are already hidden. Held input is
     * released before hiding.
     */
    private fun hideBottomControls(activity: SessionActivity) {
        val bottom = activity.bottomInputControls ?: return
        if (bottom.visibility != View.VISIBLE) return
        bottom.releaseAll()
        bottom.visibility = View.GONE
    }

    private fun updateOnScreenPad() {
        // A Download/taldevik-osc file overrides the saved mode.
        val mode = File(Environment.getExternalStorageDirectory(),
            "Download/taldevik-osc").takeIf { it.isFile }?.let { trigger ->
            FileUtils.readString(trigger)
                ?.trim()?.lowercase()
        } ?: SessionPrefs.oscMode(this, SessionState.mode == "steam")
        unfoldedColumn?.let { column ->
            val open = if (inputSettingsOpen) View.INVISIBLE else View.VISIBLE
            // Held input is released before the visibility changes, so nothing stays pressed while
            // hidden.
            if (column.visibility != open) {
                unfoldedPanel?.releaseAll()
                unfoldedDeckSurface?.releaseInputs()
                column.visibility = open
            }
        }

        val controls = onScreenControls ?: return
        // The pad is unavailable in PiP, with an unfolded panel, the PC keyboard, or input
        // settings open, and in Steam unless the built-in pad is enabled.
        val available = !pipUi && unfoldedPanel == null && !pcKeyboardOpen && !inputSettingsOpen &&
            (SessionState.mode != "steam" || SessionPrefs.builtinPad(this))
        // Unavailable also hides Steam's touch view and unplugs its device.
        if (!available) {
            onScreenButtonsVisible = false
            hideBottomControls(this)
            showPinned(controls, this)
            steamTouchControls?.let { view -> view.cancelEditing(); view.releaseAll(); view.visibility = View.GONE }
            SteamTouchDevice.current?.plugged = false
            applyTouchRouting()
            return
        }

        val buttonsOnly = mode == "steam-qam"
        val steamTouchMode = mode == "steam-touch"
        val steamTouchRequested = steamTouchMode && SessionState.mode == "steam"
        val touchControls = if (steamTouchRequested) steamTouch() else null
        steamTouchInUse = touchControls != null
        // Retry later while the touch device isn't available.
        if (steamTouchRequested && touchControls == null && !isFinishing && !isDestroyed) {
            // Removing first keeps at most one retry queued. The single Runnable instance is what
            // makes this work.
            uiHandler.removeCallbacks(steamTouchRetry)
            uiHandler.postDelayed(steamTouchRetry, 1_000L)
        }
        // Without touch controls, any earlier touch view is hidden and its device unplugged.
        if (touchControls == null) {
            steamTouchControls?.let { view -> view.cancelEditing(); view.releaseAll(); view.visibility = View.GONE }
            SteamTouchDevice.current?.plugged = false
            applyTouchRouting()
        }
        controls.setButtonsOnly(buttonsOnly)
        // "steam-touch" hides only outside Steam when a controller is connected or in lxqt. Any
        // other mode string takes the else branch and shows only with no controller and outside
        // lxqt.
        val wanted = when (mode) {
            "always" -> true
            "never" -> false
            "steam-qam" -> true
            "steam-touch" -> !(SessionState.mode != "steam" &&
                (PadBridge.anyControllerConnected() || SessionState.mode == "lxqt"))
            else -> !PadBridge.anyControllerConnected() && !SteamControllerBle.connected &&
                SessionState.mode != "lxqt"
        }
        onScreenButtonsVisible = wanted

        // The Steam keyboard hides the pad, but onScreenButtonsVisible still reports wanted.
        val visible = wanted && !keyboardCoversPad()
        touchControls?.let { view ->
            hideBottomControls(this)
            showPinned(controls, this)
            if (!visible) {
                view.cancelEditing(); view.releaseAll()
            }
            view.visibility = if (visible) View.VISIBLE else View.GONE
            // Plugged follows wanted, not visible, so hiding the pad under Steam's keyboard keeps
            // the device plugged in.
            SteamTouchDevice.current?.plugged = wanted
            applyTouchRouting()
            Log.i("SessionActivity", "on-screen controls: Steam's touch controller " +
                if (visible) "shown" else "hidden")
            return
        }
        // A bottom screen gets the pad, or its pinned buttons, and the main controls are hidden.
        val parent = bottomGame?.surfaceView?.parent as? ViewGroup
        if (parent != null && (visible || controls.hasPinned)) {
            // Show the pad, or just its pinned buttons, on the bottom screen instead.
            controls.releaseAll()
            controls.visibility = View.GONE
            val current = bottomInputControls
            // The existing bottom view is reused only while attached to this parent. Otherwise it
            // is detached and replaced.
            val bottom = if (current != null && current.parent == parent) current else {
                (current?.parent as? ViewGroup)?.removeView(current)
                OnScreenControls(parent.context, padBridge!!).also { created ->
                    created.alpha = onScreenOpacityAlpha()
                    created.onTouchMiss = { touch -> onBottomGameTouch(touch) }
                    parent.addView(
                        created,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    bottomInputControls = created
                }
            }
            bottom.updateLayout(primaryInputLayout)
            bottom.setButtonsOnly(buttonsOnly)
            // When the pad is not visible, only pinned buttons remain on the bottom screen.
            bottom.setPinnedOnly(!visible)
            bottom.visibility = View.VISIBLE
            return
        }
        hideBottomControls(this)
        val wasVisible = controls.visibility == View.VISIBLE && !controls.isPinnedOnly
        if (!visible) {
            showPinned(controls, this)
        } else {
            controls.setPinnedOnly(false)
            controls.visibility = View.VISIBLE
        }
        // Logs only when the full-pad visibility actually changes.
        if (visible == wasVisible) return
        Log.i(
            "SessionActivity",
            "on-screen controls " + if (visible) { if (buttonsOnly) "Steam + QAM" else "full pad" } else "hidden"
        )
    }

    /**
     * Pinned buttons show only if there are any, outside PiP and input settings. Otherwise held
     * input is released before hiding.
     */
    private fun showPinned(controls: OnScreenControls, activity: SessionActivity) {
        controls.setPinnedOnly(true)
        val show = controls.hasPinned && !activity.pipUi && !activity.inputSettingsOpen
        if (!show) controls.releaseAll()
        controls.visibility = if (show) View.VISIBLE else View.GONE
    }

    // A running desktop (lxqt) session in full view.
    private fun desktopTextInput(): Boolean = SessionState.mode == "lxqt" &&
        SessionState.running && !pipUi

    // Records whether the latest press was a deliberate tap or click rather than a drag.
    private fun notePress(event: MotionEvent) {
        // A touchscreen down is not stamped. Only a short, unmoved lift counts, while a mouse
        // button press counts at once.
        val fromTouchscreen = event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_BUTTON_PRESS -> {
                pressDownX = event.x
                pressDownY = event.y
                pressTravel = 0f
                pressMoved = false
                if (!fromTouchscreen) lastUserPressMs = SystemClock.uptimeMillis()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_BUTTON_RELEASE -> {
                // A touchscreen press counts only if it was shorter than a long press.
                val lift = !fromTouchscreen ||
                    event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout()
                if (!pressMoved && lift) lastUserPressMs = SystemClock.uptimeMillis()
            }
            MotionEvent.ACTION_MOVE -> {
                // A mouse moving with no button held is not a press.
                if (!fromTouchscreen && event.buttonState == 0) return
                // Relative mouse events carry deltas, so their travel is summed.
                val travel = if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) {
                    // The summed deltas build up across moves until the next down resets them.
                    pressTravel += hypot(event.x, event.y)
                    pressTravel
                } else {
                    hypot(event.x - pressDownX, event.y - pressDownY)
                }
                // The threshold is twice the touch slop. With a slop of 8 px, 16 px of travel
                // turns the press into a drag.
                if (travel >= ViewConfiguration.get(this).scaledTouchSlop * 2f) {
                    pressMoved = true
                    // Clearing the mouse stamp means a drag cancels an earlier click's right to
                    // open the keyboard.
                    if (!fromTouchscreen) lastUserPressMs = 0L
                }
            }
            // A second finger makes it a gesture, not a tap.
            MotionEvent.ACTION_POINTER_DOWN -> pressMoved = true
        }
    }

    // Opens the keyboard for a focused desktop text field only right after a user press.
    internal fun onDesktopTextField(focused: Boolean) {
        val ime = keyboard
        if (ime != null && desktopTextInput()) {
            // Armed only within USER_PRESS_SHOW_WINDOW_MS of the last press. A press at 5000 and
            // focus at 5800 opens the keyboard, but focus at 6100 does not. After a drag the stamp
            // is 0, so the gap is the whole uptime and the keyboard stays unarmed.
            val arm = SystemClock.uptimeMillis() - lastUserPressMs < USER_PRESS_SHOW_WINDOW_MS
            // Also requires a running desktop, a resumed activity, and no physical keyboard
            // reported as exposed.
            if (focused && arm && resumed && !pcKeyboardOpen &&
                resources.configuration.hardKeyboardHidden !=
                android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO
            ) ime.show()
            // focus left every text field -> drop the keyboard, whatever raised it.
            else if (!focused && ime.shown) ime.hide()
        }
        updateDesktopKeyboardButton()
    }

    internal fun updateDesktopKeyboardButton() {
        val button = desktopKeyboardButton ?: return
        val show = desktopTextInput() && AgentGuest.desktopTextField &&
            // Hidden while the soft keyboard is up; on API 30+ also shown when the
            // keyboard counts as shown but the IME isn't showing.
            !pcKeyboardOpen &&
            (keyboard?.let { ime -> !ime.shown || Build.VERSION.SDK_INT >= 30 && !ime.imeShowing } != false)
        val visibility = if (show) View.VISIBLE else View.GONE
        // An unchanged visibility returns early, so colors are refreshed only when the button
        // appears.
        if (button.visibility == visibility) return
        // Refresh its colors when it appears.
        if (show) button.applyColors()
        button.visibility = visibility
    }

    // Steam's own keyboard is open over the pad.
    private fun keyboardCoversPad(): Boolean =
        SessionState.mode == "steam" && AgentGuest.steamKeyboard

    internal fun releaseHeldInputOnCaptureLoss() {
        // What is released depends on whether the session currently owns input.
        if (sessionOwnsInput()) releaseHeldPointerInput() else releaseHeldGuestInput()
    }

    private fun releaseHeldPointerInput() {
        mouseBackInput.cancel()
        cancelPen(/* releaseKey = */ true)
        heldButtons.release(27)
    }

    private fun releaseHeldKeys() {
        // Iterates a snapshot, so guestKeysDown may change during sendGuestKey without breaking
        // the loop.
        for (code in guestKeysDown.toList()) sendGuestKey(code, false)
        heldKeys.release(56)
    }

    // Session screen: hosts the stream surface, its Compose overlay and the XR menu panel.

    private fun createSessionOverlay(): ComposeView = ComposeView(this).apply {
        isFocusable = true
        isFocusableInTouchMode = true
        defaultFocusHighlightEnabled = false
        setContent {
            val run = SessionState.running
            val sid = SessionState.sessionId
            // Keyed on sessionId as well, so a new session restarts observation even when running
            // stays true.
            LaunchedEffect(run, sid) { observeSession() }

            // The profile id only matters while the drawer targets "auto".
            val profileId = currentScreenEffectsProfileId()
            val shaderId = if (drawerOpen) screenEffectsTarget else null
            val activeProfileId = if (shaderId == "auto") profileId else null
            // activeProfileId is a key, so a profile change restarts observation only while the
            // target is "auto".
            LaunchedEffect(shaderId, activeProfileId) { observeScreenEffects(shaderId) }

            // Derived UI state, pushed to the platform on every composition.
            val capture = appUiOwnsPointer()
            val hideCursor = cursorHiddenByUi()
            // SideEffect runs after each successful composition. The glasses mirror shows the menu
            // only outside PiP, outside the XR drawer and while SteamVR is not running.
            SideEffect {
                GlassesMenuMirror.setSessionMenuVisible(
                    this@SessionActivity,
                    (drawerOpen || achievementsOpen || pcKeyboardOpen) &&
                        !pipUi && !drawerXr && steamVrStatus != SteamVr.Status.RUNNING,
                )
            }
            SideEffect { applyPlatformPointer(capture) }

            // The Unit key means this runs once; disposal happens only when the overlay leaves
            // composition.
            DisposableEffect(Unit) { onDispose { disposeSessionOverlay() } }

            LaunchedEffect(drawerOpen, pcKeyboardOpen, achievementsOpen, inputSettingsOpen, pipUi, bottomOutputActive, wowChatOnTop) { observeDisplayFlags() }
            LaunchedEffect(bottomOutputActive) { observeBottomOutput() }
            LaunchedEffect(pipUi) { observePipUi() }
            LaunchedEffect(AgentGuest.steamKeyboard) { observeSteamKeyboard() }
            LaunchedEffect(AgentGuest.desktopTextField) { observeDesktopTextField() }
            LaunchedEffect(AgentGuest.gameTextField, AgentGuest.gameProgram) { observeGameTextField() }
            LaunchedEffect(wowChat.request) { observeTypingRequest() }
            LaunchedEffect(pipUi, pcKeyboardOpen) { observePcKeyboard() }

            // Counters remembered at first composition, so only later keyboard requests and
            // dismissals are handled.
            val keyboardNonce = remember { intArrayOf(AgentGuest.keyboardRequests) }
            LaunchedEffect(AgentGuest.keyboardRequests) {
                val n = AgentGuest.keyboardRequests
                // The effect also runs on first composition; the value matches the remembered
                // count there, so only a later change calls onGuestKeyboardRequested. The array
                // slot is plain memory, so writing it does not recompose.
                if (n != keyboardNonce[0]) {
                    keyboardNonce[0] = n
                    onGuestKeyboardRequested()
                }
            }
            val dismissNonce = remember { intArrayOf(AgentGuest.keyboardDismissals) }
            LaunchedEffect(AgentGuest.keyboardDismissals) {
                val n = AgentGuest.keyboardDismissals
                // Same scheme as the request counter: the first run sees the remembered count and
                // does nothing.
                if (n != dismissNonce[0]) {
                    dismissNonce[0] = n
                    reassertWindowForInput()
                }
            }
            LaunchedEffect(picturePosition, integerScaling, SessionState.running, pipUi, cardboard.enabled) {
                observeOutputState()
            }
            TaldeVikTheme {
                SessionOverlayContent(this@SessionActivity, this@apply)()
            }
        }
    }

    // Menu content for the XR panel: the session menu in its XR form.
    @Composable
    override fun XrMenuContent() {
        val profileId = currentScreenEffectsProfileId()
        // Here activeProfileId holds the drawer target and shaderId the profile id, which is the
        // reverse of the overlay's naming; SessionMenu receives them in that order.
        val activeProfileId = if (drawerOpen) screenEffectsTarget else null
        val shaderId = if (activeProfileId == "auto") profileId else null
        LaunchedEffect(activeProfileId, shaderId) { observeScreenEffects(activeProfileId) }
        SessionMenu(true, shaderId, activeProfileId)
    }

    override fun xrSetMenuOpen(open: Boolean) {
        if (open != drawerOpen) {
            drawerOpen = open
        }
    }

    // Closes the menu and leaves immersive mode. No-op unless the drawer is shown in XR.
    private fun leaveXrMenu() {
        // Outside XR the drawer stays as it is and immersive mode is left untouched.
        if (!drawerXr) return
        drawerOpen = false
        XrPanels.leaveImmersive()
    }

    // BACK from the XR panel: close the drawer's front layer first, then the menu.
    override fun xrMenuBack() {
        // The counter is bumped rather than set, so every BACK press registers even while a layer
        // stays open.
        if (drawerLayerOpen) drawerBackRequests++ else drawerOpen = false
    }

    // Key events from the XR panel reach the guest only once the compositor has started.
    override fun xrSendKey(code: Int, down: Boolean) {
        if (CompositorHost.isStarted()) sendGuestKey(code, down, 32)
    }

    override fun xrTypeText(text: String) = xrKeys.type(text)

    // Entering immersive mode resizes the output for the window; leaving it restores the
    // captured flat size unless the window now supplies a size of its own.
    override fun xrImmersiveChanged(active: Boolean) {
        if (active) {
            // Capture the output size once, before the first immersive resize.
            if (immersiveFlatSize == null) immersiveFlatSize = SessionState.outputSize
            resizeOutputForWindow(surfaceW, surfaceH)
        } else {
            val size = immersiveFlatSize
            // Cleared before resizing, so the next entry into immersive mode captures afresh.
            immersiveFlatSize = null
            if (windowOutputSize(surfaceW, surfaceH) != null || size == null) {
                // The window supplies a size, or nothing was captured: size from the window.
                resizeOutputForWindow(surfaceW, surfaceH)
            } else {
                // Otherwise restore the captured flat size.
                applyOutputSize(size)
            }
        }
    }

    override fun xrTapKey(keyCode: Int) = xrKeys.tap(keyCode)

    /**
     * The session menu: gathers the session state and builds the drawer
     * actions and their callbacks.
     */
    @Composable
    internal fun SessionMenu(
        inDrawer: Boolean,
        profileIdAtEdit: String?,
        targetAtEdit: String?,
    ) {
        // The drawer counts as visible when it is open, or when it is pinned while this menu is
        // drawn inside it.
        val drawerVisible = drawerOpen || (inDrawer && drawerPinned)
        val page = drawerPage
        val controllerNav = drawerControllerActive
        val nav = drawerBackRequests
        val inSteam = SessionState.mode == "steam"
        val inDesktop = SessionState.mode == "lxqt"
        val usesDefaultDriver = SystemVulkanDriver.usesDefault(SessionPrefs.linuxDriver(this))
        val steamOffline = noSteamSession()
        // This is null outside run mode. It falls back to a generic title when the library has no
        // name for the program.
        val runGame = if (SessionState.mode == "run")
            Library.nameForProgram(SessionState.program)
                ?: getString(R.string.session_title_game)
            else null
        val isHome = isHomeApp
        val androidApps = androidApps
        val headTrackerOn = hudOn
        val headTrackerConfig = hudConfig
        val gpuPinned = gpuClockPin
        val upscalerKind = upscaler
        val upscaleSharp = upscaleSharpness
        val screenLook = effects
        val lookTarget = screenEffectsTarget
        val lookTargets = screenEffectsTargetOptions()
        // Read so the menu recomposes when the profile revision changes.
        screenEffectsProfileRevision
        // With no profile for the target, the result is null, and == true turns it into false.
        // Otherwise it is true if either an effects override or an upscaler override exists.
        val activeLookProfileId = screenEffectsProfileIdForTarget(screenEffectsTarget)
        val lookProfileOverridden = activeLookProfileId?.let { id ->
            SessionPrefs.hasScreenEffectsOverride(this, id) ||
                SessionPrefs.hasScreenEffectsUpscalerOverride(this, id)
        } == true
        val cardboardLens = cardboard
        val hasMotionSensor = hasRotationSensor
        val hasRealGlasses = glasses.present
        val realGlassesActive = glassesOutputActive
        val steamVr = steamVrStatus
        val questOk = QuestExperimental.isSupported
        // A per-game row edits the game's own override, otherwise the global value.
        val textureAnisotropy = if (drawerGameProfileId != null)
            drawerTextureAnisotropy else textureAnisotropy
        val textureLodBias = if (drawerGameProfileId != null)
            drawerTextureLodBias else textureLodBias
        val session = frameGen
        val sessionGame = frameGenTargetGameId()?.toString()
        // When not following Steam, the name comes from the cached profile list, keyed by the
        // frame-gen target id. When following, Steam mode uses the active game name, and run mode
        // uses the library name, which may be null. Other modes fall back to the profile list.
        val sessionGameName = if (!drawerGameProfileFollowState.followsSteam) {
            drawerGameProfileRefresh.data
                ?.profiles?.firstOrNull { it.first == frameGenTargetGameId() }?.second
        } else when (SessionState.mode) {
            "steam" -> frameGenActiveGameName
            "run" -> Library.nameForProgram(SessionState.program)
            else -> drawerGameProfileRefresh.data
                ?.profiles?.firstOrNull { it.first == frameGenTargetGameId() }
                ?.second
        }
        val fgOverride = frameGenHasGameOverride
        val lossless = lossless
        val oscOn = oscMode
        val suspendPolicy = suspendPolicy
        val steamDownloadsInBackground = steamDownloadsInBackground
        val touchMode = touchMode
        // The mic shows as on only while it is available and the session is not suspended.
        val micOn = SessionState.micAvailable && !SessionState.suspended
        val micInModeOn = SessionState.micEnabled
        val touchAutoLabel = getString(
            if (usingTouchpad()) R.string.session_touch_auto_touchpad
            else R.string.session_touch_auto_direct
        )
        // Pen settings are offered only after a pen has been seen.
        val pen = if (penSeen) penSettings else null
        val fexPreset = fexPreset
        val secondScreenMode = secondScreenMode
        // This reads the bottomOutputActive property. The local of the same name declared below
        // holds the same value.
        val canAcceptTarget = !bottomOutputActive && !dockDrawer()
        val runningSecondScreenMode = dualScreenSessionMode
        val openSecondScreenWindow = ::openPrimarySecondScreenWindow
        val bottomOutputActive = bottomOutputActive
        val bottomSwapAvailable = bottomSwapAvailable
        // Without a display manager, or without the selected display, it counts as built in.
        val builtInSecondScreen = if (::displayManager.isInitialized) {
            displayManager.getDisplay(selectedSecondScreenDisplay)?.let { DualScreen.builtIn(it) } ?: true
        } else true
        val hasBottomDesktop = bottomPages().isNotEmpty()
        val hasBottomAndroid = BottomDesktop.available()
        val displays = secondScreenDisplays
        val selectedDisplay = selectedSecondScreenDisplay
        val running = SessionState.running
        val zoom = gameZoom
        val picturePosition = picturePosition
        val integerScaling = integerScaling
        val onScreenEffectsTarget = SessionActivitySelectScreenEffectsTargetRef(this)
        val rawFps = fpsLimit
        val rawCornerTap = cornerTap
        val frameInsertion = blackFrameInsertion
        val frameInsertionAvailable = frameInsertion || blackFrameInsertionAvailable()
        val hdrWanted = hdrWanted
        val hdrAvailable = hdrAvailable
        val onOpenPcKeyboard = SessionActivityTogglePcKeyboardRef(this)
        val wowCompanion = WowChat.isWow(AgentGuest.gameProgram)
        val wowRegion = wowChat.remembered
        val wowLoginStart = wowChat::startLogin
        val controllerUi = controllerSettings
        val airTriggerUi = airTriggerMenu
        // These Steam-only actions are null in other modes.
        val steamGuide: (() -> Unit)? =
            if (SessionState.mode == "steam") { { sendSteamGuide() } } else null
        val triggerSteamQam: (() -> Unit)? =
            if (SessionState.mode == "steam") { { triggerSteamQam() } } else null
        val controllerConnected = padConnected
        val achievementGame = achievementsInFront?.game
        val achievementTitle = achievementsInFront?.title
        val achievementProgress = achievementsInFront?.progress
        // The pad type is passed only in Steam mode with a Deck pad; otherwise it is null.
        val waylandPadType =
            if (SessionState.mode == "steam" && SessionState.deckPad) padType else null
        val backHold = backHold
        val dockedMenuController = dockedMenuController
        val backInverted = backActionsInverted
        val backDoubleTapMs = backDoubleTapMs
        val lowLatency = lowLatency
        val evdevMouse = evdevMouseOn
        val directCursor = directCursorOn
        // This is offered only when Steam touch is available, selected and visible. It closes the
        // drawer before editing starts.
        val openSteamTouchEdit: (() -> Unit)? = if (steamTouchAvailable &&
            oscMode == "steam-touch" && onScreenButtonsVisible) {
                {
                    drawerOpen = false
                    steamTouchControls?.startEditing()
                }
            } else null
        val drawerTouch = drawerTouchMode()
        val directHoldBehavior = directHoldBehavior
        val relativeMouseSetting = relativeMouseMode
        val onSwapBottomScreens = ::swapBottomScreens
        val onSecondScreenDisplay = ::selectSecondScreenDisplay
        val supportsSessionPip = SessionPipController.supported(this)
        val pipAutoEnter = pipAutoEnter
        val onPauseSession = SessionActivityPauseNowRef(this)
        // This is true when the session is suspended or manually paused.
        val sessionAlive = SessionState.suspended || SessionState.manualPause
        val fullscreenMode = sessionFullscreenMode
        val orientation = sessionOrientation
        val unfoldedControls = unfoldedControls
        val onUnfoldedControls = SessionActivityChooseUnfoldedControlsRef(this)
        val unfoldedDeckPanel = unfoldedDeckPanel
        val onUnfoldedDeckPanel = SessionActivitySelectDeckPanelRef(this)
        val adaptiveSticks = adaptiveSticks
        // Sticks can be configured when an unfolded panel exists, or when on-screen controls are
        // in a mode other than "never" or "steam-qam" and Steam touch is not in use. Otherwise
        // shownAdaptiveSticks is null.
        val sticksConfigurable = unfoldedPanel != null ||
                (oscMode != "never" && oscMode != "steam-qam" && !steamTouchInUse)
        val shownAdaptiveSticks = if (sticksConfigurable) adaptiveSticks else null
        val directController = directController
        // Floating Steam controls need Steam mode with a Deck pad, no unfolded panel, and a mode
        // that shows on-screen controls. The pad type and primary layout must also support them.
        val floatingSteamControls = SessionState.mode == "steam" && SessionState.deckPad &&
                unfoldedPanel == null &&
                oscMode != "never" &&
                oscMode != "steam-qam" &&
                !steamTouchInUse &&
                OnScreenLayout.supportsFloatingSteamControls(
                    padType.orEmpty(),
                    primaryInputLayout,
                )
        val rearButtons = oscRearButtons
        val trackpads = oscTrackpads
        // The && binds tighter than the ||, so this reads: unfoldedPanel != null || (oscMode !=
        // "never" && !steamTouchInUse). When neither holds, the list is empty.
        val quickButtons =
            quickButtons.takeIf { unfoldedPanel != null || oscMode != "never" && !steamTouchInUse }.orEmpty()
        val unfoldedEnabled = unfoldedControlsWithController
        val onUnfoldedControlsWithController = SessionActivityChooseUnfoldedControlsWithControllerRef(this)
        // Dismissing is offered only in the drawer, and never in the XR menu.
        val dismissSecondScreen: (() -> Unit)? = if (inDrawer && !drawerXr) {
            { selectSecondScreenMode(SecondScreenMode.NONE) }
        } else null
        val drawerComponents = drawerComponents
        val compCatalog = drawerComponentMenu.compCatalog
        val compCatalogAt = drawerComponentMenu.compCatalogAt
        val compChecking = drawerComponentMenu.compChecking
        val compDownloads = drawerComponentMenu.compDownloads
        val compDownloadRevision = drawerComponentMenu.compDownloadRevision
        // This local shadows the property. The reads above go through the property, which is the
        // same object.
        val drawerComponentMenu = drawerComponentMenu
        val onDownloadComponent = SessionActivityDownloadComponentRef(drawerComponentMenu)
        val drawerGameProfiles = drawerGameProfileRefresh.data?.profiles.orEmpty()
        val drawerGameProfileId = drawerGameProfileId
        // The cached profile only counts while it belongs to the selected game.
        val drawerProfile = drawerGameProfileRefresh.data?.takeIf { cached ->
            cached.selectedAppId == drawerGameProfileId
        }?.profile
        val profileLoaded = drawerGameProfileRefresh.loaded
        val profileFailed = drawerGameProfileRefresh.failed
        val onDrawerGameProfile = ::selectDrawerGameProfile
        val onRetryDrawerGameProfile = SessionActivityRefreshDrawerGameProfileRef(this)
        val drawerGameFexPresetSaving = drawerGameFexPresetSaving
        val onDrawerGameFexPreset = SessionActivitySetDrawerGameFexPresetRef(this)
        val drawerGameNoSteamSaving = drawerGameNoSteamSaving
        val onDrawerGameNoSteam = SessionActivitySetDrawerGameNoSteamRef(this)
        val onDrawerGameComponent = SessionActivitySetDrawerGameComponentRef(this)
        val drawerDefaultProton = drawerDefaultProton
        val onDrawerDefaultProton = SessionActivityChooseDrawerDefaultProtonRef(this)
        val onDrawerGameProton = SessionActivitySetDrawerGameProtonRef(this)

        val onMic: (Boolean) -> Unit = { on ->
            SessionService.setMicEnabled(this, on)
        }
        val onBackHold: (Boolean) -> Unit = { on ->
            SessionPrefs.setBackHold(this, on)
            this.backHold = on
        }
        // Turning this off while docked also drops controller navigation.
        val onDockedMenuController: (Boolean) -> Unit = { on ->
            SessionPrefs.setDockedMenuController(this, on)
            this.dockedMenuController = on
            if (!on && drawerDocked) {
                drawerControllerActive = false
            }
        }
        val onBackDoubleTapMs: (Int) -> Unit = { preset ->
            SessionPrefs.setBackDoubleTapMs(this, preset)
            this.backDoubleTapMs = preset
        }
        // The new pad type goes to the Deck pad overlay, the fake input writer and the sysfs
        // component before the layouts reload. That way they rebuild for the new pad.
        val onSteamController: (String) -> Unit = { id ->
            SessionPrefs.setSteamController(this, id)
            SteamDeckPad.showPad(SessionPrefs.padType(id))
            FakeInputWriter.setPadType(SessionPrefs.padType(id))
            InputSysfsComponent.padTypeChanged(SessionPrefs.padType(id))
            padType = id
            onScreenControls?.reload()
            applyUnfoldedControls()
            unfoldedPanel?.reload()
            bottomInputControls?.reload()
        }
        // After saving, readPrefs reloads state from prefs instead of setting one field.
        val onPen: (String, String) -> Unit = { key, value ->
            SessionPrefs.setPenSetting(this, key, value)
            readPrefs()
        }
        val onIntegerScaling: (Boolean) -> Unit = { on ->
            SessionPrefs.setIntegerScaling(this, on)
            this.integerScaling = on
            applyGameAlignment()
        }
        val onPicturePosition: (String) -> Unit = { pos ->
            SessionPrefs.setPicturePosition(this, picturePortrait(), pos)
            this.picturePosition = pos
        }
        // Zoom is clamped to 1..3, so 4.5 becomes 3 and 0.5 becomes 1. The state is updated even
        // if the native call throws, because runCatching swallows that exception.
        val onGameZoom: (Float) -> Unit = { newZoom ->
            gameZoom = newZoom.coerceIn(1f, 3f)
            SessionState.gameZoom = gameZoom
            runCatching { WaylandCompositor.nativeSetZoom(gameZoom) }
        }
        val onGameOnBottom: (Boolean) -> Unit = { bottom ->
            drawerOpen = false
            putGameOnBottom(bottom)
        }
        val onHudEnabled: (Boolean) -> Unit = { on ->
            SessionPrefs.setHudEnabled(this, on)
            hudOn = on
            hud.refresh()
        }
        val onHudOnlyDuringGame: (Boolean) -> Unit = { on ->
            SessionPrefs.setHudOnlyDuringGame(this, on)
            hud.refresh()
        }
        val onHudConfigSet: (String, String) -> Unit = { key, value ->
            hudConfig = TaldeVikHudConfig.set(this, key, value)
            hud.applyConfig()
        }
        // The lock on GpuClockPin serializes syncs started by quick repeated toggles. A log line
        // is written only when sync returns a message.
        val onGpuClockPin: (Boolean) -> Unit = { on ->
            SessionPrefs.setGpuClockPin(this, on)
            gpuClockPin = on
            // The sysfs write can block, so it runs off the UI thread.
            Thread {
                synchronized(GpuClockPin) {
                    GpuClockPin.sync(applicationContext)?.let { Log.i("SessionActivity", it) }
                }
                // Show the state the sync left, not the request.
                runOnUiThread { gpuClockPin = gpuClockHeld() }
            }.start()
        }
        val onHudChoose: (Map<String, Boolean>, List<String>) -> Unit = { switches, order ->
            hudConfig = TaldeVikHudConfig.choose(this, switches, order)
            hud.applyConfig()
        }
        val onHudClearOrder: () -> Unit = {
            hudConfig = TaldeVikHudConfig.clearOrder(this)
            hud.applyConfig()
        }
        val onHudReset: () -> Unit = {
            hudConfig = TaldeVikHudConfig.reset(this)
            hud.applyConfig()
        }
        val onExportHudDiagnostics: () -> Unit = {
            exportHudDiagnostics()
        }
        // With no target game the mode is set globally; otherwise it is set for that game's id
        // string. Either way, the state is then reloaded and frame gen reapplied.
        val onFrameGenMode: (FrameGen.Mode) -> Unit = { mode ->
            val drawerGame = frameGenTargetGameId()
            if (drawerGame == null)
                FrameGen.set(this, mode)
            else
                FrameGen.setForGame(this, drawerGame.toString(), mode)
            loadFrameGenFor(drawerGame)
            readPrefs()
            applyFrameGen(true)
        }
        val onFrameGenClear: () -> Unit = {
            val drawerGame = frameGenTargetGameId()
            if (drawerGame == null)
                FrameGen.clearGlobal(this)
            else
                FrameGen.clearGame(this, drawerGame.toString())
            loadFrameGenFor(drawerGame)
            readPrefs()
            applyFrameGen(true)
        }
        // The limit is saved under fpsLimitKey() and set in memory before pacing is reapplied.
        val onFpsLimit: (Int) -> Unit = { limit ->
            SessionState.fpsLimit = limit
            fpsLimit = limit
            SessionPrefs.saveFpsLimit(
                this,
                fpsLimitKey(),
                limit,
            )
            applyOutputPacing()
        }
        val onCornerTap: (Boolean) -> Unit = { on ->
            SessionPrefs.setDrawerCornerTap(this, on)
            cornerTap = on
        }
        // The compositor gets the refresh rate and both frame limits along with the switch.
        val onBlackFrameInsertion: (Boolean) -> Unit = { on ->
            SessionPrefs.setBlackFrameInsertion(this, on)
            blackFrameInsertion = on
            CompositorHost.setBlackFrameInsertion(
                on,
                refreshHz(),
                compositorFpsLimit(),
                outputFpsLimit(),
            )
        }
        val onHdrOutput: (Boolean) -> Unit = { on ->
            SessionHdr.set(
                this,
                hdrPrefMode(),
                on,
            )
            this.hdrWanted = on
        }
        val onTogglePrimaryKeyboard: () -> Unit = {
            drawerOpen = false
            pcKeyboardOpen = false
            togglePrimaryKeyboard()
        }
        // The pref is saved either way. If there is no Steam touch device yet, a toast says the
        // style takes effect next session.
        val onOscMode: (String) -> Unit = { mode ->
            SessionPrefs.setOscMode(this, mode)
            readPrefs()
            updateOnScreenControls()
            if (mode == "steam-touch" && SteamTouchDevice.current == null)
                Toast.makeText(
                    this, R.string.osc_style_next_session, Toast.LENGTH_LONG
                ).show()
        }
        val onControllerSize: (Int) -> Unit = { pct ->
            updateControllerPrefs { ControllerPrefs.setSize(this, pct) }
        }
        val onOnScreenOpacity: (Int) -> Unit = { pct ->
            ControllerPrefs.setOnScreenOpacity(this, pct)
            controllerSettings = ControllerPrefs.read(this)
            applyOnScreenOpacity()
        }
        val onRumble: (Boolean) -> Unit = { on ->
            updateControllerPrefs { ControllerPrefs.setRumble(this, on) }
        }
        val onAirTriggers: (Boolean) -> Unit = { on ->
            AirTriggerPrefs.setEnabled(this, on)
            refreshAirTriggers()
        }
        // Trigger mappings are stored per primary layout id, so switching layouts switches
        // mappings.
        val onAirTriggerButton: (AirTrigger, String) -> Unit = { trigger, id ->
            AirTriggerPrefs.setButton(this, primaryInputLayout?.id ?: "", trigger, id)
            refreshAirTriggers()
        }
        val onAirTriggerAction: (AirTrigger, AirTriggerAction) -> Unit = { trigger, action ->
            AirTriggerPrefs.setAction(this, primaryInputLayout?.id ?: "", trigger, action)
            refreshAirTriggers()
        }
        val onAirTriggerRate: (AirTrigger, RapidFireRate) -> Unit = { trigger, rate ->
            AirTriggerPrefs.setRate(this, primaryInputLayout?.id ?: "", trigger, rate)
            refreshAirTriggers()
        }
        val onAirTriggerVibration: (Boolean) -> Unit = { on ->
            AirTriggerPrefs.setVibration(this, on)
            refreshAirTriggers()
        }
        val onAirTriggerScreenLight: (Boolean) -> Unit = { on ->
            AirTriggerPrefs.setScreenLight(this, on)
            refreshAirTriggers()
        }
        // If the triggers are already open, they are opened again after the LED pref is written
        // and before the refresh.
        val onAirTriggerLed: (AirTriggerLed) -> Unit = { led ->
            AirTriggerPrefs.setLed(this, led)
            if (airTriggersOpen) {
                RedMagicAirTriggers.open(this)
            }
            refreshAirTriggers()
        }
        // The suspend policy is stored per session mode, and the service is told right away.
        val onSuspendPolicy: (String) -> Unit = { policy ->
            SessionPrefs.setSuspendPolicy(this, SessionState.mode, policy)
            this.suspendPolicy = policy
            SessionService.suspendPolicyChanged(this)
        }
        val onSteamDownloadsInBackground: (Boolean) -> Unit = { on ->
            SessionPrefs.setSteamDownloadsInBackground(this, on)
            this.steamDownloadsInBackground = on
            SessionService.suspendPolicyChanged(this)
        }
        val onBackActionsInverted: (Boolean) -> Unit = { on ->
            SessionPrefs.setBackActionsInverted(this, on)
            backActionsInverted = on
        }
        val onLowLatency: (Boolean) -> Unit = { on ->
            SessionPrefs.setLowLatency(this, on)
            this.lowLatency = on
            applyLowLatency()
        }
        // Enabling grabs the mouse now only if the running program locks the pointer. Disabling
        // always releases it.
        val onEvdevMouse: (Boolean) -> Unit = { on ->
            SessionPrefs.setEvdevMouse(this, on)
            evdevMouseOn = on
            if (on) {
                if (programLocksPointer()) openEvdevMouse()
            } else {
                releaseEvdevMouse()
            }
        }
        val onRelativeMouseMode: (Int) -> Unit = { mode ->
            // Read first so the other gesture settings keep their values through the write.
            val c = GesturePrefs.read(this, gestureGame)
            GesturePrefs.save(
                this,
                gestureGame,
                c.copy(relativeMouseMode = mode),
            )
            relativeMouseMode = mode
            setRelativeMouse(mode)
        }
        // Turning the direct cursor off hides the cursor if direct touch keeps it hidden.
        val onDirectCursor: (Boolean) -> Unit = { on ->
            SessionPrefs.setDirectCursor(this, on)
            directCursorOn = on
            if (!on && directTouchCursorHidden()) cursorVisible = false
        }
        val onTouchMode: (String) -> Unit = { mode ->
            SessionPrefs.setTouchMode(this, mode)
            readPrefs()
        }
        // The activity leaves immersive mode and releases pads before the dialog opens.
        val onOpenInputSettings: () -> Unit = {
            leaveImmersiveForDialog()
            releasePads()
            drawerOpen = false
            inputSettingsOpen = true
        }
        val onInputRoleChanged: (InputRole) -> Unit = { _ ->
            releasePads()
            refreshInputProfile()
        }
        val onOpenGestureSettings: () -> Unit = {
            leaveImmersiveForDialog()
            drawerOpen = false
            gestureSettingsOpen = true
        }
        val onDirectHoldBehavior: (String) -> Unit = { value ->
            // Read first so the other gesture settings keep their values through the write.
            val c = GesturePrefs.read(this, gestureGame)
            GesturePrefs.save(
                this,
                gestureGame,
                c.copy(directHoldBehavior = value),
            )
            refreshGestureConfig()
        }
        val onFexPreset: (String) -> Unit = { value ->
            SessionPrefs.setFexPreset(this, value)
            readPrefs()
        }
        // The menu was opened for the target in targetAtEdit and the profile in profileIdAtEdit.
        // For "auto", the edit is dropped if the active profile has changed since then. In that
        // case the new profile's effects and upscaler are loaded and pushed instead. For example,
        // if the menu opened on profile A and the active profile is now B, nothing is written and
        // B's values go live.
        val onUpscaler: (Int) -> Unit = { value ->
            val target = targetAtEdit ?: screenEffectsTarget
            val activeId = SessionPrefs.activeScreenEffectsProfileId(this)
            // The active profile changed since the menu opened: reload it instead of saving.
            if (target == "auto" && activeId != profileIdAtEdit) {
                Log.w(
                    "SessionActivity",
                    "Screen effects profile changed while editing; discarding stale upscaler edit"
                )
                observedScreenEffectsProfileId = activeId
                val fresh = SessionPrefs.screenEffects(this, activeId)
                val freshUpscaler = SessionPrefs.screenEffectsUpscaler(this, activeId)
                effects = fresh
                upscaler = freshUpscaler
                fresh.push(freshUpscaler)
            } else {
                // The revision bump makes the menu recompose, because SessionMenu reads
                // screenEffectsProfileRevision. The live push uses the active profile's stored
                // upscaler and effects, not value, so the output matches what that profile now
                // holds.
                SessionPrefs.setScreenEffectsUpscaler(this, screenEffectsProfileIdForTarget(target), value)
                screenEffectsProfileRevision = screenEffectsProfileRevision + 1
                if (target == screenEffectsTarget) {
                    upscaler = value
                    if (screenEffectsUpscalerTargetAppliesToLiveOutput(target)) {
                        val liveId = SessionPrefs.activeScreenEffectsProfileId(this)
                        val liveUpscaler = SessionPrefs.screenEffectsUpscaler(this, liveId)
                        val liveEffects = SessionPrefs.screenEffects(this, liveId)
                        WaylandCompositor.nativeSetUpscaler(liveUpscaler)
                        WaylandCompositor.nativeSetLookName(ScreenEffectLooks.match(liveEffects, liveUpscaler)?.name)
                        liveEffects.push(liveUpscaler)
                    }
                }
            }
        }
        // Here activeId is read only for "auto"; for any other target it stays null. When the edit
        // is stale, only the effects are reloaded and the current upscaler field is pushed with
        // them.
        val onLookUpscaler: (Int) -> Unit = { value ->
            val target = targetAtEdit ?: screenEffectsTarget
            val activeId = if (target == "auto") SessionPrefs.activeScreenEffectsProfileId(this) else null
            if (target == "auto" && activeId != profileIdAtEdit) {
                Log.w(
                    "SessionActivity",
                    "Screen effects profile changed while editing; discarding stale upscaler edit"
                )
                observedScreenEffectsProfileId = activeId
                val fresh = SessionPrefs.screenEffects(this, activeId)
                effects = fresh
                fresh.push(upscaler)
            } else {
                SessionPrefs.setScreenEffectsUpscaler(this, screenEffectsProfileIdForTarget(target), value)
                screenEffectsProfileRevision = screenEffectsProfileRevision + 1
                if (target == screenEffectsTarget) {
                    upscaler = value
                    if (screenEffectsUpscalerTargetAppliesToLiveOutput(target)) {
                        val liveId = SessionPrefs.activeScreenEffectsProfileId(this)
                        val liveUpscaler = SessionPrefs.screenEffectsUpscaler(this, liveId)
                        val liveEffects = SessionPrefs.screenEffects(this, liveId)
                        WaylandCompositor.nativeSetUpscaler(liveUpscaler)
                        WaylandCompositor.nativeSetLookName(ScreenEffectLooks.match(liveEffects, liveUpscaler)?.name)
                        liveEffects.push(liveUpscaler)
                    }
                }
            }
        }
        val onUpscaleSharpness: (Int) -> Unit = { value ->
            SessionPrefs.setUpscaleSharpness(this, value)
            upscaleSharpness = value
            WaylandCompositor.nativeSetUpscaleSharpness(value)
        }
        // Edits count only while the drawer is shown, under the same condition as drawerVisible.
        // If the target changed after the menu opened, the edit is dropped and the menu is
        // resynced to the current target.
        val onScreenEffects: (ScreenEffects) -> Unit = { e ->
            if (drawerOpen || (inDrawer && drawerPinned)) {
                val target = targetAtEdit ?: screenEffectsTarget
                if (target != screenEffectsTarget) {
                    syncScreenEffectsTarget(screenEffectsTarget)
                } else if (target == "auto") {
                    val activeId = SessionPrefs.activeScreenEffectsProfileId(this)
                    if (activeId != profileIdAtEdit) {
                        Log.w(
                            "SessionActivity",
                            "Screen effects profile changed while editing; discarding stale edit"
                        )
                        observedScreenEffectsProfileId = activeId
                        val fresh = SessionPrefs.screenEffects(this, activeId)
                        effects = fresh
                        fresh.push(upscaler)
                    } else {
                        SessionPrefs.setScreenEffects(this, activeId, e)
                        observedScreenEffectsProfileId = activeId
                        effects = e
                        e.push(upscaler)
                    }
                } else {
                    // A non-auto target is saved under its own profile. It reaches the screen only
                    // if that target feeds the live output. The upscaler pushed with it comes from
                    // the target's profile when the upscaler target is also live; otherwise it
                    // comes from the current profile.
                    SessionPrefs.setScreenEffects(this, screenEffectsProfileIdForTarget(target), e)
                    effects = e
                    if (screenEffectsTargetAppliesToLiveOutput(target)) {
                        e.push(
                            if (screenEffectsUpscalerTargetAppliesToLiveOutput(target))
                                SessionPrefs.screenEffectsUpscaler(this, screenEffectsProfileIdForTarget(target))
                            else
                                SessionPrefs.screenEffectsUpscaler(this, currentScreenEffectsProfileId())
                        )
                    }
                }
            }
        }
        // Reset and delete do nothing if the target has moved since the menu opened. For "auto"
        // they also do nothing if the active profile changed, so a stale menu cannot clear a
        // profile it is no longer showing.
        val onResetScreenEffects: () -> Unit = {
            val target = targetAtEdit ?: screenEffectsTarget
            val stillCurrent = !(target == "auto" &&
                SessionPrefs.activeScreenEffectsProfileId(this) != profileIdAtEdit)
            if (target == screenEffectsTarget && stillCurrent) {
                resetScreenEffectsTarget(target)
            }
        }
        val onDeleteScreenEffects: () -> Unit = {
            val target = targetAtEdit ?: screenEffectsTarget
            val stillCurrent = !(target == "auto" &&
                SessionPrefs.activeScreenEffectsProfileId(this) != profileIdAtEdit)
            if (target == screenEffectsTarget && stillCurrent) {
                deleteScreenEffectsTarget(target)
            }
        }
        // The revision is bumped before the refresh is requested.
        val onRefreshGameProfile: () -> Unit = {
            drawerGameInventoryRevision++
            refreshDrawerGameProfile()
        }
        val onCardboard: (Cardboard) -> Unit = { c ->
            SessionPrefs.setCardboard(this, c)
            applyCardboard(c)
        }
        val onRecenter: () -> Unit = {
            headTracker?.recenter()
        }
        val onRecenterGlasses: () -> Unit = {
            headTracker?.recenter()
            GlassesMenuMirror.recenter()
        }
        val onSteamVrAction: (String) -> Unit = { action ->
            steamVrAction(action)
        }
        // For a game profile, null is written as the game's value. For the global setting, null is
        // ignored.
        val onTextureAnisotropy: (Int?) -> Unit = { value ->
            val gameId = this.drawerGameProfileId
            if (gameId != null) {
                SessionPrefs.setGameTextureAnisotropy(this, gameId.toString(), value)
                drawerTextureAnisotropy = value
            } else if (value != null) {
                SessionPrefs.setTextureAnisotropy(this, value)
                this.textureAnisotropy = value
            }
        }
        val onTextureLodBias: (String?) -> Unit = { bias ->
            val gameId = this.drawerGameProfileId
            if (gameId != null) {
                SessionPrefs.setGameTextureLodBias(this, gameId.toString(), bias)
                drawerTextureLodBias = bias
            } else if (bias != null) {
                SessionPrefs.setTextureLodBias(this, bias)
                this.textureLodBias = bias
            }
        }
        val onSecondScreenMode: (SecondScreenMode) -> Unit = { mode ->
            if (inDrawer) {
                drawerOpen = false
            }
            pickSecondScreenMode(mode)
        }
        // A null display id or display 0 gives the primary-display message. Any other id uses the
        // display's label if it is listed, or else the raw id.
        val onLaunchAndroidApp: (HomeApp.LaunchableApp, Int?) -> Unit = { app, displayId ->
            drawerOpen = false
            try {
                HomeApp.launch(this, app, displayId)
            } catch (e: Exception) {
                val label = secondScreenDisplays
                    .firstOrNull { displayId != null && it.id == displayId }?.label
                val message = if (displayId != null && displayId != 0) {
                    if (label != null) {
                        getString(R.string.android_app_open_failed_on, app.label, label)
                    } else {
                        getString(R.string.android_app_open_failed_display, app.label, displayId)
                    }
                } else {
                    getString(R.string.android_app_open_failed_primary, app.label)
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
        // PiP is told about backgrounding before the task moves back.
        val onBackground: () -> Unit = {
            drawerOpen = false
            pip.background()
            moveTaskToBack(true)
        }
        val onEnterPip: () -> Unit = {
            pip.enter()
        }
        // Steam and run modes share the "steam" orientation key, and lxqt uses "desktop". Any
        // other mode uses the plain setter.
        val onOrientation: (Int) -> Unit = { value ->
            when (SessionState.mode) {
                "steam", "run" -> SessionPrefs.setOrientation(this, "steam", value)
                "lxqt" -> SessionPrefs.setOrientation(this, "desktop", value)
                else -> SessionPrefs.setOrientation(this, value)
            }
            sessionOrientation = value
            applyFollowOrientation(resources.configuration)
        }
        val onFullscreenMode: (FullscreenMode) -> Unit = { mode ->
            SessionPrefs.setSessionFullscreenMode(this, mode)
            sessionFullscreenMode = mode
            applySessionFullscreen()
        }
        val onResume: () -> Unit = {
            SessionService.resume(this)
        }
        val onPipAutoEnter: (Boolean) -> Unit = { on ->
            SessionPrefs.setPipAutoEnter(this, on)
            this.pipAutoEnter = on
            pip.refresh(true)
        }
        val onAdaptiveSticks: (Boolean) -> Unit = { on ->
            primaryInputLayout?.let { layout ->
                InputLibraries.setAdaptiveSticks(this, layout.id, on)
            }
            refreshInputProfile()
        }
        val onDirectController: (Boolean) -> Unit = { on ->
            DirectControllerSwitch.set(this, on)
            this.directController = on
        }
        val onOscRearButtons: (Boolean) -> Unit = { on ->
            SessionPrefs.setOscRearButtons(this, on)
            oscRearButtons = on
            onScreenControls?.reload()
            bottomInputControls?.reload()
        }
        val onOscTrackpads: (Boolean) -> Unit = { on ->
            SessionPrefs.setOscTrackpads(this, on)
            oscTrackpads = on
            onScreenControls?.reload()
            bottomInputControls?.reload()
        }
        val onQuickButton: (InputCommand, Boolean) -> Unit = { button, on ->
            primaryInputLayout?.let { layout ->
                InputLibraries.setQuickButton(this, layout.id, button, on)
            }
            refreshInputProfile()
            updateOnScreenControls()
        }
        val onShareLogs: () -> Unit = {
            drawerOpen = false
            shareCurrentSessionLogs()
        }
        // In the XR menu, quitting only leaves that menu; the session keeps running.
        val onQuit: () -> Unit = {
            if (drawerXr) {
                leaveXrMenu()
            } else {
                drawerOpen = false
                SessionService.stop(this)
                finish()
            }
        }
        // With a tapped rect, animations on (Motion.scale not 0) and no quit already pending, this
        // branch only records quitFrom; it does not stop the session. Without a rect, or with
        // animations off, it stops at once. Once quitFrom is set, further taps do nothing.
        val onQuitFrom: (androidx.compose.ui.geometry.Rect?) -> Unit = { rect ->
            if (drawerXr) {
                leaveXrMenu()
            } else {
                drawerOpen = false
                if (rect != null && Motion.scale != 0f && quitFrom == null) {
                    // Animate the quit from the tapped control, in overlay coordinates.
                    val location = IntArray(2)
                    sessionOverlay.getLocationOnScreen(location)
                    // Screen coordinates are shifted into the overlay's space. For example, with
                    // the overlay at (0, 96), a rect whose top is 200 ends up at 104.
                    quitFrom = rect.translate(-location[0].toFloat(), -location[1].toFloat())
                } else if (quitFrom == null) {
                    SessionService.stop(this)
                    finish()
                }
            }
        }
        val onCloseDrawer: () -> Unit = {
            drawerOpen = false
        }
        val onRefreshComponents: () -> Unit = {
            refreshDrawerComponents()
            this.drawerComponentMenu.refreshComponentCatalog(false)
        }
        val onRefreshCatalog: () -> Unit = {
            this.drawerComponentMenu.refreshComponentCatalog()
        }
        val onFollowSteam: () -> Unit = {
            drawerGameProfileFollowState.resumeFollowingSteam()
            drawerGameInventoryRevision++
        }
        val onSwapComponent: (String, String, String) -> Unit = { pid, comp, value ->
            swapDrawerComponent(pid, comp, value)
        }

        // The arguments are positional and must follow the constructor order exactly. Many
        // neighbours share a type, such as Boolean or (Boolean) -> Unit, so swapping two of them
        // still compiles and wires the wrong row.
        val actions = DrawerActions(
            inSteam, inDesktop, steamOffline, runGame, isHome, androidApps,
            headTrackerOn, headTrackerConfig, gpuPinned, session, sessionGame, sessionGameName, fgOverride,
            lossless, oscOn, suspendPolicy, steamDownloadsInBackground, micOn, micInModeOn, onMic,
            backHold, onBackHold, dockedMenuController, onDockedMenuController, backInverted,
            backDoubleTapMs, onBackDoubleTapMs, waylandPadType, onSteamController, touchMode,
            touchAutoLabel, pen, onPen, fexPreset, upscalerKind, upscaleSharp, integerScaling,
            onIntegerScaling, picturePosition, onPicturePosition, running, zoom, onGameZoom, screenLook,
            lookTarget, lookTargets, lookProfileOverridden, cardboardLens, hasMotionSensor, steamVr,
            hasRealGlasses, realGlassesActive, questOk, textureAnisotropy, textureLodBias,
            secondScreenMode, canAcceptTarget, runningSecondScreenMode, openSecondScreenWindow,
            bottomOutputActive, bottomSwapAvailable, builtInSecondScreen, onGameOnBottom,
            hasBottomDesktop, hasBottomAndroid, displays, selectedDisplay, onHudEnabled,
            onHudOnlyDuringGame, onHudConfigSet, onGpuClockPin, onHudChoose, onHudClearOrder,
            onHudReset, onExportHudDiagnostics, onFrameGenMode, onFrameGenClear, rawFps, onFpsLimit,
            rawCornerTap, onCornerTap, frameInsertion, frameInsertionAvailable, onBlackFrameInsertion,
            hdrWanted, hdrAvailable, onHdrOutput, onTogglePrimaryKeyboard, onOpenPcKeyboard,
            wowCompanion, wowRegion, wowLoginStart, steamGuide, triggerSteamQam, controllerConnected,
            achievementGame, achievementTitle, achievementProgress, onOscMode, openSteamTouchEdit,
            controllerUi, onControllerSize, onOnScreenOpacity, onRumble, airTriggerUi, onAirTriggers,
            onAirTriggerButton, onAirTriggerAction, onAirTriggerRate, onAirTriggerVibration,
            onAirTriggerScreenLight, onAirTriggerLed, onSuspendPolicy, onSteamDownloadsInBackground,
            onBackActionsInverted, lowLatency, onLowLatency, evdevMouse, onEvdevMouse,
            relativeMouseSetting, onRelativeMouseMode, directCursor, onDirectCursor, onTouchMode,
            onOpenInputSettings, onInputRoleChanged, onOpenGestureSettings, drawerTouch,
            directHoldBehavior, onDirectHoldBehavior, onFexPreset, onUpscaler, onLookUpscaler,
            onUpscaleSharpness, onScreenEffects, onScreenEffectsTarget, onResetScreenEffects,
            onDeleteScreenEffects, onRefreshGameProfile, onCardboard, onRecenter, onRecenterGlasses,
            onSteamVrAction, onTextureAnisotropy, onTextureLodBias, onSwapBottomScreens,
            onSecondScreenMode, onSecondScreenDisplay, onLaunchAndroidApp, onBackground,
            supportsSessionPip, pipAutoEnter, onEnterPip, onPauseSession, sessionAlive, orientation,
            onOrientation, fullscreenMode, onFullscreenMode, onResume, onPipAutoEnter,
            unfoldedControls, shownAdaptiveSticks, onAdaptiveSticks, directController,
            onDirectController, floatingSteamControls, rearButtons, trackpads, onOscRearButtons,
            onOscTrackpads, quickButtons, onQuickButton, onUnfoldedControls, unfoldedDeckPanel,
            onUnfoldedDeckPanel, unfoldedEnabled, onUnfoldedControlsWithController, onShareLogs,
            onQuit, onQuitFrom, onCloseDrawer, dismissSecondScreen, drawerComponents,
            usesDefaultDriver, onRefreshComponents, compCatalog, compCatalogAt, compChecking,
            compDownloads, compDownloadRevision, onRefreshCatalog, onDownloadComponent,
            drawerGameProfiles, drawerGameProfileId, drawerProfile, profileLoaded, profileFailed,
            onDrawerGameProfile, onFollowSteam, onRetryDrawerGameProfile, drawerGameFexPresetSaving,
            onDrawerGameFexPreset, drawerGameNoSteamSaving, onDrawerGameNoSteam, onSwapComponent,
            onDrawerGameComponent, drawerDefaultProton, onDrawerDefaultProton, onDrawerGameProton,
            onSelectMenuMode = SessionActivityPickMenuModeRef(this),
            secondScreenNone = secondScreenMode != SecondScreenMode.NONE,
            onAchievements = { drawerOpen = false; achievementsOpen = true },
            onSteamButton = { on -> updateControllerPrefs { ControllerPrefs.prefs(this).edit().putBoolean("steamButton", on).apply() } },
            onQamButton = { on -> updateControllerPrefs { ControllerPrefs.prefs(this).edit().putBoolean("qamButton", on).apply() } },
            onKeyboardButton = { on -> updateControllerPrefs { ControllerPrefs.prefs(this).edit().putBoolean("keyboardButton", on).apply() } },
            onScreenButtonsVisible = onScreenButtonsVisible,
        )
        // The drawer sets the page through this lambda and reports whether a layer is open through
        // the last one.
        SessionDrawer(
            drawerVisible,
            page,
            controllerNav,
            { drawerPage = it },
            actions,
            inDrawer,
            nav,
            { open -> drawerLayerOpen = open },
        )
    }

    /** Updates the home-app flag and, while this is the home app, the launchable Android apps. */
    private fun refreshHomeApp() {
        // Re-read on every call, since the default home app can change while this runs.
        isHomeApp = HomeApp.isDefault(this)
        // Outside the home role the app list is kept empty.
        androidApps = if (isHomeApp) HomeApp.launchableApps(this) else emptyList()
    }

    /**
     * The phone panel for the glasses: model, battery and the glasses and VR actions. Actions that
     * need an interactive phone are left out otherwise.
     */
    @Suppress("ktlint:standard:function-naming")
    @Composable
    internal fun GlassesPhonePanel(
        state: GlassesState,
        interactive: Boolean,
        headTracking: Boolean,
    ) {
        // The handset battery as a level and temperature line, refreshed every 30 seconds. Null
        // while the level is unknown.
        val battery by produceState<String?>(null) {
            while (true) {
                // With a null receiver this registers nothing and only returns the last sticky
                // battery broadcast, or null when there is none.
                val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                val tempTenths = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                value =
                    if (level < 0) {
                        null
                    } else {
                        getString(
                            R.string.glasses_phone_battery,
                            level * 100 / scale.coerceAtLeast(1),
                            tempTenths / 10,
                        )
                    }
                // The loop ends only when produceState's coroutine is cancelled as the panel
                // leaves composition.
                delay(30_000)
            }
        }
        // The current VR controller settings, so the emulate row tracks what was set.
        val vr = VrControllers.settings.collectAsState().value
        GlassesPhonePanelContent(
            model = state.model,
            battery = battery,
            actions =
                GlassesPhoneActions(
                    // Recenter is only offered while head tracking is on.
                    onRecenter = if (headTracking) ({ headTracker?.recenter() }) else null,
                    onJoyConRecenter =
                        if (interactive && state.usesSpatialControllers(glassesSettings) &&
                            glassesSettings.joyConTracking
                        ) {
                            // Without a JoyCon bridge the action is null and the row is hidden.
                            joyConVr?.let { tracker -> { tracker.recenter() } }
                        } else {
                            null
                        },
                    // Opens the Steam menu, only offered in Steam mode.
                    onSteamGuide = if (interactive && SessionState.mode == "steam") ({ sendSteamGuide() }) else null,
                    // The stick switch, offered while VR controllers are emulated.
                    onSwitchSticks = if (interactive && vr.emulate != VrControllers.Emulate.OFF) ({ switchVrSticks() }) else null,
                    // The label names the current emulation mode.
                    emulateLabel =
                        getString(
                            when (vr.emulate) {
                                VrControllers.Emulate.OFF -> R.string.vr_controllers_off
                                VrControllers.Emulate.INDEX -> R.string.vr_controllers_index
                                VrControllers.Emulate.TOUCH -> R.string.vr_controllers_touch
                                VrControllers.Emulate.VIVE -> R.string.vr_controllers_vive
                            },
                        ),
                    onEmulate =
                        if (interactive) {
                            {
                                val modes = VrControllers.Emulate.entries
                                VrControllers.setEmulate(
                                    this@SessionActivity,
                                    modes[(vr.emulate.ordinal + 1) % modes.size],
                                )
                            }
                        } else {
                            null
                        },
                    // These two are always offered.
                    onToggleKeyboard = { togglePrimaryKeyboard() },
                    onDrawer = { drawerOpen = true },
                    // Only offered on an interactive phone; leaves the XR menu and stops SteamVR.
                    onStopVr =
                        if (interactive) {
                            {
                                leaveXrMenu()
                                // The XR menu is left before SteamVR is told to stop.
                                steamVrAction("stop")
                            }
                        } else {
                            null
                        },
                    brightness = state.brightness,
                    brightnessMax = state.brightnessMax,
                    // Brightness is only adjustable when the glasses allow hardware control.
                    onBrightness =
                        if (state.canControl && state.hardwareControls) {
                            // Passed as a function reference, so the panel's chosen value goes
                            // straight to the glasses.
                            Glasses::setBrightness
                        } else {
                            null
                        },
                ),
        )
    }

    /** Asks the pad bridge to switch the VR controller sticks. */
    private fun switchVrSticks() {
        padBridge?.triggerVrStickSwitch()
    }

    /** Triggers Steam's menu inside the PC session, closing the drawer unless docked touch-only. */
    private fun sendSteamGuide() {
        // In docked touch-only use the drawer stays open.
        if (!dockedTouchOnly) drawerOpen = false
        padBridge?.triggerSteamMenu()
    }

    /** Triggers Steam's Quick Access Menu, closing the drawer unless docked touch-only. */
    private fun triggerSteamQam() {
        if (!dockedTouchOnly) drawerOpen = false
        padBridge?.triggerQam()
    }

    /** Dismisses the achievements panel. */
    internal fun closeAchievements() { achievementsOpen = false }

    /**
     * Which game stands in front right now, if any, with its achievements and unlocked count.
     *
     * Only in a running Steam session: the Steam agent's focus is matched to the cached library,
     * then to the game's store sidecar (a Steam client game is the Steam store's game of its app
     * id) and achievements. Null when any step finds nothing.
     */
    internal fun resolveAchievementsInFront(): AchievementsInFront? {
        if (!SessionState.running || SessionState.mode != "steam") return null
        val focus = AgentGuest.focus(this) ?: return null
        // Library entries whose profile key is not a number are dropped; with duplicate keys the
        // later game wins.
        val games = LibraryCache.load(this).mapNotNull { game -> game.profileKey.toLongOrNull()?.let { it to game } }.toMap()
        val focusable =
            focus.optJSONArray("focusableApps")?.let { array -> List(array.length()) { array.optLong(it) } } ?: emptyList()
        val appId =
            SessionAchievementGame.activeAppId(
                if (focus.isNull("focusedApp")) null else focus.optLong("focusedApp"),
                focusable,
                games.keys,
            )
        val game = appId?.let { games[it] } ?: return null
        val sidecar = if (Library.fromSteamClient(game)) StoreGameSidecar(Store.STEAM, appId.toString(), game.name)
            else StoreGameSidecar.find(this, Store.byId(game.source) ?: return null, game.storeId ?: return null) ?: return null
        val source = StoreAchievements.forSource(sidecar.store.id) ?: return null
        val resolved = StoreAchievements.Game.of(sidecar)
        // Cached achievements first, otherwise a fetch; nothing when neither yields a list.
        val entries = source.cached(this, resolved) ?: (source.fetch(this, resolved) as? StoreAchievements.Result.Found)?.list ?: return null
        // An empty list returns null, so no panel ever shows 0 of 0.
        if (entries.isEmpty()) return null
        // The pair is unlocked count to total, for example 12 to 40.
        return AchievementsInFront(resolved, sidecar.title, entries.count { it.unlocked } to entries.size)
    }

    /**
     * Toggles the PC keyboard panel, closing the drawer and the primary keyboard first. In XR the
     * game keyboard panel handles the toggle when it can.
     */
    internal fun togglePcKeyboard() {
        drawerOpen = false
        // The drawer closes before the XR check, so it closes even when the XR panel takes the
        // toggle.
        if (XrPanels.toggleGameKeyboard(true)) return
        // The primary keyboard is hidden first so it and the PC keyboard are not shown together.
        hidePrimaryKeyboard()
        // Release any presses held on the on-screen controls.
        onScreenControls?.releaseAll()
        bottomInputControls?.releaseAll()
        pcKeyboardOpen = !pcKeyboardOpen
    }

    /** Shows the primary keyboard, unless the XR game keyboard panel handles it. */
    private fun showPrimaryKeyboard() {
        // The field flags are cleared before the XR check, so they reset on both paths.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        if (XrPanels.showGameKeyboard(false)) return
        keyboard?.show()
    }

    /** Toggles the primary keyboard, unless the XR game keyboard panel handles it. */
    internal fun togglePrimaryKeyboard() {
        // Clearing them keeps a later open from being routed to the field keyboard.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        if (XrPanels.toggleGameKeyboard(false)) return
        keyboard?.toggle()
    }

    /** Closes the primary keyboard and leaves the PC keyboard state untouched. */
    internal fun hidePrimaryKeyboard() {
        // Hiding also drops any pending field-keyboard request.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        keyboard?.hide()
    }

    internal fun dismissFieldKeyboard() {
        pendingFieldKeyboard = false
        if (fieldKeyboardOnPrimary) hidePrimaryKeyboard()
    }

    /**
     * Only a hide that follows a show clears the primary keyboard flag; hides with no earlier show
     * change nothing.
     */
    internal fun onPrimaryImeChanged(visible: Boolean) {
        if (visible) {
            fieldKeyboardImeShown = true
        } else if (fieldKeyboardImeShown) {
            fieldKeyboardImeShown = false
            fieldKeyboardOnPrimary = false
        }
        updateDesktopKeyboardButton()
    }

    /**
     * The preference is divided by 100, so a value of 75 gives alpha 0.75.
     */
    internal fun onScreenOpacityAlpha(): Float = ControllerPrefs.onScreenOpacity(this) / 100f

    private fun applyOnScreenOpacity() {
        val alpha = onScreenOpacityAlpha()
        onScreenControls?.alpha = alpha
        bottomInputControls?.alpha = alpha
        unfoldedColumn?.alpha = alpha
        swappedInputSurface?.alpha = alpha
        secondScreenPresentation?.controlsView?.alpha = alpha
        // Controls being edited stay fully opaque.
        steamTouchControls?.let { it.alpha = if (it.isEditing) 1f else alpha }
    }

    private fun updateControllerPrefs(change: () -> Unit) {
        // The change runs first so the read below sees it.
        change()
        val settings = ControllerPrefs.read(this)
        controllerSettings = settings
        onScreenControls?.reload()
        bottomInputControls?.reload()
        unfoldedPanel?.reload()
    }

    private fun performBackAction(inverted: Boolean) {
        val state = SessionState
        // The inverted flag flips the backActionsInverted setting; in steam mode the quick access
        // menu opens when exactly one of them is set.
        if (state.mode == "steam" && (backActionsInverted xor inverted)) {
            triggerSteamQam()
            return
        }
        if (dockedTouchOnly) return
        drawerOpen = !drawerOpen
        // Only a non-inverted back action that opens the drawer is recorded here.
        backTapOpenedDrawer = drawerOpen && !inverted
    }

    private fun handleHomeGuideIntent(incoming: Intent?) {
        if (incoming == null || incoming.action != "com.taldevik.launcher.HOME_GUIDE") return
        // The action is cleared and stored back on the activity so the same guide request is not
        // handled a second time.
        incoming.action = null
        this.intent = incoming
        if (SessionState.suspended) {
            SessionService.resume(this)
        } else if (SessionState.running && SessionState.mode == "steam") {
            sendSteamGuide()
        }
    }

    private fun refreshDrawerComponents() {
        Thread({
            // A failed apply counts as nothing applied and a failed snapshot leaves the drawer
            // components null; the toast appears only when something was applied.
            val updated = runCatching { ComponentsManager.applyQueued(this) }
                .getOrDefault(emptyList())
            val installed = runCatching { ComponentsManager.snapshot(this) }.getOrNull()
            val defaultProton = installed?.let { snapshot ->
                runCatching {
                    ProtonDefault.selectedId(this, snapshot.protons.map(ComponentsManager.ProtonView::proton))
                }.getOrNull()
            }
            uiHandler.post {
                drawerComponents = installed
                drawerDefaultProton = defaultProton
                if (updated.isNotEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.main_applied, updated.joinToString(", ")),
                        Toast.LENGTH_LONG).show()
                }
            }
        }, "drawer-components").start()
    }

    /**
     * When following Steam the frame generation target depends on the session: the active game in
     * steam mode, the session's or launch intent's game id in run mode.
     */
    private fun frameGenTargetGameId(): Long? {
        if (!drawerGameProfileFollowState.followsSteam) return drawerGameProfileId
        return when (SessionState.mode) {
            "steam" -> frameGenActiveGameId
            "run" -> SessionState.gameId?.toLongOrNull()
                ?: intent.getStringExtra("gameId")?.toLongOrNull()
            else -> drawerGameProfileId
        }
    }

    internal fun loadFrameGenFor(appId: Long?) {
        // A null id loads the global mode and never reports a per-game override.
        val gameId = appId?.toString()
        frameGen = FrameGen.mode(this, gameId)
        frameGenHasGameOverride = appId != null &&
            FrameGen.hasGameOverride(this, appId.toString())
    }

    internal fun selectDrawerGameProfile(appId: Long?) {
        // Manual selection stops following Steam, so the id must be set before
        // frameGenTargetGameId, which then returns it.
        drawerGameProfileFollowState.selectManually()
        drawerGameProfileSelectionMade = true
        drawerGameProfileId = appId
        loadFrameGenFor(frameGenTargetGameId())
        drawerGameProfileRefresh = drawerGameProfileRefresh.retrying()
        readDrawerTextureFiltering(appId)
        refreshDrawerGameProfile()
    }

    private fun readDrawerTextureFiltering(appId: Long?) {
        // A null id clears both filtering values.
        val filtering = appId?.let { SessionPrefs.gameTextureFiltering(this, it.toString()) }
        drawerTextureAnisotropy = filtering?.anisotropy
        drawerTextureLodBias = filtering?.lodBias
    }

    /**
     * When submit returns false no thread is started here; the loop below always handles only the
     * latest queued request and ends once takeLatest returns null.
     */
    internal fun refreshDrawerGameProfile() {
        val refreshRequest = DrawerGameProfileRefresh(
            drawerGameProfileFollowState.followsSteam,
            drawerGameProfileId,
            drawerGameInventoryRevision)
        if (!drawerGameProfileRefreshes.submit(refreshRequest)) return
        Thread({
            while (true) {
                val request = drawerGameProfileRefreshes.takeLatest() ?: break
                val result = resolveDrawerGameProfileRefresh(request.value)
                uiHandler.post {
                    // A newer request supersedes this result.
                    if (!drawerGameProfileRefreshes.isLatest(request)) return@post
                    applyDrawerGameProfileRefresh(request.value, result)
                }
            }
        }, "drawer-game-profile").start()
    }

    private fun resolveDrawerGameProfileRefresh(
        refresh: DrawerGameProfileRefresh): DrawerGameProfileResult {
        return try {
            // The revision in the request is passed to the inventory cache, and the lambda is what
            // loads the launchable game list.
            val games = drawerGameInventory.get(refresh.inventoryRevision) {
                Library.launchableGames(this)
            }
            // Games whose profile key is not numeric are dropped, and the rest are sorted by id,
            // so keys "570", "custom", "440" give [440, 570].
            val library = games.mapNotNull { game ->
                game.profileKey.toLongOrNull()?.let { it to game.name }
            }.sortedBy(Pair<Long, String>::first)
            val libraryIds = library.mapTo(linkedSetOf(), Pair<Long, String>::first)
            // While following Steam the id comes from, in order: the selected or active installed
            // Steam app, the running session's game id, then the requested id.
            val appId = if (refresh.followsSteam) {
                val active = AgentGuest.activeSteamAppId(this, libraryIds)
                AgentGuest.selectedOrActiveInstalledSteamAppId(
                    runCatching {
                        AgentGuest.selectedSteamAppId(this)
                    },
                    active,
                    libraryIds)
                    ?: SessionState.gameId?.toLongOrNull()
                    ?: refresh.requestedAppId
            } else {
                refresh.requestedAppId
            }
            val selected = appId?.let { resolveDrawerGameProfile(it, games) }
            DrawerGameProfileResult(library, appId, selected)
        } catch (e: Exception) {
            DrawerGameProfileResult(emptyList(), refresh.requestedAppId, null, e)
        }
    }

    private fun applyDrawerGameProfileRefresh(
        refresh: DrawerGameProfileRefresh,
        result: DrawerGameProfileResult) {
        val error = result.error
        if (error != null) {
            // Log only the first failure of a run of failures.
            if (!drawerGameProfileRefresh.failed) Log.w(TAG, "Could not refresh the selected game profile", error)
            drawerGameProfileRefresh = drawerGameProfileRefresh.failed()
            return
        }
        drawerGameProfileRefresh = drawerGameProfileRefresh.succeeded(result)
        // Both must still follow Steam, so a manual pick made while this refresh ran keeps its own
        // id.
        if (refresh.followsSteam && drawerGameProfileFollowState.followsSteam) {
            drawerGameProfileId = result.selectedAppId
            loadFrameGenFor(result.selectedAppId)
            readDrawerTextureFiltering(result.selectedAppId)
        }
    }

    private fun resolveDrawerGameProfile(
        selectedAppId: Long,
        games: List<Library.SteamGame>): SelectedGameProfile? {
        val selectedGame = games.firstOrNull { it.profileKey == selectedAppId.toString() }
            ?: return null
        // Uses the cached drawer components, falling back to a fresh snapshot when none are loaded
        // yet.
        val installed = drawerComponents ?: ComponentsManager.snapshot(this)
        val protonIds = installed.protons.map(ComponentsManager.ProtonView::proton)
        val gameId = selectedGame.profileKey
        val gameProton = ProtonDefault.gameChoice(this, gameId)
        return SelectedGameProfile.resolve(
            selectedAppId,
            games,
            SessionPrefs.fexPreset(this),
            GameEnvironmentStore.read(this),
            installed,
            ProtonDefault.selectedId(this, protonIds),
            gameProton,
            ProtonDefault.gameSelectedId(this, gameId, protonIds),
            ComponentsManager.gameComponents(this, gameId),
            WinComponents.picks(this, gameId),
            FrameGen.mode(this, gameId),
            !FrameGen.hasGameOverride(this, gameId))
    }

    private fun swapDrawerComponent(protonId: String, comp: String, value: String) {
        Thread({
            runCatching {
                ComponentsManager.write(this, protonId, comp, value)
                uiHandler.post {
                    if (Library.isSteamSession(SessionState.mode)) {
                        // The work dir is the game's stored preference, then its own work dir,
                        // then its executable's folder; a failed lookup passes null.
                        val rwdir = try {
                            Library.find(this, SessionState.gameId ?: "")?.let { g ->
                                SessionPrefs.gameWorkDir(this, g.profileKey)
                                    ?: (g.workDir ?: g.exe.parent) } } catch (_: Exception) { null }
                        GuestEnv.applySteamComponentFiles(this, rwdir, SessionState.mode)
                    }
                    updateDesktopKeyboardButton()
                }
            }.onFailure { err ->
                if (err !is ComponentsManager.DowngradeRefusedException)
                    uiHandler.post {
                        Toast.makeText(this, getString(R.string.main_failed, err), Toast.LENGTH_LONG).show()
                    }
            }
        }, "drawer-components-swap").start()
    }

    /** Applies a component choice from the drawer for one proton: cancels a queued swap when the
     *  current file is picked again, restores the original file for "orig:" choices and swaps
     *  otherwise. Meant to run off the UI thread; the result is shown as a toast. */
    private fun runDrawerComponentSwap(comp: String, fileName: String, protonId: String) {
        val msg = try {
            val snapshot = ComponentsManager.snapshot(this)
            val queued = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.components?.get(comp)?.queued
            val activeFile = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.components?.get(comp)?.activeFile
            val originalVersion = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.proton?.version?.let { ComponentsManager.safeName(it) }
            // With no active file the original counts as current, so picking its "orig:" entry
            // again while a swap is queued cancels that swap rather than queueing a restore.
            val current = activeFile ?: "orig:$originalVersion"
            // Re-picking the current file cancels only when something is queued; with nothing
            // queued the choice falls through to restore or swap.
            if (queued != null && fileName == current) {
                ComponentsManager.cancelQueued(this, protonId, comp)
                getString(R.string.comp_swap_cancelled)
            } else if (fileName.startsWith("orig:")) {
                ComponentsManager.restore(this, protonId, comp, fileName.removePrefix("orig:"))
            } else {
                ComponentsManager.swap(this, protonId, fileName)
            }
        } catch (th: Throwable) {
            // Any Throwable becomes toast text so a failure never ends the caller's thread
            // unreported; the class name stands in when there is no message.
            getString(R.string.session_swap_failed, th.message ?: th.javaClass.simpleName)
        }
        // Toast and drawer refresh touch views, so they run on the main thread after the result is
        // known.
        uiHandler.post {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            refreshDrawerComponents()
        }
    }

    internal fun setDrawerGameComponent(appId: Long, comp: String, fileName: String?) {
        // Falls back to the numeric id when the profile list is not loaded or lacks this game.
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                ComponentsManager.setGameComponent(this, appId.toString(), comp, fileName)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (th: Throwable) {
                getString(R.string.session_profile_save_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerComponents()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-component").start()
    }

    internal fun chooseDrawerDefaultProton(protonId: String) {
        // An id not in the loaded components is ignored without feedback.
        val proton = drawerComponents?.protons?.firstOrNull { it.proton.id == protonId }?.proton
            ?: return
        // Set before the background request so the drawer shows the choice at once; it is not
        // rolled back if the request fails.
        drawerDefaultProton = protonId
        Thread({
            val msg = try {
                val outcome = com.taldevik.launcher.session.ProtonDefault
                    .request(this, proton)
                when (outcome) {
                    com.taldevik.launcher.session.ProtonDefault.Outcome.LIVE ->
                        getString(R.string.comp_default_live, proton.name)
                    com.taldevik.launcher.session.ProtonDefault.Outcome.NEXT_START ->
                        getString(R.string.comp_default_next, proton.name)
                    com.taldevik.launcher.session.ProtonDefault.Outcome.NOT_RUNNABLE ->
                        getString(R.string.comp_default_not_runnable, proton.name)
                }
            } catch (th: Throwable) {
                getString(R.string.comp_default_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerComponents()
                refreshDrawerGameProfile()
            }
        }, "drawer-default-proton").start()
    }

    internal fun setDrawerGameProton(appId: Long, protonId: String?) {
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        // A null id is passed through as null, while an id that cannot be resolved, or components
        // not yet loaded, returns before any thread starts.
        val proton = if (protonId == null) {
            null
        } else {
            (drawerComponents ?: return).protons
                .firstOrNull { it.proton.id == protonId }?.proton
                ?: return
        }
        Thread({
            val msg = try {
                val outcome = com.taldevik.launcher.session.ProtonDefault
                    .requestGame(this, appId.toString(), proton)
                getString(
                    when (outcome) {
                        com.taldevik.launcher.session.ProtonDefault.Outcome.LIVE ->
                            R.string.comp_game_proton_live
                        com.taldevik.launcher.session.ProtonDefault.Outcome.NEXT_START ->
                            R.string.comp_game_proton_next
                        com.taldevik.launcher.session.ProtonDefault.Outcome.NOT_RUNNABLE ->
                            R.string.comp_game_proton_not_runnable
                    },
                    gameName,
                )
            } catch (th: Throwable) {
                getString(R.string.session_profile_save_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-proton").start()
    }

    internal fun setDrawerGameFexPreset(appId: Long, presetName: String?) {
        // Checked and set on the main thread and cleared only in the posted block, so taps while a
        // save runs are dropped, not queued.
        if (drawerGameFexPresetSaving) return
        drawerGameFexPresetSaving = true
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                GameEnvironmentStore.setGameFexPreset(this, appId.toString(), presetName)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (e: Exception) {
                android.util.Log.w("SessionActivity", "Could not save the game FEX preset for $appId", e)
                getString(R.string.session_profile_save_failed, e.message ?: e.javaClass.simpleName)
            }
            uiHandler.post {
                // Cleared on success and on a caught failure alike, before the profile refresh.
                drawerGameFexPresetSaving = false
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-fex-preset").start()
    }

    internal fun setDrawerGameNoSteam(appId: Long, enabled: Boolean) {
        // Same single-save guard as the FEX preset; taps while saving are dropped.
        if (drawerGameNoSteamSaving) return
        drawerGameNoSteamSaving = true
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                GameEnvironmentStore.setGameNoSteam(this, appId.toString(), enabled)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (e: Exception) {
                android.util.Log.w("SessionActivity", "Could not save Start without Steam for $appId", e)
                getString(R.string.session_profile_save_failed, e.message ?: e.javaClass.simpleName)
            }
            uiHandler.post {
                drawerGameNoSteamSaving = false
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-no-steam").start()
    }

    internal fun syncActiveScreenEffectsProfile() {
        val profileId = SessionPrefs.activeScreenEffectsProfileId(this)
        observedScreenEffectsProfileId = profileId
        val effects = SessionPrefs.screenEffects(this, profileId)
        val upscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        // Only the "auto" target follows the active profile in the local state; the native
        // upscaler and the effects push below always take the active profile's values.
        if (screenEffectsTarget == "auto") {
            this.effects = effects
            this.upscaler = upscaler
        }
        WaylandCompositor.nativeSetUpscaler(upscaler)
        effects.push(upscaler)
    }

    /**
     * "auto" resolves to the running game's profile, "global" to null, and any other target is
     * used as a profile id unchanged.
     */
    private fun screenEffectsProfileIdForTarget(target: String): String? =
        when (target) {
            "auto" -> currentScreenEffectsProfileId()
            "global" -> null
            else -> target
        }

    private fun screenEffectsTargetOptions(): List<Pair<String, String>> {
        val library = LibraryCache.load(this)
        val gamesById = library
            .associate { it.gameIdString to it.name }
        // A set merges library games, stored "game:" profiles and the current profile without
        // duplicates. Ids are reparsed as unsigned numbers, so "game:007" yields "7" and
        // non-numeric ids are dropped.
        val gameTargetIds = buildSet {
            addAll(gamesById.keys)
            SessionPrefs.screenEffectsProfileIds(this@SessionActivity)
                .filter { it.startsWith("game:") }
                .mapNotNullTo(this) { it.removePrefix("game:").toULongOrNull()?.toString() }
            currentScreenEffectsProfileId()
                ?.takeIf { it.startsWith("game:") }
                ?.removePrefix("game:")
                ?.toULongOrNull()
                ?.toString()
                ?.let(::add)
        }
        // "auto" and "global" always lead; games follow sorted by name, or by id when the library
        // has no name.
        return buildList {
            add("auto" to getString(R.string.screen_effects_target_auto))
            add("global" to getString(R.string.frame_gen_scope_global))
            gameTargetIds
                .sortedBy { gamesById[it] ?: it }
                .forEach { gameId ->
                    add(
                        "game:$gameId" to (
                            gamesById[gameId]
                                ?: getString(R.string.game_env_profile, gameId)
                        ),
                    )
                }
        }
    }

    // Zips the current (or last ended) session's logs and opens the share sheet.
    internal fun shareCurrentSessionLogs() {
        // The running session's folder is preferred; a missing or non-directory folder means there
        // is nothing to share.
        val dir = SessionPaths.current() ?: SessionPaths.lastEnded()
        if (dir == null || !dir.isDirectory) {
            Toast.makeText(this, R.string.session_no_logs, Toast.LENGTH_LONG).show()
            return
        }
        if (EnhancedDiagnostics.isActive(this, dir)) {
            SessionLogShare.prepareEnhanced(this, { dir }) { archives ->
                if (archives.isEmpty()) {
                    Toast.makeText(this, R.string.session_logs_archive_failed, Toast.LENGTH_LONG).show()
                } else {
                    // startActivity can throw when nothing handles the intent, so failures become
                    // a toast instead of a crash.
                    runCatching { shareEnhancedArchives(archives) }
                        .onFailure {
                            Log.w("SessionActivity", "could not share current session logs", it)
                            Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                        }
                }
            }
        } else {
            SessionLogShare.prepare(this, { dir }) { archive ->
                if (archive == null) {
                    Toast.makeText(this, R.string.session_logs_archive_failed, Toast.LENGTH_LONG).show()
                } else {
                    runCatching { startActivity(SessionLogShare.shareIntent(this, archive)) }
                        .onFailure {
                            Log.w("SessionActivity", "could not share current session logs", it)
                            Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                        }
                }
            }
        }
    }

    // Each archive gets its own entry, plus one to share them all at once.
    private fun shareEnhancedArchives(archives: List<File>) {
        val entries = archives.map { archive ->
            val label = when {
                archive.name.endsWith("-graphics.zip") -> getString(R.string.diagnostics_share_graphics)
                archive.name.endsWith("-session.zip") -> getString(R.string.diagnostics_share_session)
                else -> getString(R.string.diagnostics_share_games)
            }
            // Any archive with neither suffix is labelled as games. The "all" entry is appended
            // last and holds every archive.
            label to listOf(archive)
        } + (getString(R.string.diagnostics_share_all) to archives)
        AlertDialog.Builder(this)
            .setTitle(R.string.diagnostics_share_title)
            .setItems(entries.map { (label, _) -> label }.toTypedArray()) { _, which ->
                runCatching {
                    // "which" indexes entries in the same order as the labels passed to setItems.
                    val (_, files) = entries[which]
                    startActivity(
                        if (files.size == 1) SessionLogShare.shareIntent(this, files.single())
                        else SessionLogShare.shareEnhancedIntent(this, files)
                    )
                }.onFailure {
                    Log.w("SessionActivity", "could not share current session logs", it)
                    Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // True while the GPU clock pin is enabled and hasn't failed.
    private fun gpuClockHeld() = SessionPrefs.gpuClockPin(this) && !GpuClockPin.failed

    // Raises or releases the GPU clock boost; when that changed something, the pin is synced off the main thread.
    internal fun boostGpuClock(on: Boolean) {
        // boost() returning false means nothing changed, so the pin is not re-synced.
        if (!GpuClockPin.boost(on)) return
        // The sync runs on a plain thread so the caller on the main thread doesn't wait; a null
        // result is not logged.
        Thread {
            GpuClockPin.sync(applicationContext)?.let { Log.i("SessionActivity", it) }
        }.start()
    }

    // The target's upscaler drives the live output for "auto" and the current profile; a target without
    // a profile of its own stands in only when the current profile has no upscaler override.
    private fun screenEffectsUpscalerTargetAppliesToLiveOutput(target: String): Boolean {
        if (target == "auto") return true
        val profileId = screenEffectsProfileIdForTarget(target)
        val currentProfileId = currentScreenEffectsProfileId()
        if (profileId == currentProfileId) return true
        // A target without a profile of its own falls back to the live output only when the
        // current profile has no override to hide it; a target with a different profile never
        // does.
        return profileId == null &&
            (currentProfileId == null || !SessionPrefs.hasScreenEffectsUpscalerOverride(this, currentProfileId))
    }

    // Same as above for the effects themselves, checked against the current profile's effects override.
    private fun screenEffectsTargetAppliesToLiveOutput(target: String): Boolean {
        if (target == "auto") return true
        val profileId = screenEffectsProfileIdForTarget(target)
        val currentProfileId = currentScreenEffectsProfileId()
        if (profileId == currentProfileId) return true
        // The same fallback rule as the upscaler check, but tested against the effects override
        // instead.
        return profileId == null &&
            (currentProfileId == null || !SessionPrefs.hasScreenEffectsOverride(this, currentProfileId))
    }

    // Per-target counterpart of syncActiveScreenEffectsProfile(): the screen-effects dialog can tune a
    // profile other than the one the live session runs, so only what applies to the live output is pushed.
    internal fun syncScreenEffectsTarget(target: String) {
        if (target == "auto") {
            syncActiveScreenEffectsProfile()
            return
        }
        val profileId = screenEffectsProfileIdForTarget(target)
        val loadedEffects = SessionPrefs.screenEffects(this, profileId)
        val loadedUpscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        // The fields always take the target's values, even when none of them reach the live
        // output.
        effects = loadedEffects
        upscaler = loadedUpscaler
        val applyUpscaler = screenEffectsUpscalerTargetAppliesToLiveOutput(target)
        val liveUpscaler = if (applyUpscaler) {
            loadedUpscaler
        } else {
            // The target's upscaler doesn't drive the live output, so keep the current profile's.
            SessionPrefs.screenEffectsUpscaler(this, currentScreenEffectsProfileId())
        }
        // The native upscaler is left alone unless the target's upscaler drives the live output.
        if (applyUpscaler) {
            WaylandCompositor.nativeSetUpscaler(liveUpscaler)
        }
        if (screenEffectsTargetAppliesToLiveOutput(target)) {
            // The look name comes from the effects plus the upscaler actually live; with no match
            // the name sent is null.
            val upscalerLook = ScreenEffectLooks.match(loadedEffects, liveUpscaler)?.name
            WaylandCompositor.nativeSetLookName(upscalerLook)
            loadedEffects.push(liveUpscaler)
        } else if (applyUpscaler) {
            // Only the upscaler applies live, so name the look from the current profile's effects.
            val activeEffects = SessionPrefs.screenEffects(this, currentScreenEffectsProfileId())
            val upscalerLook = ScreenEffectLooks.match(activeEffects, liveUpscaler)?.name
            WaylandCompositor.nativeSetLookName(upscalerLook)
        }
    }

    // A picked target syncs the moment it's selected.
    internal fun selectScreenEffectsTarget(target: String) {
        // Reselecting the current target does nothing, so no redundant sync happens.
        if (target == screenEffectsTarget) return
        screenEffectsTarget = target
        syncScreenEffectsTarget(target)
    }

    private fun resetScreenEffectsTarget(target: String) {
        // Only the selected target can be reset, so the sync that follows matches what the dialog
        // shows.
        if (target != screenEffectsTarget) return
        SessionPrefs.resetScreenEffectsProfile(this, screenEffectsProfileIdForTarget(target))
        // The revision is bumped after the prefs change and before the sync.
        screenEffectsProfileRevision++
        syncScreenEffectsTarget(target)
    }

    private fun deleteScreenEffectsTarget(target: String) {
        if (target != screenEffectsTarget) return
        // A target without a profile id has nothing to delete.
        val profileId = screenEffectsProfileIdForTarget(target) ?: return
        SessionPrefs.deleteScreenEffectsProfile(this, profileId)
        screenEffectsProfileRevision++
        syncScreenEffectsTarget(target)
    }

    internal fun currentScreenEffectsProfileId(): String? {
        val observed = observedScreenEffectsProfileId
        // While a session runs, the observed profile wins over the stored active one; otherwise
        // the profile is derived from the launch intent.
        if (SessionState.running) {
            return observed ?: SessionPrefs.activeScreenEffectsProfileId(this)
        }
        val mode = intent.getStringExtra("mode") ?: "steam"
        val gameId = intent.getStringExtra("gameId")
            ?.trim()
            ?.takeIf(GameLaunchLink::validId)
        val gameUrlId = intent.getStringExtra("steamUrl")?.let { url ->
            val candidate = when {
                url.startsWith("steam://rungameid/") -> url.removePrefix("steam://rungameid/")
                url.startsWith("steam://run/") -> url.removePrefix("steam://run/")
                else -> null
            }
            candidate?.takeIf(GameLaunchLink::validId)
        }
        return SessionPrefs.screenEffectsProfileId(
            mode,
            gameId ?: gameUrlId,
            intent.getStringExtra("program"),
        )
    }

    /**
     * A running session's mode wins; otherwise the intent's mode, defaulting to "steam".
     */
    internal fun loadingMode(): String = if (SessionState.running) SessionState.mode
        else intent.getStringExtra("mode") ?: "steam"

    internal fun pausedTitle(): String = when {
        // This reads SessionState directly and falls through to the Steam title for any other
        // mode.
        SessionState.mode == "lxqt" -> getString(R.string.session_desktop_paused)
        SessionState.mode == "run" -> Library.nameForProgram(SessionState.program)
            ?.let { getString(R.string.session_named_paused, it) }
            ?: getString(R.string.session_program_paused)
        else -> getString(R.string.load_steam_paused)
    }

    internal fun loadingTitle(): String {
        val mode = loadingMode()
        return when {
            mode == "lxqt" -> getString(R.string.session_starting_desktop)
            mode == "run" -> {
                val program = if (SessionState.running) SessionState.program
                    else intent.getStringExtra("program")
                Library.nameForProgram(program)
                    ?.let { getString(R.string.session_starting_named, it) }
                    ?: getString(R.string.session_starting_program)
            }
            SessionPrefs.activeSteamClientArch(this) == "x86_64" -> getString(R.string.load_starting_steam_x64)
            else -> getString(R.string.load_starting_steam)
        }
    }

    // Exports the HUD diagnostics off the main thread and toasts where the file went.
    private fun exportHudDiagnostics() {
        glassesScope.launch {
            // The export runs on IO; the toast follows on the main scope, and a null file reports
            // failure.
            val file = withContext(Dispatchers.IO) { SessionHudDiagnosticsExport(this@SessionActivity).run() }
            Toast.makeText(
                this@SessionActivity,
                if (file != null) getString(R.string.hud_export_done, file.path) else getString(R.string.hud_export_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // This part of SessionActivity handles refreshing the second-screen display list,
    // docking, opening and selecting the second-screen panel, and showing the controls
    // on the chosen display.

    /**
     * Keeps the second-screen display list and the selected display in step with
     * the displays the system reports, and opens or closes the panel to match.
     */
    private fun refreshSecondScreenDisplays() {
        // Refresh can run before displayManager is set up; it does nothing until then.
        if (!::displayManager.isInitialized) return
        val primaryId = shownOnDisplayId
        val displays = SecondScreenDisplays.available(displayManager, primaryId)
            .filter { glassesScreen == null || it.id != glasses.displayId }
        // The old ids and selection are read before the list is replaced, so the display-gone
        // check and the change check compare old with new.
        val previousIds = secondScreenDisplays.map { it.id }.toSet()
        val previousTarget = selectedSecondScreenDisplay
        secondScreenDisplays = displays
        // This runs while selectedSecondScreenDisplay still holds the previous choice.
        reconcileDock(primaryId)
        val ids = displays.map { it.id }.toSet()

        // The selected display has gone: close the panel.
        if (secondScreenMode != SecondScreenMode.NONE && previousIds.isNotEmpty() &&
            selectedSecondScreenDisplay !in ids
        ) {
            // The selected display is gone, so only an existing bottom game keeps the swap
            // offered.
            bottomSwapAvailable = bottomGame != null
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false

            // Returning skips reselection and the keyboard-route update.
            return
        }
        selectedSecondScreenDisplay = SecondScreenDisplays.selection(
            selectedSecondScreenDisplay, displays.map { it.id }, gameOnBottom
        ) { SessionState.secondScreenDisplay = it }
        // The bottom game is moved only when the selection actually changed.
        if (selectedSecondScreenDisplay != previousTarget) updateBottomGame()
        bottomSwapAvailable = bottomGame != null || bottomGameDisplay() != null
        if (secondScreenMode != SecondScreenMode.NONE && displays.isEmpty()) {
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false
        } else if (started && secondScreenMode != SecondScreenMode.NONE && secondScreenPresentation == null) {
            showSecondScreen(secondScreenMode)
        } else if (started && !ended && ::loading.isInitialized && !loading.visible) {
            openDualScreenControls()
        }
        updateKeyboardRoute()
    }

    /** Closes the second screen when a dock change leaves the bottom screen, and records the new dock state. */
    internal fun reconcileDock(primaryId: Int) {
        val docked = DualScreen.dockedToDisplay(displayManager, primaryId)
        // Counts only an automatically opened panel that sits on a built-in display.
        val automaticOnBuiltIn = if (automaticPanel && secondScreenMode != SecondScreenMode.NONE) {
            val display = displayManager.getDisplay(selectedSecondScreenDisplay)
            display != null && DualScreen.builtIn(display)
        } else {
            false
        }
        if (DualScreen.leavesBottomOnDock(dockedToDisplay, docked,
                SessionPrefs.dualScreenSessionMode(this), automaticOnBuiltIn)
        ) {
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false
        }
        // Stored last, so the next call compares against this dock state.
        dockedToDisplay = docked
    }

    /** Opens the dual-screen controls on the session display once, if the preference allows it. */
    private fun openDualScreenControls() {
        if (SessionState.secondScreenAutoOpened) return
        if (secondScreenMode != SecondScreenMode.NONE) return
        if (pipUi) return
        // The game holds a selected display that is no longer listed; the controls stay closed.
        if (gameOnBottom && selectedSecondScreenDisplay >= 0 &&
            secondScreenDisplays.none { it.id == selectedSecondScreenDisplay }
        ) return
        if (SessionPrefs.dualScreenSessionControls(this).not()) return
        val target = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId) ?: return
        if (secondScreenDisplays.none { it.id == target.displayId }) return
        val gameDisplay = bottomGame?.display
        val bottomGameDisplayId = when {
            bottomGame != null && gameDisplay != null -> gameDisplay.displayId
            SessionState.gameOnBottom -> bottomGameDisplay()?.displayId
            else -> null
        }
        // Set before anything is shown, so this runs once even if the panel fails to open.
        SessionState.secondScreenAutoOpened = true
        if (bottomGameDisplayId != null && bottomGameDisplayId != target.displayId &&
            secondScreenDisplays.any { it.id == bottomGameDisplayId }
        ) {
            // The game is on another second screen: leave it there and only set the panel mode.
            panelMode(openingSurface())
        } else {
            val changed = selectedSecondScreenDisplay != target.displayId
            selectedSecondScreenDisplay = target.displayId
            SessionState.secondScreenDisplay = target.displayId
            if (changed) updateBottomGame()
            selectSecondScreenMode(openingPanel())
        }
        // True only if a panel mode was actually set.
        automaticPanel = secondScreenMode != SecondScreenMode.NONE
        // Opened during loading, the controls are provisional; settleDualScreenControls swaps in
        // the opening panel afterwards.
        dualControlsProvisional = ::loading.isInitialized && loading.visible
    }

    /** Re-selects the panel when Deck Controls is shown but no deck pad is available. */
    private fun leaveDeckPanel() {
        if (secondScreenMode == SecondScreenMode.DECK_CONTROLS && !SessionState.deckPad) {
            selectSecondScreenMode(secondScreenMode)
        }
    }

    /**
     * The panel the second screen opens with: the game's saved panel if there is one,
     * otherwise the saved panel for this kind of session.
     */
    private fun openingPanel(): SecondScreenMode {
        // Reading the game's saved panel also marks it as applied.
        val p = bottomGameKey()?.let { SessionPrefs.gameSecondScreenPanel(this, it) }?.also { gamePanelApplied = true }
        return SecondScreenMode.opening(
            p ?: SessionPrefs.secondScreenPanel(this, desktopSession), SessionState.deckPad,
            bottomPages().isNotEmpty(), BottomDesktop.available(),
            SessionState.mode == "steam"
        )
    }

    /** The opening panel, with the menu replaced by the keyboard and trackpad. */
    private fun openingSurface(): SecondScreenMode =
        openingPanel().takeIf { it != SecondScreenMode.MENU } ?: SecondScreenMode.KEYBOARD_TRACKPAD

    /** Saves the menu as the second-screen panel for this session and game, and opens the drawer. */
    internal fun pickMenuMode() {
        typingReturnMode = null
        automaticPanel = false
        SessionPrefs.setSecondScreenPanel(this, desktopSession, SecondScreenMode.MENU.id)
        bottomGameKey()?.let { SessionPrefs.setGameSecondScreenPanel(this, it, SecondScreenMode.MENU.id) }
        // The game-level choice was saved only when a game key exists.
        gamePanelApplied = bottomGameKey() != null
        drawerOpen = true
    }

    /** The game a session-scoped panel choice belongs to. */
    internal fun bottomGameKey(): String? =
        if (SessionState.mode == "run") {
            // In run mode a non-blank game id wins, e.g. id "42" gives "game:42"; a blank or null
            // id falls back to gestureGame.
            SessionState.gameId?.takeIf { it.isNotBlank() }?.let { "game:$it" } ?: gestureGame
        } else {
            gestureGame
        }

    private fun menuShownOnBottom() = drawerDocked && (drawerOpen || drawerPinned)

    /** Docks the menu drawer on the bottom screen and pins it there. */
    private fun pinDockedMenu() {
        if (!dockDrawer()) return
        // Cleared once docking succeeds, even if opening the docked menu then fails.
        drawerLayerOpen = false

        // If the menu cannot open, it stays docked but none of the flags below change.
        if (!openDockedMenu()) return

        drawerDocked = true
        drawerOpenState = false
        drawerPinned = true
        updateKeyboardRoute()
    }

    /** Shows a panel on the second screen and pins the menu beside it. */
    private fun showMenuMode() {
        dualControlsProvisional = false
        // Keeps the current panel, or falls back to the keyboard and trackpad when none is open.
        selectSecondScreenMode(
            secondScreenMode.takeIf { it != SecondScreenMode.NONE } ?: SecondScreenMode.KEYBOARD_TRACKPAD
        )
        // The menu is pinned only when a panel mode is set.
        if (secondScreenMode != SecondScreenMode.NONE) pinDockedMenu()
    }

    /** Once loading is over, replaces provisionally opened controls with the opening panel. */
    private fun settleDualScreenControls() {
        if (!dualControlsProvisional || pipUi || !started) return
        if (::loading.isInitialized && loading.visible) return
        dualControlsProvisional = false
        if (secondScreenMode == SecondScreenMode.NONE) return
        val mode = openingPanel()
        if (mode == SecondScreenMode.MENU) {
            // A menu already shown on the bottom screen is kept; only the terminal is retried.
            if (!menuShownOnBottom()) selectSecondScreenMode(mode)
            else secondScreenPresentation?.retryTerminal()
        } else if (mode != secondScreenMode) {
            selectSecondScreenMode(mode)
        } else {
            secondScreenPresentation?.retryTerminal()
        }
    }

    internal fun chooseDualScreenSessionMode(mode: String) {
        if (mode !in DualScreen.modes + "swapped" || mode == dualScreenSessionMode) return
        SessionPrefs.setDualScreenSessionMode(this, mode)
        dualScreenSessionMode = mode
        // Cleared so the refresh below can open the controls again under the new mode.
        SessionState.secondScreenAutoOpened = false
        // Drawer state is read before the game swap or close below can change it.
        val dockedMenu = drawerDocked
        val floatingMenu = drawerOpenState && !drawerDocked
        if (mode == "swapped") {
            putGameOnBottom(on = true)
        } else if (gameOnBottom && mode != "off") {
            putGameOnBottom(on = false)
        }
        if (mode == "off") {
            if (gameOnBottom) putGameOnBottom(on = false)
            if (secondScreenMode != SecondScreenMode.NONE || dockedMenu) closeSecondScreen(reset = true)
            // A menu that was docked reopens as the drawer once the second screen closes.
            if (dockedMenu) drawerOpen = true
        } else if (floatingMenu) {
            // A floating menu moves to the bottom screen and is pinned there.
            SessionState.secondScreenAutoOpened = true
            refreshSecondScreenDisplays()
            pinDockedMenu()

            return
        }
        refreshSecondScreenDisplays()
    }

    /** Moves the second-screen panel to the given display, if it is one of the available displays. */
    internal fun selectSecondScreenDisplay(displayId: Int) {
        // Ids not in the current list are ignored.
        if (secondScreenDisplays.none { it.id == displayId }) return
        selectedSecondScreenDisplay = displayId
        SessionState.secondScreenDisplay = displayId
        updateBottomGame()
        if (secondScreenMode != SecondScreenMode.NONE) showSecondScreen(secondScreenMode)
    }

    internal fun closeBottomPanel() {
        // When the drawer can dock, the menu takes the bottom screen instead of closing it.
        if (dockDrawer()) pinDockedMenu()
        else selectSecondScreenMode(SecondScreenMode.NONE)
    }

    internal fun selectSecondScreenMode(mode: SecondScreenMode) {
        dualControlsProvisional = false
        when (mode) {
            SecondScreenMode.NONE -> closeSecondScreen(reset = true)
            else -> {
                // The menu picks a concrete panel itself.
                if (mode == SecondScreenMode.MENU) {
                    showMenuMode()
                    return
                }
                if (secondScreenDisplays.isEmpty()) {
                    // With no second-screen display, the panel mode is set to NONE.
                    panelMode(SecondScreenMode.NONE)
                    return
                }
                if (secondScreenDisplays.map { it.id }.none { it == selectedSecondScreenDisplay }) {
                    // The game holds an unlisted display; the selection stays and only the mode is
                    // set.
                    if (gameOnBottom && selectedSecondScreenDisplay >= 0) {
                        panelMode(mode)

                        return
                    }
                    // Otherwise the first listed display takes over.
                    selectedSecondScreenDisplay = secondScreenDisplays.first().id
                }
                showSecondScreen(mode)
            }
        }
    }

    /** Shows the requested panel on the selected second-screen display. */
    private fun showSecondScreen(requested: SecondScreenMode) {
        // Does nothing in picture-in-picture or before start.
        if (pipUi || !started) return

        val mode = if (requested == SecondScreenMode.MENU)
            // The menu is not a panel of its own; it shows the current panel, or the keyboard and
            // trackpad.
            secondScreenMode.takeUnless { it == SecondScreenMode.NONE || it == SecondScreenMode.MENU }
                ?: SecondScreenMode.KEYBOARD_TRACKPAD
        else if (requested == SecondScreenMode.DECK_CONTROLS && !SessionState.deckPad) openingSurface()
        else requested
        val target = displayManager.getDisplay(selectedSecondScreenDisplay)
            ?.takeIf { it.isValid && (it.flags and Display.FLAG_PRESENTATION) != 0 }
        if (target == null) {
            // reset = false closes the panel without the full reset.
            closeSecondScreen(reset = false)

            return
        }
        // The display is taken or holds the bottom game: only set the panel mode.
        if (DualScreen.taken(target.displayId) || bottomGame?.display?.displayId == target.displayId) {
            if (secondScreenPresentation != null) closeSecondScreen(reset = false)
            panelMode(mode)

            return
        }
        // A presentation is reused only when it is already on the target display.
        var presentation = secondScreenPresentation?.takeIf { it.display?.displayId == target.displayId }
        if (presentation == null) {
            // An input window is on that display: only set the panel mode.
            if (target.displayId in inputWindowDisplays) {
                panelMode(mode)

                return
            }
            // The docked drawer and the old controls are removed before a presentation is made for
            // the new display.
            dropDockedDrawer()
            secondScreenPresentation?.closeControls()
            presentation = secondScreenPresentation(target)
            secondScreenPresentation = presentation
        }
        try {
            // show() is called only once per presentation.
            if (!presentation.isShowing) presentation.show()
            presentation.showMode(mode)
            panelMode(mode)
            // The mode replaces a docked menu: the drawer is no longer docked there.
            if (drawerDocked) closeDockedMenu()
            SessionState.secondScreenDisplay = selectedSecondScreenDisplay
            updateKeyboardRoute()
        } catch (exception: Exception) {
            Log.w("SessionActivity", "could not show second-screen controls on ${target.name}", exception)
            closeSecondScreen(reset = true)
        }
    }

    internal fun pickSecondScreenMode(mode: SecondScreenMode) {
        typingReturnMode = null
        automaticPanel = false
        SessionState.bottomMenu = false
        // NONE is never saved, so turning the second screen off does not overwrite the stored
        // panel.
        if (mode != SecondScreenMode.NONE) {
            SessionPrefs.setSecondScreenPanel(this, desktopSession, mode.id)
            bottomGameKey()?.let { game -> SessionPrefs.setGameSecondScreenPanel(this, game, mode.id) }
            // This is true only when a per-game panel was just saved.
            gamePanelApplied = bottomGameKey() != null
        }
        selectSecondScreenMode(mode)
    }

    internal fun restoreGamePanel(game: String?) {
        if (secondScreenMode == SecondScreenMode.NONE || pipUi) return
        // A restore requested during typing or while the menu is on the bottom screen is only
        // marked pending.
        if (typingReturnMode != null || menuShownOnBottom()) {
            gamePanelPending = true
            return
        }
        gamePanelPending = false
        // The saved panel is looked up only when game is non-null, and it is keyed by
        // bottomGameKey rather than by game.
        val saved = game?.let { bottomGameKey() }?.let { SessionPrefs.gameSecondScreenPanel(this, it) }
        val mode =
            if (saved != null) SecondScreenMode.opening(
                saved,
                SessionState.deckPad,
                bottomPages().isNotEmpty(),
                BottomDesktop.available(),
                SessionState.mode == "steam"
            )
            else if (gamePanelApplied) openingPanel()
            else return
        gamePanelApplied = saved != null
        // MENU is never restored automatically, and the current mode is not reselected.
        if (mode == SecondScreenMode.MENU || mode == secondScreenMode) return
        selectSecondScreenMode(mode)
    }

    internal fun bottomScreenPicker(mode: SecondScreenMode): ScreenPicker = ScreenPicker(
        secondScreenModes(
            false,
            SessionState.deckPad,
            bottomPages().isNotEmpty(),
            BottomDesktop.available()
        ),
        mode,
        ::pickSecondScreenMode,
        { if (dockDrawer()) pinDockedMenu() else drawerOpen = true },
    )

    internal fun secondScreenPresentation(target: Display): SecondScreenPresentation = SecondScreenPresentation(
        this,
        target,
        ::gameSource,
        ::bottomPages,
        ::bottomActions,
        padBridge,
        ::tapSteamButton,
        { drawerOpen = true },
        @Composable { TaldeVikTheme { AgentPetView(this@SessionActivity) } },
        if (bottomPages().isNotEmpty()) {
            @Composable { TaldeVikTheme { SessionActivityBottomDashboard(this@SessionActivity)() } }
        } else null,
        if (bottomSwapAvailable) {
            { putGameOnBottom(true) }
        } else null,
        {
            if (drawerPinned) {
                drawerPinned = false
                drawerOpenState = true
                updateKeyboardRoute()
            }
        },
        ::bottomPanel,
        ::pickSecondScreenMode,
        ::bottomScreenPicker,
        SessionActivityBottomKeyboardClosedRef(this),
    )

    internal fun bottomPages(): List<BottomPage> =
        sessionBottomPages(bottomActions())

    internal fun bottomPanel(mode: SecondScreenMode): (@Composable () -> Unit)? =
        if (mode.sessionPanel) bottomPanelContent(mode) else null

    private fun bottomPanelContent(mode: SecondScreenMode): @Composable () -> Unit =
        { SessionBottomPanelTheme(mode, this@SessionActivity) }

    internal fun bottomActions(): BottomPageActions = BottomPageActions(
        takeScreenshot = CaptureScreenshotAction(this),
        fps = { if (::hud.isInitialized) hud.liveFps else null },
        runningGame = { gestureGame },
        copyRegion = ::copyGameRegion,
        sourceAspect = {
            // Falls back to 16:9 when there is no source or its size is zero. For example, a
            // 2560x1440 source gives about 1.78.
            gameSource()?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { it.width.toFloat() / it.height }
                ?: (16f / 9f)
        },
        holdComposed = HoldComposedOutputAction(this),
        maskRegion = MaskGameRegionAction(this),
    )

    internal fun captureScreenshot(onDone: (Boolean) -> Unit) = copyGameFrame { bitmap ->
        if (bitmap == null) onDone(false)
        else Thread {
            // Saving runs off the main thread. The bitmap is recycled after saving, and the result
            // is delivered back on the UI thread.
            val saved = BottomScreenshots.save(applicationContext, bitmap)
            bitmap.recycle()
            runOnUiThread { onDone(saved) }
        }.start()
    }

    private fun copyGameFrame(onFrame: (Bitmap?) -> Unit) {
        val source = when {
            // This uses the same source order as gameSource: glasses first, then the bottom
            // screen, then the main surface.
            glassesOutputActive -> glassesScreen?.surfaceView
            bottomOutputActive -> bottomGame?.surfaceView
            else -> if (::surfaceView.isInitialized) surfaceView else null
        }
        val w = source?.width ?: 0
        val h = source?.height ?: 0
        val sourceSurface = source?.holder?.surface
        if (source == null || w <= 0 || h <= 0 || sourceSurface == null || !sourceSurface.isValid) {
            return onFrame(null)
        }
        val bitmap =
            try {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                return onFrame(null)
            }
        withPictureFrame { done ->
            try {
                PixelCopy.request(source, bitmap, { result ->
                    done()
                    // On success the caller owns the bitmap and must recycle it. On failure it is
                    // recycled here, before null is passed on.
                    if (result == PixelCopy.SUCCESS) onFrame(bitmap) else { bitmap.recycle(); onFrame(null) }
                }, uiHandler)
            } catch (_: IllegalArgumentException) {
                done()
                bitmap.recycle()
                onFrame(null)
            }
        }
    }

    internal fun gameSource(): SurfaceView? =
        if (glassesOutputActive) glassesScreen?.surfaceView
        else if (bottomOutputActive) bottomGame?.surfaceView
        else if (::surfaceView.isInitialized) surfaceView
        else null

    internal fun copyGameRegion(
        region: RectF?,
        outWidth: Int,
        outHeight: Int,
        onFrame: (Bitmap?) -> Unit
    ) {
        val source = gameSource()
        val w = source?.width ?: 0
        val h = source?.height ?: 0
        val sourceSurface = source?.holder?.surface
        if (source == null || w <= 0 || h <= 0 || outWidth <= 0 || outHeight <= 0 ||
            sourceSurface == null || !sourceSurface.isValid
        ) {
            return onFrame(null)
        }
        // The region is in fractions of the source size, and null means the whole frame. For
        // example, (0.25, 0, 0.75, 0.5) on a 1920x1080 surface gives Rect(480, 0, 1440, 540).
        val r = region ?: RectF(0f, 0f, 1f, 1f)
        val src = Rect(
            (r.left * w).toInt(), (r.top * h).toInt(),
            (r.right * w).toInt(), (r.bottom * h).toInt()
        )
        // Converting to Int truncates, so a very thin region can end up with zero width or height.
        // For example, a width of 0.0004 × 1920 becomes 0.
        if (src.width() <= 0 || src.height() <= 0) return onFrame(null)
        val bitmap =
            try {
                Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                return onFrame(null)
            }
        withPictureFrame { done ->
            try {
                // PixelCopy scales the src rectangle into the outWidth x outHeight bitmap.
                PixelCopy.request(source, src, bitmap, { result ->
                    done()
                    if (result == PixelCopy.SUCCESS) onFrame(bitmap) else { bitmap.recycle(); onFrame(null) }
                }, uiHandler)
            } catch (_: IllegalArgumentException) {
                done()
                bitmap.recycle()
                onFrame(null)
            }
        }
    }

    /**
     * Runs the copy while the compositor holds the current picture; the hold is released once,
     * when the copy reports that it is done.
     */
    private fun withPictureFrame(copy: (done: () -> Unit) -> Unit) {
        if (!CompositorHost.holdPicture()) {
            // When no hold was taken there is nothing to release, so the copy gets a done callback
            // that does nothing.
            copy {}
            return
        }
        // The copy starts 50 ms after the hold is taken, and runs on the main thread through
        // uiHandler.
        uiHandler.postDelayed({
            var done = false
            copy {
                // Both the PixelCopy callback and the IllegalArgumentException path call done, so
                // this flag keeps the release to a single call.
                if (!done) CompositorHost.releasePicture()
                done = true
            }
        }, 50)
    }

    internal fun tapSteamButton() {
        if (SessionState.mode == "steam") padBridge?.triggerSteamMenu()
    }

    internal fun inputEditorDisplay(role: InputRole): Display? =
        if (role == InputRole.PRIMARY) {
            bottomGame?.display ?: window.decorView.display
        } else {
            if (bottomGame != null) {
                window.decorView.display
            } else {
                SecondScreenDisplays.editorCandidates(
                    selectedSecondScreenDisplay,
                    secondScreenDisplays.map { it.id },
                    DualScreen::canHostEditor
                )
                    .firstNotNullOfOrNull { displayId -> displayManager.getDisplay(displayId) }
            }
        }

    // Tracks the displays that have an open input window; once none is left on the closed one,
    // the second screen is shown again if a mode is selected and it is not showing.
    internal fun inputWindowShown(displayId: Int) {
        inputWindowDisplays.add(displayId)
    }

    internal fun inputWindowClosed(displayId: Int) {
        // The list can hold the same id more than once, and remove drops only one entry. The
        // screen therefore returns only after every window on that display has closed.
        inputWindowDisplays.remove(displayId)
        if (started && displayId !in inputWindowDisplays &&
            secondScreenMode != SecondScreenMode.NONE && secondScreenPresentation == null
        ) {
            showSecondScreen(secondScreenMode)
        }
    }

    internal fun controlsBelowWanted(): Boolean {
        // Without a root view there is no content size to measure.
        sessionRoot ?: return false
        // Controls below the game are never wanted while glasses, a bottom game or cardboard mode
        // is in use.
        if (glassesScreen != null || bottomGame != null || cardboard.enabled) return false
        return SessionPrefs.controlsBelowWanted(
            this,
            SessionState.mode,
            rootContentWidth(),
            rootContentHeight(),
            pipUi || isInPictureInPictureMode,
        )
    }

    internal fun refreshInputProfile() {
        val store = InputLibraries.read(this)
        val mode = loadingMode()
        inputProfile = store.compileActive(mode == "lxqt", secondScreenMode.panel(this))
        stockInputProfile = store.compileStock(mode == "lxqt", secondScreenMode.panel(this))

        primaryInputLayout = store.activeLayout(mode == "lxqt", InputRole.PRIMARY)
        this.adaptiveSticks = primaryInputLayout?.adaptiveSticks
        // Quick buttons come only from an editable layout, each mapped to whether it is visible
        // (not in style.hidden). With no layout, or a layout that is not editable, the map is
        // empty.
        this.quickButtons = primaryInputLayout?.takeIf { it.editable }?.quickButtons?.associateWith {
            it !in primaryInputLayout!!.style.hidden
        } ?: emptyMap()
        secondaryInputLayout = store.panelLayout(mode == "lxqt", secondScreenMode.panel(this))
        // A layout is compiled for every DeckPanel up front, not only the selected one.
        deckPanelLayouts = DeckPanel.entries.associateWith {
            store.panelLayout(mode == "lxqt", it.bindings)
        }
        // True when any pad control in the physical role maps to something other than a Native
        // action.
        inputUsesLocalActions = InputControl.padControls.any {
            inputProfile.action(InputRole.PHYSICAL, it) !is InputAction.Native
        }
        // Any pointer, mouse button or scroll action in the profile means the session needs a pointer.
        inputUsesPointer = inputProfile.bindings.values.any { actions ->
            actions.values.any { it is InputAction.Pointer || it is InputAction.MouseButton || it is InputAction.Scroll }
        } || inputProfile.elements.values.any { actions ->
            actions.values.any { it is InputAction.Pointer || it is InputAction.MouseButton || it is InputAction.Scroll }
        } || inputProfile.clicks.values.any { actions ->
            actions.values.any { it is InputAction.MouseButton }
        } || inputProfile.keys.any { it.action is InputAction.MouseButton }
        // Physical bindings and the pad bridge take the new profile before any on-screen controls
        // are relaid out.
        physicalInputBindings?.configure(inputProfile.keys)
        padBridge?.setInputProfile(inputProfile)
        padBridge?.setStickDeadZone(ControllerPrefs.deadZone(this))
        refreshAirTriggers()
        DeckControls.refresh()
        onScreenControls?.updateLayout(primaryInputLayout)
        bottomInputControls?.updateLayout(primaryInputLayout)
        unfoldedPanel?.updateLayout(primaryInputLayout)
        if (unfoldedPanel != null) applyUnfoldedControls()
        showUnfoldedDeckPanel()
        updateOnScreenPad()
        secondScreenPresentation?.refreshControls()
    }

    internal fun refreshAirTriggers() {
        val input = airTriggerInput ?: return
        val layout = primaryInputLayout
        // With no layout, prefs are read under an empty layout id.
        val layoutId = layout?.id.orEmpty()
        val handled = AirTriggerPrefs.enabled(this)
        val currentPrefs = AirTrigger.entries.associateWith {
            val base = AirTriggerButtons.resolve(
                layout,
                it,
                AirTriggerPrefs.button(this, layoutId, it),
            )
            AirTriggerSetup(
                base,
                AirTriggerPrefs.action(this, layoutId, it),
                AirTriggerPrefs.rate(this, layoutId, it),
            )
        }
        // Triggers are only held while the session is live and this activity is resumed.
        val wantOpen = handled && resumed && !ended && !SessionState.suspended
        // When the triggers should be closed, an empty map is passed so no trigger mapping stays
        // active.
        input.configure(
            if (wantOpen) currentPrefs else emptyMap(),
        )
        // Open and restore run only when the wanted state changes, so repeated refreshes never
        // reopen or restore the triggers twice.
        if (wantOpen != airTriggersOpen) {
            airTriggersOpen = wantOpen
            if (wantOpen) RedMagicAirTriggers.open(this) else RedMagicAirTriggers.restore(this)
        }
        // The menu is built from currentPrefs, not from what was configured, so it shows the saved
        // choices even while the triggers are closed.
        val triggerMenu = AirTriggerMenu(
            handled,
            currentPrefs.mapValues { it.value.element.id },
            AirTriggerButtons.options(layout).map { it.id to it.name },
            AirTriggerPrefs.vibration(this),
            AirTriggerPrefs.screenLight(this),
            AirTriggerPrefs.led(this),
            currentPrefs.mapValues { it.value.action },
            currentPrefs.mapValues { it.value.rate },
        )
        airTriggerMenu = triggerMenu
    }

    internal fun airTriggerTouched(trigger: AirTrigger, down: Boolean) {
        // The LED changes on both press and release, while vibration fires only on press.
        RedMagicAirTriggers.light(if (down) trigger.pressLight else trigger.releaseLight)
        if (down && AirTriggerPrefs.vibration(this)) ControllerHaptics.click(this)
        airTriggerGlow?.show(trigger, down && AirTriggerPrefs.screenLight(this))
    }

    internal fun tapQam() {
        // The QAM tap only reaches the pad bridge in steam mode and is ignored in every other
        // mode.
        if (SessionState.mode == "steam") padBridge?.triggerQam()
    }

    internal fun selectDeckPanel(panel: DeckPanel) {
        // Choosing the panel that is already active does nothing. Otherwise pads are released
        // before the switch, so input held under the old bindings does not carry into the new
        // profile.
        if (SessionPrefs.deckPanel(this) == panel) return
        releasePads()
        SessionPrefs.setDeckPanel(this, panel)
        refreshInputProfile()
    }

    internal fun chooseUnfoldedControls(enabled: Boolean) {
        SessionPrefs.setUnfoldedControls(this, enabled)
        unfoldedControls = enabled
        applyUnfoldedControls()
    }

    internal fun chooseUnfoldedControlsWithController(enabled: Boolean) {
        SessionPrefs.setUnfoldedControlsWithController(this, enabled)
        unfoldedControlsWithController = enabled
        applyUnfoldedControls()
    }

    internal fun refreshControls() {
        padConnected = controllerConnected()
        applyUnfoldedControls()
        updateOnScreenControls()
    }

    private fun applyUnfoldedControls() {
        if (!this::sessionRoot.isInitialized) return
        val width = rootContentWidth()
        val fullHeight = rootContentHeight()
        val below = controlsBelowWanted()
        val outputAspect = if (below && !SessionState.followScreen) {
            val (outWidth, outHeight) = outputSize()
            // The height is clamped to at least 1 so a zero output height cannot divide by zero;
            // the aspect stays 0f when controls are not below or the game follows the screen.
            outWidth.toFloat() / outHeight.coerceAtLeast(1)
        } else 0f
        val gameHeight = if (below) {
            SessionDisplay.unfoldedGameHeight(width, fullHeight, outputAspect = outputAspect)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Layout params are replaced only when the height changes, which avoids needless relayouts
        // and repeated log lines.
        if ((surfaceView.layoutParams as FrameLayout.LayoutParams).height != gameHeight) {
            surfaceView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                gameHeight,
                Gravity.TOP,
            )
            Log.i(
                "SessionActivity",
                if (below) {
                    "unfolded controls: game ${width}x$gameHeight, controls ${width}x${fullHeight - gameHeight}"
                } else {
                    "unfolded controls: game full screen"
                },
            )
        }
        val notFoldable = !SessionDisplay.foldable(this)
        val kit = PadKit.forOverlay(this, primaryInputLayout)
        val panelDock =
            if (SessionState.deckPad && (kit == null || kit.steam)) {
                OnScreenLayout.Dock.deck(notFoldable, deckPanelLayouts[DeckPanel.GAMEPAD])
            } else {
                OnScreenLayout.Dock(notFoldable, false)
            }
        // An existing panel is torn down when controls no longer go below or its dock differs; a
        // changed dock is rebuilt just below.
        if (unfoldedPanel?.takeIf { !below || it.dock != panelDock } != null) {
            sessionRoot.removeView(unfoldedColumn)
            unfoldedColumn = null
            unfoldedKeys = null
            unfoldedDeckSurface = null
            unfoldedDeckPanel = null
            unfoldedPanel = null
            // When controls are not below, nothing is rebuilt, so the overlay controls are
            // refreshed here; the rebuild path refreshes them itself.
            if (!below) updateOnScreenControls()
        }
        if (!below) return
        if (unfoldedPanel == null) {
            val panel = OnScreenControls(this, padBridge!!, panelDock)
            panel.updateLayout(primaryInputLayout)
            val column = LinearLayout(this).apply {
                alpha = onScreenOpacityAlpha()
                orientation = LinearLayout.VERTICAL
                addView(
                    panel,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ),
                )
                val keys = padKeysView(
                    this@SessionActivity,
                    // Until the service starts the guest, SessionState.mode is the last session's.
                    (if (SessionState.running) SessionState.mode else intent.getStringExtra("mode") ?: "steam") == "steam",
                    { releasePads(); drawerOpen = true },
                    TapSteamButtonAction(this@SessionActivity),
                    TapQamAction(this@SessionActivity),
                )
                addView(
                    keys,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                unfoldedKeys = keys
            }
            // The column goes right after the game surface in child order, so it draws above it.
            sessionRoot.addView(
                column,
                sessionRoot.indexOfChild(surfaceView) + 1,
            )
            unfoldedColumn = column
            unfoldedPanel = panel
            showUnfoldedDeckPanel()
            updateOnScreenControls()
        }
        // The controls take whatever height the game leaves, e.g. 2000 full height with a 1200
        // game height gives 800 at the bottom.
        unfoldedColumn?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            fullHeight - gameHeight,
            Gravity.BOTTOM,
        )
    }

    // Swaps the unfolded button panel for the chosen Deck panel's layout, if it has one.
    private fun showUnfoldedDeckPanel() {
        val column = unfoldedColumn
        val panel = unfoldedPanel
        // A Deck panel is chosen only when a column exists and the panel's dock has grips.
        val grip = SessionPrefs.deckPanel(this).takeIf { column != null && panel?.dock?.grips == true }
        unfoldedDeckPanel = grip
        // The GAMEPAD choice keeps the button panel, so it never maps to a surface layout.
        val layout = grip?.takeUnless { it == DeckPanel.GAMEPAD }?.let { deckPanelLayouts[it] }
        // The tag holds the layout shown now; the same layout is not rebuilt.
        if (layout != null && unfoldedDeckSurface?.tag == layout) return
        // The old surface lets go of held inputs before removal so none stay pressed.
        unfoldedDeckSurface?.let {
            it.releaseInputs()
            column?.removeView(it)
        }
        unfoldedDeckSurface = null
        if (column == null || panel == null) return
        if (layout == null) {
            panel.visibility = android.view.View.VISIBLE
            return
        }
        // The panel lets go of held inputs before the surface takes its place.
        panel.releaseAll()
        panel.visibility = android.view.View.GONE
        val surface = InputSurfaceView(
            this,
            padBridge,
            layout.elements,
            InputRole.PRIMARY,
            layout.style,
            true,
        )
        surface.tag = layout
        // The surface sits right after the hidden panel with the same weight, taking its space.
        column.addView(
            surface,
            column.indexOfChild(panel) + 1,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        unfoldedDeckSurface = surface
    }

    private fun bottomKeyboardPresentation(): SecondScreenPresentation? {
        if (!started) return null
        val chosen = secondScreenPresentation
        // When the chosen presentation has no keyboard and the drawer docks, the session's display
        // is switched to keyboard and trackpad mode.
        if (chosen?.showsKeyboard != true && dockDrawer()) {
            val display = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId)
                ?: return null
            // With the game on the bottom, another selected display is left alone.
            if (
                gameOnBottom &&
                selectedSecondScreenDisplay != display.displayId
            ) return null
            if (drawerOpen || drawerPinned) {
                drawerOpen = false
            }
            // The previous mode is kept so it can be restored once the bottom keyboard closes.
            typingReturnMode = secondScreenMode
            selectedSecondScreenDisplay = display.displayId
            selectSecondScreenMode(SecondScreenMode.KEYBOARD_TRACKPAD)
        }
        return secondScreenPresentation
            ?.takeIf { it.showsKeyboard && it.display != null }
    }

    internal fun openBottomKeyboard() {
        val presentation = bottomKeyboardPresentation() ?: run {
            // Without a bottom keyboard, the primary keyboard is requested and deferred until the
            // window has focus.
            if (keyboardBelongsOnPrimary()) {
                pendingFieldKeyboard = true
                retryFieldKeyboard(hasWindowFocus())
            }
            return
        }
        pendingFieldKeyboard = false
        // The primary keyboard is hidden first so two keyboards are not up at once.
        if (fieldKeyboardOnPrimary) hidePrimaryKeyboard()
        presentation.requestKeyboard(true)
        SessionTyping.focusDisplay(this, presentation.display.displayId)
    }

    private fun keyboardBelongsOnPrimary(): Boolean =
        SecondScreenDisplays.keyboardOnPrimary(
            gameRequested = gameOnBottom,
            selected = selectedSecondScreenDisplay,
            available = secondScreenDisplays.map { it.id },
            taken = DualScreen::taken,
        )

    private fun retryFieldKeyboard(hasFocus: Boolean) {
        // The pending request is used once, only with window focus, while resumed and outside
        // picture-in-picture.
        if (!pendingFieldKeyboard || !hasFocus || !resumed || pipUi) return
        pendingFieldKeyboard = false
        // Placement is checked again since it may have changed while pending.
        if (!keyboardBelongsOnPrimary()) return
        fieldKeyboardOnPrimary = true
        fieldKeyboardImeShown = keyboard?.hideMeansDismissal ?: false
        keyboard?.show()
    }

    internal fun onGameTextField(focused: Boolean) {
        // Any other case, including a focused field in another game, closes the chat.
        if (focused && WowChat.isWow(AgentGuest.gameProgram)) {
            if (resumed && !pipUi && !pcKeyboardOpen &&
                resources.configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                // Without an exposed hardware keyboard, the chat sheet takes the primary keyboard's place.
                hidePrimaryKeyboard()
                wowChat.chatOpened()
            }
            return
        }
        wowChat.chatClosed()
    }

    internal fun placeWowChat() {
        val request = wowChat.request != null
        val presentation = wowChatBottom
        // The chat is off the top by default and goes there only when no bottom presentation can
        // hold it.
        wowChatOnTop = false
        if (request && presentation == null) {
            val chosen = bottomKeyboardPresentation() ?: run {
                wowChatOnTop = true
                return
            }
            wowChatBottom = chosen
            chosen.showChat({
                // The identity check keeps a late dismissal of an older presentation from clearing
                // a newer one.
                if (wowChatBottom === chosen) {
                    wowChatBottom = null
                    wowChatOnTop = wowChat.request != null
                }
            }) {
                // The sheet is composed in the presentation, so these owners are passed in from
                // the activity.
                CompositionLocalProvider(
                    LocalActivityResultRegistryOwner provides this,
                    LocalOnBackPressedDispatcherOwner provides this,
                ) {
                    TaldeVikTheme {
                        WowChatSheet(
                            wowChat,
                            onSend = { text, erase -> sendWowChat(text, erase) },
                            onCancel = { cancelWowChat() },
                        )
                    }
                }
            }
            SessionTyping.focusDisplay(this, chosen.display.displayId)
        } else if (!request && presentation != null) {
            wowChatBottom = null
            presentation.hideChat()
            // The bottom keyboard is reported closed only when this presentation is still the
            // current one.
            if (secondScreenPresentation === presentation) {
                bottomKeyboardClosed()
            }
        }
    }

    internal fun sendWowChat(text: String, replace: Boolean) {
        val keys = keyboard ?: return
        // Replacing first selects the field's text; otherwise the field is ended before sending.
        if (replace) {
            selectGameField()
            if (text.isEmpty()) keys.tap(67)
        } else {
            endGameField()
        }
        // Empty text sends Enter alone; other text is committed and submitted through the
        // compositor.
        if (text.isEmpty()) {
            keys.tap(KEY_ENTER)
        } else {
            WaylandCompositor.textInputCommitAndSubmit(text)
        }
        // Ends the game's text field if it is still open after sending.
        uiHandler.postDelayed({
            if (AgentGuest.gameTextField && WowChat.isWow(AgentGuest.gameProgram)) endGameField()
        }, 200L)
    }

    /**
     * A press and then a release of the same key.
     */
    private fun endGameField() = orderedImeKeySender(KEY_IME, true).also { orderedImeKeySender(KEY_IME, false) }

    private fun selectGameField(copy: Boolean = false) {
        WaylandCompositor.nativeSelectGameField(copy)
    }

    internal fun readGameField(done: (String?) -> Unit) {
        // The field is only ended while the same chat request is still open.
        val request = wowChat.request
        // The request is compared by identity so a newer chat request is not affected.
        val stillOpen = { wowChat.request === request && AgentGuest.gameTextField }
        // The capture is set up before the field is selected with copy.
        sessionClipboard.captureGuest(600L, {
            if (stillOpen()) endGameField()
        }) { text ->
            if (text != null && stillOpen()) endGameField()
            // done is called even when no text was captured.
            done(text)
        }
        selectGameField(copy = true)
    }

    internal fun cancelWowChat() {
        keyboard?.tap(KEY_ESC)
    }

    internal fun bottomKeyboardClosed() {
        SessionTyping.returnFocus(this, taskId)
        val mode = typingReturnMode ?: return
        typingReturnMode = null
        // The restore runs on a later pass and switches back only if the mode is still keyboard
        // and trackpad, so another choice made since is kept.
        uiHandler.post {
            if (secondScreenMode == SecondScreenMode.KEYBOARD_TRACKPAD) {
                selectSecondScreenMode(mode)
            }
            if (gamePanelPending) restoreGamePanel(gestureGame)
        }
    }

  @Composable
  internal fun SwappedTopPanel() {
    val pages = bottomPages()
    // Each callback is remembered per activity so the same lambda instance is reused on every
    // recomposition instead of being rebuilt.
    val putOnBottom = remember(this) { { putGameOnBottom(false) } }
    val steam = SessionState.mode == "steam"
    val openDrawer = remember(this) { { drawerOpen = true } }
    val keyboardExtra = BarExtra(
      description = getString(R.string.second_show_keyboard),
      icon = R.drawable.ic_bottom_keyboard,
      onClick = remember(this) { { togglePrimaryKeyboard() } },
    )
    // Read once so the key and the factory below see the same layout.
    val inputLayout = secondaryInputLayout

    // Bottom bar for the swapped panel with the given label, extra buttons and tabs.
    fun bar(label: String?, extras: List<BarExtra> = emptyList(), tabs: BarTabs? = null): BottomBarModel =
      BottomBarModel(
        title = label,
        // Closing the swapped panel puts the game back on the bottom screen.
        onClose = putOnBottom,
        onMenu = openDrawer,
        onSteam = if (steam) ({ tapSteamButton() }) else null,
        onQam = if (steam) ({ tapQam() }) else null,
        extras = extras,
        tabs = tabs,
      )

    Box(
      modifier = Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
        // Swallows touches that land on the panel itself.
        awaitPointerEventScope { while (true) awaitPointerEvent() }
      },
      contentAlignment = Alignment.TopStart,
    ) {
      when {
        // If the desktop is not available, this branch is skipped and a later branch handles the
        // desktop mode.
        secondScreenMode == SecondScreenMode.DESKTOP && BottomDesktop.available() -> AndroidView(
          factory = { context ->
            BottomDesktopPanel(
              context,
              onClose = null,
              onMenu = openDrawer,
              steamButtons = if (steam) Pair({ tapSteamButton() }, { tapQam() }) else null,
              onSwap = putOnBottom,
            )
          },
          modifier = Modifier.fillMaxSize(),
        )

        // Deck controls are shown only when a deck pad is present; otherwise a later branch
        // handles the mode.
        secondScreenMode.controls && (secondScreenMode != SecondScreenMode.DECK_CONTROLS || SessionState.deckPad) ->
          Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            when (secondScreenMode) {
              SecondScreenMode.KEYBOARD_TRACKPAD -> BottomScreenBar(
                model = bar(getString(SecondScreenMode.KEYBOARD_TRACKPAD.label), listOf(keyboardExtra)),
              )

              SecondScreenMode.DECK_CONTROLS -> {
                val label = getString(SecondScreenMode.DECK_CONTROLS.label)
                val context = this@SessionActivity
                // The chosen deck panel is read from prefs on each recomposition.
                val panel = SessionPrefs.deckPanel(context)
                BottomScreenBar(
                  model = bar(label, tabs = deckPanelTabs(context, panel, SessionActivitySwappedTopPanelRef(this@SessionActivity))),
                )
              }

              else -> BottomScreenBar(
                model = bar(getString(secondScreenMode.label)),
              )
            }
            // AndroidView runs its factory only once, so the layout's elements and style are fixed
            // at construction; keying on the layout throws the view away and builds a new one
            // whenever the layout changes.
            key(inputLayout) {
              AndroidView(
                factory = {
                  InputSurfaceView(
                    context = it, bridge = padBridge, elements = inputLayout?.elements.orEmpty(),
                    style = inputLayout?.style ?: InputSurfaceStyle(),
                  ).also {
                    // Opacity is applied only when the view is created, not on later
                    // recompositions.
                    it.alpha = onScreenOpacityAlpha()
                    swappedInputSurface = it
                  }
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
                onRelease = { if (swappedInputSurface == it) swappedInputSurface = null },
              )
            }
          }

        secondScreenMode == SecondScreenMode.TERMINAL -> Column(
          modifier = Modifier.fillMaxSize(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Holds the view built by the factory so the keyboard button can reach it; until the
          // factory runs it is null and the button does nothing.
          var terminalPanel by remember { mutableStateOf<SessionTerminalPanel?>(null) }
          BottomScreenBar(
            model = bar(
              getString(SecondScreenMode.TERMINAL.label),
              listOf(
                BarExtra(
                  description = getString(R.string.drawer_keyboard),
                  icon = R.drawable.ic_bottom_keyboard,
                  onClick = { terminalPanel?.showKeyboard() },
                ),
              ),
            ),
          )
          AndroidView(
            factory = {
              SessionTerminalPanel(it).also {
                terminalPanel = it
              }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
          )
        }

        secondScreenMode.sessionPanel -> Column(
          modifier = Modifier.fillMaxSize(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          BottomScreenBar(
            model = bar(getString(secondScreenMode.label)),
          )
          Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            BottomSessionPanel(surface = secondScreenMode, actions = bottomActions())
          }
        }

        else -> if (pages.isEmpty()) {
          BottomScreenBar(
            model = bar(null),
          )
        } else BottomDashboard(
          pages = pages,
          remembered = SessionBottomTab.picked(SessionState.sessionId),
          onPage = { page ->
            SessionBottomTab.pick(SessionState.sessionId, page)
            bottomGameKey()?.let { SessionPrefs.setGameBottomPage(this@SessionActivity, it, page) }
          },
          model = bar(getString(R.string.second_mode_dashboard)),
          gameStarts = gameStarts,
          gamePage = { bottomGameKey()?.let { SessionPrefs.gameBottomPage(this@SessionActivity, it) } },
          content = { page ->
            // The HUD may not be set up yet; it then reads 0.
            if (page != null) SessionBottomStrip(page) { if (::hud.isInitialized) hud.liveFps ?: 0f else 0f }
          },
        )
      }
    }
  }

    companion object {
        private const val TAG = "SessionActivity"

        /**
         * These are Linux input event codes, not Android KeyEvent codes. The two sets overlap:
         * Android's KEYCODE_A is 29, which here is KEY_LEFTCTRL. A value from one set passed where
         * the other is expected sends the wrong key.
         */
        private const val KEY_LEFTCTRL = 29
        private const val KEY_RIGHTCTRL = 97
        private const val KEY_END = 107
        private const val KEY_A = 30
        private const val KEY_C = 46

        // Linux BTN_LEFT, BTN_RIGHT and BTN_MIDDLE, then the side and extra buttons.
        private val USB_MOUSE_BUTTONS = intArrayOf(
            272, 273, 274, BTN_SIDE, BTN_EXTRA,
        )

        /**
         * Being const, BTN_SIDE and BTN_EXTRA are inlined at compile time, so USB_MOUSE_BUTTONS
         * above can list them before this line. A plain val here would still be 0 when that array
         * is built, because companion initializers run top to bottom.
         */
        private const val BTN_SIDE = 275
        private const val BTN_EXTRA = 276
        private const val AXIS_UNITS_PER_PIXEL = 3f
        private const val CAPTURED_PAD_CENTRE = 1_000_000f
        private const val PAD_MOUSE_CHECK_MS = 500L
        /** How long a recognised touch gesture stays shown. */
        private const val GESTURE_FEEDBACK_MS = 800L
        private const val FIELD_SETTLE_MS = 200L

        /**
         * Scroll speed scales with the surface height. On a surface 1080 pixels tall, 3 heights
         * per second is 3240 pixels per second.
         */
        private const val PAD_SCROLL_HEIGHTS_PER_S = 3f
        private const val PAD_SCROLL_POINTER_X = 0.985f
        private const val FIELD_READ_MS = 600L
        private const val CURSOR_PAD_HOLD_MS = 1_200L
        private const val DESKTOP_GRAB_KEY_HOLD_MS = 40L
        private const val DESKTOP_GRAB_TAP_MS = 500L
        private const val DESKTOP_GRAB_RETRY_MS = 30_000L
        private const val DESKTOP_GRAB_MAX_TAPS = 8
        private const val CURSOR_RESYNC_IDLE_TICKS = 33
        const val EXTRA_PLAYED_GAME = "com.taldevik.launcher.PLAYED_GAME"
        const val EXTRA_LINK_TASK = "linkTask"
        const val EXTRA_STEAMVR = "steamVr"
        const val EXTRA_RETURN_HOME = "returnHome"
        const val EXTRA_REPAIR_RUNTIME = "repairRuntime"

        /**
         * Request code for the permission result. ComponentActivity accepts only request codes
         * that fit in the low 16 bits, and the code must not clash with this activity's other
         * request codes.
         */
        private const val REQUEST_BLUETOOTH = 31

        // Loading-screen texts for each package that a session may fetch.
        private val RUNTIME_LINES = PackageLines(
            R.string.session_runtime_downloading, R.string.session_runtime_downloading_mb,
            R.string.session_runtime_checking, R.string.session_runtime_unpacking,
            LoadingState.Topic.RUNTIME, true,
        )
        private val DESKTOP_LINES = PackageLines(
            R.string.session_desktop_downloading, R.string.session_desktop_downloading_mb,
            R.string.session_desktop_checking, R.string.session_desktop_unpacking,
            LoadingState.Topic.DESKTOP, false,
        )
        private val PROTON_LINES = PackageLines(
            R.string.session_proton_downloading, R.string.session_proton_downloading_mb,
            R.string.session_proton_checking, R.string.session_proton_unpacking,
            LoadingState.Topic.STEAM, false,
        )
        private const val FEX_MISSING = "taldevik-fex: x86 Linux programs need"
        private const val VR_OUTPUT_HEIGHT = 1080

        /**
         * Companion state like this is shared by every SessionActivity in the process, not reset
         * per instance. Treat it as process-wide.
         */
        private val frameGenGlobalGeneration = AtomicLong()
        @Volatile
        private var activeInstallWorker: Any? = null

        /** Runs Steam VR requests off the UI thread. */
        private val steamVrWorker: ThreadPoolExecutor =
            ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
        private const val ZERO_COPY_SETTLE_MS = 150L
        private const val ZERO_COPY_RESTORE_MS = 1_200L
        private val frameGenGlobalLock = Any()

        /**
         * This is a process-wide count shared across instances. Each start and its matching end
         * must adjust it, or it drifts for every later session.
         */
        private var startedScreens = 0
        private const val ALIGN_CENTER = 0
        private const val ALIGN_PICTURE_TOP = 3
        private const val ALIGN_PICTURE_BOTTOM = 4
        private const val ALIGN_PICTURE_LEFT = 5
        private const val ALIGN_PICTURE_RIGHT = 6
        private const val SCALE_FIT = 1
        private const val SCALE_INTEGER = 4
        private const val BFI_PICTURE_SETTLE_MS = 50L

        /**
         * Same string as Manifest.permission.BLUETOOTH_CONNECT, which is a runtime permission from
         * Android 12 on.
         */
        private const val BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT"
        private const val BOTTOM_RECOVERY_MS = 1000L
        private const val BOTTOM_RECOVERY_TRIES = 3
        private const val DRAWER_ACTIVE_DIRECTION_MARGIN = 0.85f
        private const val DRAWER_DIRECTION_MARGIN = 1.15f
        private const val DRAWER_FAST_REPEAT_INTERVAL_MS = 90L
        private const val DRAWER_HAT_THRESHOLD = 0.5f
        private const val DRAWER_REPEAT_ACCELERATION_MS = 1400L
        private const val DRAWER_SLOW_REPEAT_FLOOR_MS = 240L

        /**
         * The enter threshold sits above the exit threshold, leaving a band between 0.35 and 0.55.
         * Keep enter greater than exit, or a stick resting near a single threshold would flip
         * state on every small movement.
         */
        private const val DRAWER_STICK_ENTER_THRESHOLD = 0.55f
        private const val DRAWER_STICK_EXIT_THRESHOLD = 0.35f
        private const val LEAVE_TIMEOUT_MS = 1500L
        private const val PANEL_HELD_CHECK_MS = 2500L
        private const val PANEL_HELD_RETRY_MS = 60000L

        /**
         * As a worked bound: a 3840x2160 frame fits within this edge at 1920x1080.
         */
        private const val PAUSED_FRAME_MAX_EDGE = 1920f
        private const val PAUSED_FRAME_REDRAW_MS = 150L
        private const val POINTER_CAPTURE_GRANT_MS = 500L
        private const val RELATIVE_MOUSE_MAX_RETRIES = 5
        private const val TEXT_FIELD_TAP_MS = 1000L
        private const val UNBUFFERED_SOURCES = 28
        private const val KEY_IME = 107
        private const val KEY_ESC = 111
        private const val KEY_ENTER = 66

        // How recent a user press must be for a focused desktop text field to open the keyboard.
        private const val USER_PRESS_SHOW_WINDOW_MS = 1000L
    }
}
