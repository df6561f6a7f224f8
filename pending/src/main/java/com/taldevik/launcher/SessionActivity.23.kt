package com.taldevik.launcher

import android.view.SurfaceHolder
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerButtons
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.AirTriggerPrefs
import com.taldevik.launcher.input.AirTriggerSetup
import com.taldevik.launcher.input.DeckControls
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputProfile
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.input.RedMagicAirTriggers
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.AirTriggerGlow
import com.taldevik.launcher.ui.AirTriggerMenu
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.ControllerHaptics
import com.taldevik.launcher.ui.SecondScreenPresentation

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private var sessionRoot: FrameLayout? = null

    private var inputUsesPointer = false
    @Volatile private var inputUsesLocalActions = false
    private var physicalInputBindings: PhysicalInputBindings? = null
    private var primaryInputLayout: SavedInputLayout? = null
    private lateinit var deckPanelLayouts: Map<DeckPanel, SavedInputLayout>
    private lateinit var inputProfile: InputProfile
    private lateinit var stockInputProfile: InputProfile
    private var airTriggerInput: AirTriggerInput? = null
    private var airTriggerGlow: AirTriggerGlow? = null
    var onScreenControls: OnScreenControls? = null

    var padBridge: PadBridge? = null
    var secondScreenPresentation: SecondScreenPresentation? = null
    private var glassesScreen: GlassesScreen? = null
    private var bottomGame: BottomGameScreen? = null
    private var bottomInputControls: OnScreenControls? = null
    private var ended = false

    private fun controlsBelowWanted(): Boolean {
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

    fun refreshInputProfile() {
        val store = InputLibraries.read(this)
        val mode = loadingMode()
        inputProfile = store.compileActive(mode == "lxqt", secondScreenMode.panel(this))
        stockInputProfile = store.compileStock(mode == "lxqt", secondScreenMode.panel(this))

        primaryInputLayout = store.activeLayout(mode == "lxqt", InputRole.PRIMARY)
        setAdaptiveSticks(primaryInputLayout?.adaptiveSticks)
        // Quick buttons come only from an editable layout, each mapped to whether it is visible
        // (not in style.hidden). With no layout, or a layout that is not editable, the map is
        // empty.
        setQuickButtons(primaryInputLayout?.takeIf { it.editable }?.quickButtons?.associateWith {
            it !in primaryInputLayout!!.style.hidden
        } ?: emptyMap())
        setSecondaryInputLayout(store.panelLayout(mode == "lxqt", secondScreenMode.panel(this)))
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

    fun refreshAirTriggers() {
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
        setAirTriggerMenu(triggerMenu)
    }

    private var airTriggersOpen = false

    fun airTriggerTouched(trigger: AirTrigger, down: Boolean) {
        // The LED changes on both press and release, while vibration fires only on press.
        RedMagicAirTriggers.light(if (down) trigger.pressLight else trigger.releaseLight)
        if (down && AirTriggerPrefs.vibration(this)) ControllerHaptics.click(this)
        airTriggerGlow?.show(trigger, down && AirTriggerPrefs.screenLight(this))
    }

    fun tapQam() {
        // The QAM tap only reaches the pad bridge in steam mode and is ignored in every other
        // mode.
        if (SessionState.mode == "steam") padBridge?.triggerQam()
    }

    fun selectDeckPanel(panel: DeckPanel) {
        // Choosing the panel that is already active does nothing. Otherwise pads are released
        // before the switch, so input held under the old bindings does not carry into the new
        // profile.
        if (SessionPrefs.deckPanel(this) == panel) return
        releasePads()
        SessionPrefs.setDeckPanel(this, panel)
        refreshInputProfile()
    }

    fun chooseUnfoldedControls(enabled: Boolean) {
        SessionPrefs.setUnfoldedControls(this, enabled)
        setUnfoldedControls(enabled)
        applyUnfoldedControls()
    }

    fun chooseUnfoldedControlsWithController(enabled: Boolean) {
        SessionPrefs.setUnfoldedControlsWithController(this, enabled)
        setUnfoldedControlsWithController(enabled)
        applyUnfoldedControls()
    }

    fun refreshControls() {
        setPadConnected(controllerConnected())
        applyUnfoldedControls()
        updateOnScreenControls()
    }

}
