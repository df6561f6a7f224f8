package com.taldevik.launcher

import android.hardware.display.DisplayManager
import android.util.Log
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.gpu.ScreenEffects
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.AirTriggerLed
import com.taldevik.launcher.input.AirTriggerPrefs
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.FakeInputWriter
import com.taldevik.launcher.input.GesturePrefs
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.RapidFireRate
import com.taldevik.launcher.input.RedMagicAirTriggers
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.SteamTouchDevice
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.DirectControllerSwitch
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.GameProfileFollowState
import com.taldevik.launcher.session.GpuClockPin
import com.taldevik.launcher.session.InputSysfsComponent
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.SessionHdr
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamDeckPad
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.DrawerActions
import com.taldevik.launcher.ui.Motion
import com.taldevik.launcher.ui.SessionDrawer
import com.taldevik.launcher.ui.WowChat
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    private var airTriggersOpen = false
    private var bottomInputControls: OnScreenControls? = null
    private lateinit var displayManager: DisplayManager

    /**
     * This is volatile so other threads see each bump made by the refresh and follow-Steam
     * actions.
     */
    @Volatile
    @JvmField
    internal var drawerGameInventoryRevision = 0L
    private var drawerLayerOpen = false

    @JvmField
    internal var headTracker: HeadTracker? = null
    internal lateinit var hud: TaldeVikHudHost

    @JvmField
    internal var onScreenControls: OnScreenControls? = null
    private lateinit var pip: SessionPipController
    private var primaryInputLayout: SavedInputLayout? = null
    internal lateinit var sessionOverlay: ComposeView
    private var steamTouchControls: SteamTouchControls? = null

    /**
     * Its followsSteam flag chooses where the frame-gen game name comes from.
     */
    @JvmField
    internal val drawerGameProfileFollowState = GameProfileFollowState()

    companion object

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
        val questOk = QuestExperimental.isSupported()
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
        val onScreenEffectsTarget = ::syncScreenEffectsTarget
        val rawFps = fpsLimit
        val rawCornerTap = cornerTap
        val frameInsertion = blackFrameInsertion
        val frameInsertionAvailable = frameInsertion || blackFrameInsertionAvailable()
        val hdrWanted = hdrWanted
        val hdrAvailable = hdrAvailable
        val onOpenPcKeyboard = ::openPcKeyboard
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
        val onPauseSession = ::pauseSession
        // This is true when the session is suspended or manually paused.
        val sessionAlive = SessionState.suspended || SessionState.manualPause
        val fullscreenMode = sessionFullscreenMode
        val orientation = sessionOrientation
        val unfoldedControls = unfoldedControls
        val onUnfoldedControls = ::changeUnfoldedControls
        val unfoldedDeckPanel = unfoldedDeckPanel
        val onUnfoldedDeckPanel = ::changeUnfoldedDeckPanel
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
                    padType,
                    primaryInputLayout,
                )
        val rearButtons = oscRearButtons
        val trackpads = oscTrackpads
        // The && binds tighter than the ||, so this reads: unfoldedPanel != null || (oscMode !=
        // "never" && !steamTouchInUse). When neither holds, the list is empty.
        val quickButtons =
            quickButtons.takeIf { unfoldedPanel != null || oscMode != "never" && !steamTouchInUse }.orEmpty()
        val unfoldedEnabled = unfoldedControlsWithController
        val onUnfoldedControlsWithController = ::changeUnfoldedControlsWithController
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
        val onDownloadComponent = drawerComponentMenu::downloadComponent
        val drawerGameProfiles = drawerGameProfileRefresh.data?.profiles.orEmpty()
        val drawerGameProfileId = drawerGameProfileId
        // The cached profile only counts while it belongs to the selected game.
        val drawerProfile = drawerGameProfileRefresh.data?.takeIf { cached ->
            cached.selectedAppId == drawerGameProfileId
        }?.profile
        val profileLoaded = drawerGameProfileRefresh.loaded
        val profileFailed = drawerGameProfileRefresh.failed
        val onDrawerGameProfile = ::selectDrawerGameProfile
        val onRetryDrawerGameProfile = ::retryDrawerGameProfile
        val drawerGameFexPresetSaving = drawerGameFexPresetSaving
        val onDrawerGameFexPreset = ::saveDrawerGameFexPreset
        val drawerGameNoSteamSaving = drawerGameNoSteamSaving
        val onDrawerGameNoSteam = ::saveDrawerGameNoSteam
        val onDrawerGameComponent = ::saveDrawerGameComponent
        val drawerDefaultProton = drawerDefaultProton
        val onDrawerDefaultProton = ::saveDrawerDefaultProton
        val onDrawerGameProton = ::saveDrawerGameProton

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
                c.copy(relativeMode = mode),
            )
            relativeMouseMode = mode
            setRelativeMouse(mode)
        }
        // Turning the direct cursor off hides the cursor if direct touch keeps it hidden.
        val onDirectCursor: (Boolean) -> Unit = { on ->
            SessionPrefs.setDirectCursor(this, on)
            directCursorOn = on
            if (!on && directTouchCursorHidden()) setCursorVisible(false)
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
        val onGestureSwipeValue: (String) -> Unit = { value ->
            // Read first so the other gesture settings keep their values through the write.
            val c = GesturePrefs.read(this, gestureGame)
            GesturePrefs.save(
                this,
                gestureGame,
                c.copy(swipeValue = value),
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
        val onQuitFrom: (Rect?) -> Unit = { rect ->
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
            directHoldBehavior, onGestureSwipeValue, onFexPreset, onUpscaler, onLookUpscaler,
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
}
