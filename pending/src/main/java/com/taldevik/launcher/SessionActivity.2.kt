package com.taldevik.launcher

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.InputDevice
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.handtracking.HandCamera
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.DesktopKeyboardButton
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.FakeInputWriter
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.InputMotion
import com.taldevik.launcher.input.InputProfile
import com.taldevik.launcher.input.InputRouter
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.MouseMenuHold
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMotion
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PenRouter
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.input.PhysicalShortcutRouter
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.input.SteamTouchConfig
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.ThreeFingerTap
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.input.TouchRouter
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.input.UsbMouse
import com.taldevik.launcher.session.GameProfileFollowState
import com.taldevik.launcher.session.GameProfileInventoryCache
import com.taldevik.launcher.session.LatestRequestCoordinator
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.MemoryHud
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.AirTriggerGlow
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * This activity is its own SurfaceHolder.Callback, so surface create, change and destroy events
 * for its SurfaceView arrive here on the main thread. Fields backed by mutableStateOf are read by
 * composition. Plain fields are not observed.
 */
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private var started = false
    internal var surfaceView: SurfaceView? = null
    private var unfoldedDeckSurface: InputSurfaceView? = null
    private var swappedInputSurface: InputSurfaceView? = null
    private var bottomInputControls: OnScreenControls? = null
    private var touchRoute: TouchRouter.Route? = null

    private var penRoute: PenRouter.Route? = null
    private var ended = false
    internal var sessionOverlay: ComposeView? = null
    private var drawerLayerOpen = false

    private var watching = false
    private var surfaceW = 0
    private var surfaceH = 0

    private var mouseOwnsCursor = false

    private var mouseWriter: FakeInputWriter? = null

    internal var padMouse: PadMouse? = null

    private var closeAtOnce = false

    private var maskedRegion: RectF? = null
    private var maskDim = true

    private var immersiveFlatSize: Pair<Int, Int>? = null
    private var avoidNotch = false

    private var unfoldedColumn: LinearLayout? = null
    private var unfoldedKeys: View? = null
    private var keyboard: KeyboardHost? = null
    internal var backTapOpenedDrawer = false
    private var lastExternalMouse: InputDevice? = null
    private var displayManager: DisplayManager? = null
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    private var directTouchHold: DirectTouchHold? = null
    private var mirrorMask: View? = null
    private var dismissTouch = false
    private var quitFlooded = false
    private var pendingFieldKeyboard = false
    private var fieldKeyboardOnPrimary = false
    private var fieldKeyboardImeShown = false

    internal var hud: TaldeVikHudHost? = null
    private var lastPadInputMs = 0L

    internal var memoryHud: MemoryHud? = null
    private var wowChatBottom: SecondScreenPresentation? = null

    private val resumeKeysDown = mutableSetOf<Pair<Int, Int>>()

    private var clientHidesCursor = false

    private val pointerLockListener = WaylandCompositor.PointerLockListener { locked ->
        pointerLocked = locked
    }

    private var unfoldedControlsWithController by mutableStateOf(false)

    private var composedHolds = 0

    private var evdevMouseActive = false
    internal var padBridge: PadBridge? = null

    private var touchpad: TouchpadGestures? = null
    private var twoFingerGestures: TwoFingerGestures? = null
    private var scrollTouch: ScrollTouchGestures? = null
    private var scrollTouchGesture = false
    /**
     * A value of -1 marks "no position recorded yet". Real coordinates within the surface start at
     * 0.
     */
    private var scrollRestX = -1f
    private var scrollRestY = -1f
    private var threeFingerTap: ThreeFingerTap? = null

    /**
     * Both services are fetched lazily, on first use. Calling getSystemService from a property
     * initializer runs before the activity has its base context, and the platform throws there.
     */
    private val sessionClipboard by lazy { getSystemService(ClipboardManager::class.java) }
    private val sessionTextInput by lazy { getSystemService(InputMethodManager::class.java) }

    private val physicalShortcuts = PhysicalShortcutRouter()
    private var inputRouter: InputRouter? = null
    /**
     * This is read from threads other than the one that writes it, and volatile makes each write
     * visible there.
     */
    @Volatile
    private var inputUsesLocalActions = false
    private var inputUsesPointer = false
    private var sessionActivityDisplayId = Display.DEFAULT_DISPLAY
    internal var onScreenControls: OnScreenControls? = null
    internal var joyConVr: JoyConVr? = null
    private var steamController: SteamControllerBle? = null
    private var steamTouchControls: SteamTouchControls? = null
    private var steamTouchOptions: SteamTouchConfig.Options? = null
    private val steamTouchRetry = Runnable { }
    private var routedTouchMode: String? = null

    private var touchscreenGestures: TouchscreenGestures? = null

    private var handCamera: HandCamera? = null
    private var glasses3dForVr = false

    private var glassesPresent = false
    private var glassesScreen: GlassesScreen? = null
    internal var headTracker: HeadTracker? = null
    private val agentReadyListener: () -> Unit = { }

    private var touchSlop = 0f
    private var pressDownX = 0f
    private var pressDownY = 0f
    private var pressMoved = false
    private var pressTravel = 0f
    private var lastUserPressMs = 0L
    private var primaryInputLayout: SavedInputLayout? = null

    private var physicalInputBindings: PhysicalInputBindings? = null

    private var pip: SessionPipController? = null
    private var pauseCaptures = 0

    private var bottomGame: BottomGameScreen? = null
    private var bottomRecoveries = 0

    @Volatile
    private var desiredRelativeMouseMode = 0

    /**
     * Volatile makes each write visible to other threads, but it does not make ++ atomic. Keep the
     * increments of this counter on one thread, or counts can be lost.
     */
    @Volatile
    private var relativeMouseRetries = 0

    /**
     * This is nullable so that "nothing applied yet" is distinct from mode 0, which is the value
     * desiredRelativeMouseMode starts at.
     */
    @Volatile
    private var appliedRelativeMouseMode: Int? = null

    internal var pointerCaptureRefused = false

    private var pointerLocked = false

    private var localInstalling = false

    private var gamePanelPending = false
    private var gamePanelApplied = false

    private var runtimeRemovalBlocked = false

    internal var pausedFrameWanted = false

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

        private val RUNTIME_LINES = PackageLines(
            "taldevik-runtime", "taldevik-composite", "taldevik-audio")

        private val DESKTOP_LINES = PackageLines("taldevik-desktop")

        private val PROTON_LINES = PackageLines("proton", "taldevik-fex")

        private const val FEX_MISSING = "taldevik-fex: x86 Linux programs need"

        private const val VR_OUTPUT_HEIGHT = 1080

        /**
         * Companion state like this is shared by every SessionActivity in the process, not reset
         * per instance. Treat it as process-wide.
         */
        private val frameGenGlobalGeneration = AtomicLong()

        @Volatile
        private var activeInstallWorker: Any? = null

        /**
         * This is one thread with an unbounded queue, so tasks run strictly one at a time in the
         * order they were submitted. Submission never rejects a task. It sits in the companion
         * object, so every SessionActivity instance shares it and it outlives any single activity.
         */
        private val steamVrWorker: ThreadPoolExecutor = ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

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
    }

    internal var loading: LoadingState? = null

    private val deckPadListener: () -> Unit = { }

    private var lowLatency by mutableStateOf(true)

    private var unfoldedPanel by mutableStateOf(DeckPanel.BUTTONS)

    private var unfoldedDeckPanel by mutableStateOf(SecondScreenMode.OFF)

    private var unfoldedControls by mutableStateOf(true)

    /**
     * -1 means no earlier mouse position, so the first event has nothing to take a delta from.
     */
    private var lastMouseX = -1f
    private var lastMouseY = -1f

    private var secondaryInputLayout by mutableStateOf<SavedInputLayout?>(null)

    private var steamTouchInUse by mutableStateOf(false)

    internal var pausedFrame by mutableStateOf<Bitmap?>(null)
    internal var pauseAnimated by mutableStateOf<AnimatedFramePlayer?>(null)

    internal var trackingRecovery by mutableStateOf(false)

    var headTracking by mutableStateOf(false)

    private var topPictureMapped = false

    private var lockedSwipeUsed = false
    private var lockedSwipeX = 0f
    private var lockedSwipeY = 0f

    /**
     * Null until a rate has been applied, so a first request never looks like a repeat of an
     * earlier one.
     */
    @Volatile
    private var appliedFrameGenHz: Float? = null

    @Volatile
    private var appliedFrameGenMode: FrameGen.Mode? = null

    private var pacedFrameGenMode: FrameGen.Mode? = null

    /**
     * -1 means no screen-effects profile has been observed yet.
     */
    private var observedScreenEffectsProfileId by mutableStateOf(-1L)
    private var gesturePointerX = 0f
    private var gesturePointerY = 0f
    private var gesturePointerReady = false

    private var inputProfile: InputProfile = InputProfile.STEAM

    /**
     * This takes inputProfile's starting value, STEAM, once at construction and does not follow
     * later changes to inputProfile. It must stay below inputProfile, because property
     * initializers run in declaration order.
     */
    private var stockInputProfile: InputProfile = inputProfile

    internal val inputMotion = InputMotion()

    internal val heldKeys = HeldInput()
    /**
     * Keys and buttons are tracked in separate HeldInput instances, so releasing one kind never
     * clears the other.
     */
    internal val heldButtons = HeldInput()

    private val inputOutput = object {}

    /**
     * Keyed by button, so a repeated press of the same button overwrites its entry rather than
     * adding a second one.
     */
    private val guestButtonsDown = mutableMapOf<Int, Boolean>()

    private var textureAnisotropy by mutableStateOf(8)

    private var textureLodBias by mutableStateOf(0)

    private var drawerXr by mutableStateOf(false)
    private var drawerPinned by mutableStateOf(false)
    private var drawerDocked by mutableStateOf(false)

    private var drawerDirectionKey = 0
    private var drawerDirectionDeviceId = 0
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
    private val drawerDirectionRepeat = object : Runnable {
        override fun run() {
        }
    }
    private var drawerControllerActive by mutableStateOf(false)

    @Volatile
    private var guestRefresh = 0

    @Volatile
    private var guestFrameRate = 0

    internal var cardboard by mutableStateOf(false)
    private var activeCardboard: Cardboard? = null

    private var glasses by mutableStateOf(false)

    private var gameOnBottom by mutableStateOf(false)

    private val topDesktopKeys = mutableSetOf<Pair<Int, Int>>()

    @Volatile
    private var overlayPlanesRetries = 0

    @Volatile
    internal var frameGenInventoryIds: Set<Long>? = null

    @Volatile
    private var frameGenInventoryMissedAppId = 0L

    @Volatile
    private var frameGenInventoryLastAttemptAt = 0L

    @Volatile
    private var frameGenInventoryRefreshDue = false

    @Volatile
    internal var drawerGameInventoryRevision = 0L
    private var drawerOpenState by mutableStateOf(false)

    /**
     * Anything posted here runs on the main thread, whichever thread posts it.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

    internal val backTaps = BackTaps()

    /**
     * BackQamInput gets its thread hop from this lambda: its callbacks are handed to the main
     * thread through uiHandler.
     */
    internal val backQamInput = BackQamInput(uiThread = { uiHandler.post(it) })

    private val mouseBackInput = MouseBackInput()
    private val usbMenuHold = MouseMenuHold()
    internal val usbMouse = UsbMouse()
    private val usbMouseFallback = Runnable { }

    private var inputSettingsOpen by mutableStateOf(false)

    private var typingReturnMode: SecondScreenMode? = null

    /**
     * (-1, -1) is the sentinel for "no cursor position known". Compose readers see it until the
     * first real position arrives.
     */
    private var cursorPos by mutableStateOf(Pair(-1, -1))

    private var cursorVisible by mutableStateOf(false)

    /**
     * Runnables used with uiHandler are kept as fields so that removeCallbacks, which matches by
     * instance, can cancel a pending post. A fresh lambda each time could never be removed.
     */
    private val cursorHide = Runnable { cursorVisible = false }

    /**
     * These are allocated once and reused, so hot paths do not allocate. Their sizes are fixed: 4
     * and 2.
     */
    private val cursorBuf = IntArray(4)
    private val cursorPosBuf = IntArray(2)

    private var touchMode by mutableStateOf<String?>(null)

    private val clearRecognizedGesture = Runnable { recognizedGesture = null }

    private var cursorImage by mutableStateOf<Bitmap?>(null)
    private var cursorHotX by mutableStateOf(0)
    private var cursorHotY by mutableStateOf(0)
    private var cursorImageScale by mutableStateOf(1f)

    private val cursorResync = object : Runnable {
        override fun run() {
        }
    }
    private var cursorResyncIdle = 0
    private var cursorSerial = 0

    private var airTriggerGlow: AirTriggerGlow? = null
    private var airTriggerInput: AirTriggerInput? = null
    private var airTriggersOpen = false
    private var desktopGrabTapAt = 0L
    private var desktopGrabTaps = 0
    private var desktopKeyboardButton: DesktopKeyboardButton? = null
    private var desktopMousePlaced = false
    private var dockedToDisplay = false
    private var drawerGameProfileSelectionMade = false
    internal var frameGenPip = false
    private var ignoreGameTouch = false
    private var padMotion: PadMotion? = null
    private var padMouseCheckedAt = 0L
    /**
     * This is read across threads, and each read sees the latest write.
     */
    @Volatile
    private var padMouseOn = false
    private var panelHeld = false
    private var penDown = false
    internal var platformPointerShown: Boolean? = null
    private var sessionRoot: FrameLayout? = null
    private var sessionTouchDown = false
    internal var steamImportAnswered: String? = null
    private var steamVrAutoTried = false
    private var steamVrInstallTried = false
    @Volatile
    internal var steamVrRequestGeneration = 0L
    private var steamVrSeenRunning = false

    private var pipUi by mutableStateOf(false)
    private var pipAutoEnter by mutableStateOf(false)
    private var adaptiveSticks by mutableStateOf(false)
    private var directController by mutableStateOf(false)
    private var quickButtons by mutableStateOf(false)
    private var picturePosition by mutableStateOf(ALIGN_CENTER)
    private var integerScaling by mutableStateOf(false)
    private var gameZoom by mutableStateOf(1f)
    private var deckPanelLayouts: Map<DeckPanel, SavedInputLayout> = emptyMap()
    private var airTriggerMenu by mutableStateOf(false)

    /**
     * A Set, so a key reported down twice is held only once.
     */
    private val guestKeysDown = mutableSetOf<Int>()
    private var resumed by mutableStateOf(false)
    private var steamTouchAvailable by mutableStateOf(false)
    private var penSettings by mutableStateOf(false)
    private var penSeen by mutableStateOf(false)
    private val penStream = PenStream()
    private var controllerSettings by mutableStateOf(false)

    private var gestureConfig: TouchGestureConfig? = null
    private var gestureGame by mutableStateOf<String?>(null)
    /**
     * mutableIntStateOf stores an Int without boxing. Readers in composition recompose when it
     * changes, just as with mutableStateOf.
     */
    private var gameStarts by mutableIntStateOf(0)
    private var gestureSettingsOpen by mutableStateOf(false)
    private var steamImportAsk by mutableStateOf(false)
    private var directHoldBehavior by mutableStateOf<String?>(null)
    private var relativeMouseMode by mutableIntStateOf(0)
    /**
     * Built lazily because ComposeView(this) needs the activity as a usable Context, and that is
     * not true while property initializers run.
     */
    private val wowChat by lazy { ComposeView(this) }
    private var wowChatOnTop by mutableStateOf(false)
    private var recognizedGesture by mutableStateOf<String?>(null)
    private val gestureTouchStreamGate = GestureTouchStreamGate()
    private val gestureKeysDown = mutableSetOf<Int>()
    private var floodColor by mutableStateOf<Int?>(null)

    /**
     * Keyed by pair, so the same combination recorded twice is one entry.
     */
    private val drawerShortcutKeysDown = mutableSetOf<Pair<Int, Int>>()
    private var drawerBackRequests by mutableIntStateOf(0)
    private var quitFrom by mutableStateOf<String?>(null)
    private var leaving by mutableStateOf(false)
    /**
     * Each update replaces the whole list. Compose sees a new list reference, not changes inside
     * the list.
     */
    private var drawerComponents by mutableStateOf(emptyList<String>())
    private var drawerDefaultProton by mutableStateOf<String?>(null)
    /**
     * Menu order follows this list: runtime, then desktop, then Proton.
     */
    private val drawerComponentMenu by lazy { listOf(RUNTIME_LINES, DESKTOP_LINES, PROTON_LINES) }
    private var drawerGameProfileId by mutableStateOf<Long?>(null)
    private var fpsLimit by mutableStateOf(0)
    private var cornerTap by mutableStateOf(false)
    private var blackFrameInsertion by mutableStateOf(false)
    private var hdrWanted by mutableStateOf(false)
    private var hdrAvailable by mutableStateOf(false)
    private val drawerGameInventory = GameProfileInventoryCache<Library.SteamGame>()
    private var drawerGameFexPresetSaving by mutableStateOf(false)
    private var drawerGameNoSteamSaving by mutableStateOf(false)
    internal val drawerGameProfileFollowState = GameProfileFollowState()
    private var drawerGameProfileRefresh by mutableStateOf<DrawerGameProfileRefresh?>(null)
    private val drawerGameProfileRefreshes = LatestRequestCoordinator<DrawerGameProfileRefresh>()
    private var drawerPage by mutableStateOf(0)
    private var backHold by mutableStateOf(false)
    private var dockedMenuController by mutableStateOf(false)
    private var sessionFullscreenMode by mutableStateOf<String?>(null)
    private var sessionOrientation by mutableStateOf<String?>(null)
    private var dualScreenSessionMode by mutableStateOf<SecondScreenMode?>(null)
    private var backActionsInverted by mutableStateOf(false)
    private var backDoubleTapMs by mutableStateOf(0L)
    private var evdevMouseOn by mutableStateOf(false)
    private var directCursorOn by mutableStateOf(false)

    private var padType by mutableStateOf<String?>(null)
    private var pcKeyboardOpen by mutableStateOf(false)
    private var achievementsInFront by mutableStateOf(false)
    private var achievementsOpen by mutableStateOf(false)
    private var hudOn by mutableStateOf(false)
    private var gpuClockPin by mutableStateOf(false)
    private var hudConfig by mutableStateOf<String?>(null)
    private var hudColor by mutableStateOf<Int?>(null)
    private var hudOpacity by mutableStateOf(1f)
    private var upscaler by mutableStateOf<String?>(null)
    private var upscaleSharpness by mutableStateOf(0f)
    private var effects by mutableStateOf<String?>(null)
    private var screenEffectsTarget by mutableStateOf<String?>(null)
    private var screenEffectsProfileRevision by mutableIntStateOf(0)
    private var steamVrStatus by mutableStateOf<String?>(null)
    private var steamVrSwitchedPicture by mutableStateOf(false)
    private val steamVrRecovery by lazy { Runnable { } }

    private var glassesSettings by mutableStateOf(false)
    private var glassesOutputActive by mutableStateOf(false)
    private var bottomOutputActive by mutableStateOf(false)
    private var bottomSwapAvailable by mutableStateOf(false)
    private var glassesSlot by mutableStateOf<Int?>(null)
    private var glassesKey: List<Any?> = emptyList()
    /**
     * MainScope is not tied to the activity lifecycle. Coroutines launched here keep running until
     * glassesScope is cancelled explicitly.
     */
    private val glassesScope: CoroutineScope = MainScope()
    /**
     * A missing SensorManager counts the same as a device with no rotation-vector sensor: both
     * give false. The value is computed once and then kept for the activity's life.
     */
    private val hasRotationSensor by lazy {
        getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
    }

    /**
     * These listeners are kept in fields because SharedPreferences holds registered listeners only
     * weakly. A listener created inline at registration could be garbage-collected and silently
     * stop firing. Unregister with these same instances.
     */
    private val cardboardPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }
    private val screenEffectsProfilePrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }
    private val hdrPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }
    private val shortcutPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }

    private var drawerTextureAnisotropy by mutableStateOf(8)
    private var drawerTextureLodBias by mutableStateOf(0)
    private var lossless by mutableStateOf(false)
    private var frameGen by mutableStateOf(FrameGen.Mode.OFF)
    private var frameGenActiveGameId by mutableStateOf<Long?>(null)

}
