package com.taldevik.launcher

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Handler
import android.view.InputDevice
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.handtracking.HandCamera
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PhysicalShortcutRouter
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.SystemKeyCapture
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.screenIsOff
import com.taldevik.launcher.wayland.CompositorHost
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    private lateinit var deviceListener: InputManager.InputDeviceListener
    private var started = false
    private var ended = false
    private var runtimeRemovalBlocked = false

    internal var padBridge: PadBridge? = null

    private lateinit var mouseBackInput: MouseBackInput

    private lateinit var physicalShortcuts: PhysicalShortcutRouter

    private lateinit var clearRecognizedGesture: Runnable
    private lateinit var cursorResync: Runnable
    private var pendingFieldKeyboard = false

    internal lateinit var uiHandler: Handler

    internal lateinit var backTaps: BackTaps
    internal lateinit var backQamInput: BackQamInput

    private var glassesScreen: GlassesScreen? = null
    private lateinit var cardboardPrefListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var screenEffectsProfilePrefListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var hdrPrefListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var shortcutPrefListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener

    // Bumped for each Steam VR request on the UI thread; read from the worker thread to drop stale ones.
    @Volatile internal var steamVrRequestGeneration = 0L

    // The cardboard as last applied, after the glasses rendering adjustments.
    private lateinit var activeCardboard: Cardboard

    /** Set once a Steam VR start has been requested in this session. */
    private var steamVrAutoTried = false

    /** Set once SteamVR turns RUNNING while the picture is switched; a later non-running status
     *  then restores the previous picture. */
    private var steamVrSeenRunning = false

    private lateinit var scrollTouch: ScrollTouchGestures
    private lateinit var directTouchHold: DirectTouchHold
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var touchpad: TouchpadGestures
    internal lateinit var heldButtons: HeldInput
    private lateinit var twoFingerGestures: TwoFingerGestures
    internal lateinit var padMouse: PadMouse

    internal lateinit var heldKeys: HeldInput

    internal var onScreenControls: OnScreenControls? = null
    private var bottomInputControls: OnScreenControls? = null

    internal var headTracker: HeadTracker? = null
    internal var joyConVr: JoyConVr? = null

    // Camera for hand tracking while Steam VR runs and a Joy-Con is held or the hands are bare;
    // off for glasses that use spatial controllers.
    private var handCamera: HandCamera? = null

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

    private fun steamVrAction(action: String) {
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
        fun currentRequest(): Boolean =
            requestGeneration == steamVrRequestGeneration && sessionId == SessionState.sessionId &&
                !isDestroyed && !ended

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
            runSteamVrAction(action, ::currentRequest) {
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
        runSteamVrAction(action, ::currentRequest) {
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

    private fun usesSpatialControllers(): Boolean =
        GlassesRendering.usesGlasses(glasses, glassesScreen != null, steamVrStatus == SteamVr.Status.RUNNING) &&
            glasses.usesSpatialControllers(glassesSettings)

    fun updateJoyConTracking() {
        // && binds tighter than ||: the Joy-Con pref alone is enough, otherwise spatial
        // controllers with Joy-Con tracking are needed; never active unless SteamVR is RUNNING.
        joyConVr?.active = steamVrStatus == SteamVr.Status.RUNNING &&
            (ControllerPrefs.joyConVr(this) || usesSpatialControllers() && glassesSettings.joyConTracking)
    }

    fun updateHandCamera() {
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

    fun onSteamVrStatus(now: SteamVr.Status) {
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
                c.source == 1 -> glassesSettings.vrFovDeg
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

    companion object {
        /** Runs Steam VR requests off the UI thread. */
        private val steamVrWorker: ThreadPoolExecutor =
            ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    }
}
