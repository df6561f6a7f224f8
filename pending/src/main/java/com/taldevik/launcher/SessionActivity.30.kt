package com.taldevik.launcher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.SurfaceHolder

import androidx.activity.ComponentActivity

import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SystemKeyCapture
import com.taldevik.launcher.session.MemoryHud
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SessionVisibilityPolicy
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.screenIsOff
import com.taldevik.launcher.ui.Motion
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.wayland.CompositorHost

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    companion object {
        // Number of started session windows across all displays.
        private var startedScreens = 0
    }

    private lateinit var displayManager: DisplayManager
    /**
     * Written on the main thread in onResume. Volatile so readers on other threads see each bump.
     */
    @Volatile
    internal var drawerGameInventoryRevision = 0L
    private var ended = false
    internal lateinit var hud: TaldeVikHudHost
    internal var joyConVr: JoyConVr? = null
    internal lateinit var memoryHud: MemoryHud
    internal var onScreenControls: OnScreenControls? = null
    internal var padBridge: PadBridge? = null
    private lateinit var pip: SessionPipController
    private var runtimeRemovalBlocked = false
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    private var sessionActivityDisplayId = 0
    private var started = false
    private var steamVrAutoTried = false
    private var surfaceH = 0
    private var surfaceW = 0
    internal val uiHandler = Handler(Looper.getMainLooper())
    private val cardboardPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> updateGlassesScreen() }
    private val screenEffectsProfilePrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> syncActiveScreenEffectsProfile() }
    private val hdrPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> readPrefs() }
    private val shortcutPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            setControllerSettings(ControllerPrefs.read(this))
        }
    private val bottomScreenListener: () -> Unit = { updateBottomGame() }
    private val displayListener = object : DisplayManager.DisplayListener {
        // Any display event rescans every second-screen display.
        override fun onDisplayAdded(displayId: Int) = refreshSecondScreenDisplays()
        override fun onDisplayRemoved(displayId: Int) = refreshSecondScreenDisplays()
        override fun onDisplayChanged(displayId: Int) = refreshSecondScreenDisplays()
    }
    private val refreshSettingObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (CompositorHost.isStarted()) applyFrameGen(true)
        }
    }
    private val deviceListener = object : InputManager.InputDeviceListener {
        // Connection state is recomputed across all devices, not just the one that changed.
        override fun onInputDeviceAdded(deviceId: Int) = setPadConnected(controllerConnected())
        override fun onInputDeviceRemoved(deviceId: Int) = setPadConnected(controllerConnected())
        override fun onInputDeviceChanged(deviceId: Int) = setPadConnected(controllerConnected())
    }
    private val questSteamVrRequest = object : Runnable {
        override fun run() {
            // Only marks the first attempt. onNewIntent clears the flag when a new SteamVR launch
            // arrives, so the next request can fire again.
            if (SessionState.steamVr && !steamVrAutoTried) steamVrAutoTried = true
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
        if (::hud.isInitialized) hud.setBackgrounded(true)
        updateHandCamera()
        // Undoes the registrations made in onStart, in the same set.
        displayManager.unregisterDisplayListener(displayListener)
        DualScreen.unwatchTaken(bottomScreenListener)
        contentResolver.unregisterContentObserver(refreshSettingObserver)
        if (SessionVisibilityPolicy.shouldCloseSecondScreenOnStop(
                screenIsOff(this),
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
        if (getIntent().getBooleanExtra("returnHome", false))
            intent.putExtra("returnHome", true)
        // An explicit linkTask on the new intent wins. Otherwise the old one is copied, and -1
        // means none was set.
        if (!intent.hasExtra("linkTask"))
            intent.putExtra("linkTask", getIntent().getIntExtra("linkTask", -1))
        setIntent(intent)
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
        if (QuestExperimental.isSupported()) uiHandler.post(questSteamVrRequest)
        // Everything below is skipped while runtime removal is blocked. Key capture, frame
        // generation and the Quest request above still run.
        if (runtimeRemovalBlocked) return
        setSessionFullscreenMode(SessionPrefs.sessionFullscreenMode(this))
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
        setPadConnected(controllerConnected())
        padBridge?.setStickDeadZone(ControllerPrefs.deadZone(this))
        refreshSecondScreenDisplays()
        // Controllers are synced only once the guest has a pid above 1.
        if (SessionState.guestPid > 1) padBridge?.syncConnectedControllers()
        joyConVr?.refresh()
        onScreenControls?.reload()
        setControllerSettings(ControllerPrefs.read(this))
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
            setEffects(SessionPrefs.screenEffects(
                this,
                observedScreenEffectsProfileId,
            ))
            setUpscaler(SessionPrefs.screenEffectsUpscaler(
                this,
                observedScreenEffectsProfileId,
            ))
        }
        if (screenEffectsTarget != "auto") {
            val profileId = screenEffectsProfileIdForTarget(screenEffectsTarget)
            setEffects(SessionPrefs.screenEffects(this, profileId))
            setUpscaler(SessionPrefs.screenEffectsUpscaler(this, profileId))
        }
        refreshInputProfile()
        refreshControls()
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

}
