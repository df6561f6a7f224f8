package com.taldevik.launcher

import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.gpu.SteamVrHealth
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DeckControls
import com.taldevik.launcher.input.DesktopKeyboardButton
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.InputRouter
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMotion
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PadState
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.input.PointerGestures
import com.taldevik.launcher.input.RedMagicAirTriggers
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.input.ThreeFingerTap
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.MemoryHud
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrPanels
import com.taldevik.launcher.stores.steam.SteamEngine
import com.taldevik.launcher.stores.steam.SteamStore
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.AirTriggerGlow
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    companion object

    private lateinit var surfaceView: SurfaceView
    lateinit var loading: LoadingState
    lateinit var hud: TaldeVikHudHost
    lateinit var memoryHud: MemoryHud
    lateinit var sessionOverlay: ComposeView
    var padBridge: PadBridge? = null
    private var padMotion: PadMotion? = null
    /** Read off the main thread by the pad bridge's touch route. */
    @Volatile private var padMouseOn = false

    /** Set when onCreate finishes the activity instead of starting the session. */
    private var runtimeRemovalBlocked = false

    private var steamController: SteamControllerBle? = null

    private var onScreenControls: OnScreenControls? = null

    private var physicalInputBindings: PhysicalInputBindings? = null

    private var primaryInputLayout: SavedInputLayout? = null
    private var keyboard: KeyboardHost? = null
    private var desktopKeyboardButton: DesktopKeyboardButton? = null
    private lateinit var pip: SessionPipController

    private var displayManager: DisplayManager? = null

    private var sessionRoot: FrameLayout? = null
    private var airTriggerGlow: AirTriggerGlow? = null
    private var airTriggerInput: AirTriggerInput? = null
    private var inputRouter: InputRouter? = null
    var joyConVr: JoyConVr? = null
    lateinit var padMouse: PadMouse
    private lateinit var directTouchHold: DirectTouchHold
    private lateinit var touchpad: TouchpadGestures
    private lateinit var threeFingerTap: ThreeFingerTap
    private lateinit var twoFingerGestures: TwoFingerGestures
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var scrollTouch: ScrollTouchGestures
    private var touchSlop = 0f
    private var scrollRestX = 0f
    private var scrollRestY = 0f
    private var screenTapsClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These registrations run before the blocking checks below, so they also happen when the
        // activity finishes at once.
        XrPanels.setMenuHost(this)
        AgentGuest.setReadyListener(agentReadyListener)
        AgentAttachments.setGameFrame(gameFrame)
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
        setCornerTap(cornerPref)
        applyOutputPacing()
        // Like the FPS limit, saved follow scales replace the session's scales only when no
        // session is running.
        if (!SessionState.running) SessionState.followScales =
            SessionPrefs.followScales(this, displayMode(), SessionDisplay.panelSize(this))
        applyFollowChoice()
        applyFollowOrientation(resources.configuration)
        setSessionFullscreenMode(SessionPrefs.sessionFullscreenMode(this))
        applySessionFullscreen()
        volumeControlStream = AudioManager.STREAM_MUSIC
        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        refreshSecondScreenDisplays()
        if (!LinuxRuntime.isInstalled(this)) Log.i("SessionActivity", "the Linux runtime is not installed; the loading screen installs it")
        val root = object : FrameLayout(this@SessionActivity) {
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
        // decides.
        bridge.setBuiltinPad(SessionState.mode != "steam" || SessionPrefs.builtinPad(this))
        padBridge = bridge
        val router = InputRouter(inputOutput)
        bridge.setInputRouter(router)
        DeckControls.setRouter(router)
        physicalInputBindings = PhysicalInputBindings(router)
        inputRouter = router
        if (RedMagicAirTriggers.supported(this)) {
            airTriggerInput = AirTriggerInput(bridge,
                onState = { left, right, leftPull, rightPull -> uiHandler.post { airTriggerGlow?.set(left, right, leftPull, rightPull) } },
                onBack = { _, _ -> uiHandler.post { backTaps.tap() } })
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
            oc.setOnTouchMiss { ev ->
                if (!gestureTouchStreamGate.accepts(GestureTouchStreamGate.Source.ON_SCREEN_CONTROLS, ev)) return@setOnTouchMiss
                // Shifts the event by the offset between the two views; with the controls at left
                // 100 and the surface at left 0, x grows by 100.
                ev.offsetLocation((oc.left - surfaceView.left).toFloat(), (oc.top - surfaceView.top).toFloat())
                handleTouch(ev)
            }
            root.addView(oc)
        }

        keyboard = KeyboardHost(this, { keyboard?.onRightDrag(it) }, { }).also { kb ->
            kb.setOnImeChanged { visible ->
                pcKeyboardOpen = visible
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
            ViewConfiguration.get(this).scaledMinimumFlingVelocity, scrollListener)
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
            setOnConfigChanged {
                this@SessionActivity.setHudConfig(TaldeVikHudConfig.load(this@SessionActivity))
            }
            // A touch passes through only left of the keyboard's inset; with a surface width of
            // 2400 and an inset of 600, touches with x below 1800 pass; with no keyboard or inset,
            // the whole width counts.
            setPassesTouchAt { x, y -> x < keyboard?.imeInset()?.let { surfaceView.width - it } ?: surfaceView.width }
            // Attached at the current child count, so it sits above the views added so far and
            // below the layers added later.
            attach(root, root.childCount)
        }
        memoryHud = MemoryHud(this)
        hud.setOnPresentingWindowChanged {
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
            setFloodColor(flood); window.setBackgroundDrawable(ColorDrawable(flood))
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
            HandTracking.settings.collect { updateHandCamera() }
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
        pip = SessionPipController(this, { drawnRect() }, { updateOnScreenControls() },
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
                // Back closes the topmost open layer first, in this order: input settings, drawer,
                // achievements, PC keyboard; with none open it counts as a back tap.
                if (inputSettingsOpen) {
                    inputSettingsOpen = false
                } else if (!dockedTouchOnly && !backTaps.pending) {
                    if (drawerOpen) {
                        drawerOpen = false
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
}
