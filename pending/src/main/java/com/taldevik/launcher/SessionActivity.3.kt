package com.taldevik.launcher

import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.input.PointerGestures
import com.taldevik.launcher.session.ContentCadence
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The activity acts as its own surface callback as well as the host for the agent pet and the XR
 * menu.
 */
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    /**
     * The SteamVR pool has core size 0 and an unbounded queue. Submissions are never rejected, and
     * the single thread exits after 30 idle seconds.
     */
    companion object {
        // Shared by every session instance: frame-generation settings are global.
        private val frameGenGlobalLock = Any()

        // Generation counter for the global frame-generation state.
        private val frameGenGlobalGeneration = java.util.concurrent.atomic.AtomicLong(0)

        // Linux input codes BTN_LEFT, BTN_RIGHT, BTN_MIDDLE, BTN_SIDE, BTN_EXTRA.
        private val USB_MOUSE_BUTTONS = intArrayOf(
            272, 273, 274,
            275, 276,
        )

        // A single worker thread, so SteamVR jobs run one at a time.
        private val steamVrWorker = ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
        ) { r -> Thread(r, "steamvr") }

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

    }

    // The frame-generation pill, observable for the Compose chrome.
    private var frameGenActiveGameName by mutableStateOf<String?>(null)
    private var frameGenHasGameOverride by mutableStateOf(false)

    // Counts in-flight frame-gen requests.
    private val frameGenRequests = AtomicInteger(0)

    private val frameGenActivityGeneration: Long = 0
    @Volatile private var frameGenActivityActive = false

    // Coalesces toggle presses while a forced frame-gen update is pending.
    private val frameGenForcePending = AtomicBoolean(false)

    /** The frame-gen inventory revision last seen (0 = never). */
    @Volatile private var frameGenInventoryRevision = 0L

    /** Serializes frame-gen inventory changes of this instance. */
    internal val frameGenInventoryLock = Object()

    /** Set while an inventory retry is scheduled. */
    private val frameGenInventoryRetryScheduled = AtomicBoolean(false)

    /** Set while an inventory refresh is scheduled. */
    private val frameGenInventoryRefreshScheduled = AtomicBoolean(false)

    // FEX translation-cache preset.
    private var fexPreset by mutableStateOf<String>(FEX_SCHEME_DCACHE)

    // Behaviour when the device suspends mid-game.
    private var suspendPolicy by mutableStateOf(DesktopFeatures.POLICY_BACKGROUND)
    private var steamDownloadsInBackground by mutableStateOf(false)

    // On-screen controls state.
    private var oscMode by mutableStateOf<String?>(null)
    private var oscRearButtons by mutableStateOf<String?>(null)
    private var oscTrackpads by mutableStateOf<String?>(null)
    private var onScreenButtonsVisible by mutableStateOf(true)

    // Second-screen state.
    private var secondScreenMode by mutableStateOf<String?>(null)
    private var secondScreenDisplays by mutableStateOf<List<DisplayInfo>?>(null)
    private var selectedSecondScreenDisplay by mutableStateOf<DisplayInfo?>(null)

    // Displays that receive input windows.
    private val inputWindowDisplays = listOf<Int>()
    /**
     * Added, removed and changed displays are treated alike, and the display id is ignored.
     */
    private val bottomScreenListener: () -> Unit = SessionInput.ImeHost.bottomScreenListener()
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = bottomScreenListener()
        override fun onDisplayRemoved(displayId: Int) = bottomScreenListener()
        override fun onDisplayChanged(displayId: Int) = bottomScreenListener()
    }

    // Follows changes of the refresh-rate setting.
    private val refreshSettingObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // The observer's Handler uses the main looper, so syncRefresh runs on the main thread
        // here; selfChange is ignored.
        override fun onChange(selfChange: Boolean) {
            syncRefresh()
        }
    }

    private var isHomeApp by mutableStateOf(false)

    private var androidApps by mutableStateOf<List<AndroidAppEntry>>(emptyList())

    private var padConnected by mutableStateOf(false)
    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refresh()
        override fun onInputDeviceRemoved(deviceId: Int) = refresh()
        override fun onInputDeviceChanged(deviceId: Int) = refresh()

        // A pad counts as connected while any input device reports a gamepad source.
        private fun refresh() {
            padConnected = InputDevice.getDeviceIds().any { id ->
                val sources = InputDevice.getDevice(id)?.sources ?: 0
                // Because the infix and binds tighter than ==, every SOURCE_GAMEPAD bit must be
                // set. A device that vanished between the two calls reads as 0 and never counts.
                sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
            }
        }
    }

    // Last event time per key code.
    private val xrKeys by lazy { mutableMapOf<Int, Long>() }

    // The recovery banner's state: non-null once a repair is offered.
    private var repairOffered by mutableStateOf<String?>(null)

    /**
     * These are two distinct Runnable instances, so Handler.removeCallbacks cancels one without
     * touching the other, even though both run the same check.
     */
    private val panelHeldCheck = Runnable { checkPanelHeld() }
    private val panelHeldRetry = Runnable { checkPanelHeld() }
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

    // Frame-pacing state fed by the compositor listeners below.
    private val contentCadence = ContentCadence(::syncRefresh)
    /**
     * The content rate goes through contentCadence, which calls syncRefresh itself, rather than
     * calling syncRefresh here directly.
     */
    private val contentRateListener = WaylandCompositor.ContentRateListener { rate ->
        contentCadence.onContentRate(rate)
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

    private val gestureOutput = object : PointerGestures.Output {}

    private val pointerListener = object : PointerGestures.Listener {}

    private val capturedTouchpadListener: PointerGestures.Listener = pointerListener
    /**
     * PointerGestures is built on first use, not while the activity is being constructed, and it
     * shares pointerListener.
     */
    private val capturedTouchpad by lazy { PointerGestures(this, capturedTouchpadListener) }
    /**
     * This starts as the identity matrix.
     */
    private val capturedPadMatrix = Matrix()
    private val scrollListener = object : ScrollListener {
        override fun onScroll(direction: Int) {
            // When soundscapeBackEnabled accepts the direction, a Back press replaces the scroll,
            // and no scroll is emitted.
            if (soundscapeBackEnabled(direction)) dispatchActionDown(KeyEvent.KEYCODE_BACK)
            else emitScroll(direction)
        }
    }
    private val padMouseListener = object : PadMouseListener {}

    // Hook for capturing the current game frame as a bitmap.
    private val gameFrame: ((Bitmap) -> Unit) -> Unit = { _ -> }

    // Where the picture was last laid out, in host-view coordinates.
    private val gamePictureBounds = floatArrayOf(0f, 0f, 1920f, 1080f)
    private var touchEditorOpen by mutableStateOf(false)

    // Whether taps on the screen produce a click.
    private var screenTapsClick = false

    // Direct-touch pipeline.
    private val directTouchSink = object : DirectTouchSink {}

    // Sends IME key presses in order.
    private val orderedImeKeySender: (Int, Boolean) -> Unit = { keyCode, down ->
        dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, keyCode))
    }

    // Skipped when the bounds didn't change.
    private val maskLayout = View.OnLayoutChangeListener { view, ll, lt, lr, lb, ol, ot, or, ob ->
        if (ll == ol && lt == ot && lr == or && lb == ob) return@OnLayoutChangeListener
        // The mask is repositioned before the overlay surface is rebound to the view.
        applyMaskPosition()
        bindOverlaySurface(view)
    }

    private val questSteamVrRequest = object : QuestSteamVrRequest {}

    // Called when the session ends.
    private val endListener: (Int) -> Unit = {}

    // Called on the first painted frame.
    private val firstFrameListener = Runnable {}
}
