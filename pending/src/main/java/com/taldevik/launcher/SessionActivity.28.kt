package com.taldevik.launcher

import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.input.DesktopKeyboardButton
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.getQuickButton
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.input.SteamTouchConfig
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.SteamTouchDevice
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.InputSurfaceView
import java.io.File
import kotlin.math.hypot

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    companion object {
        // How recent a user press must be for a focused desktop text field to open the keyboard.
        private const val USER_PRESS_SHOW_WINDOW_MS = 1000L
    }

    private lateinit var surfaceView: SurfaceView
    private var padBridge: PadBridge? = null
    private val heldKeys = HeldInput()
    private val heldButtons = HeldInput()

    private val mouseBackInput = MouseBackInput()
    private var onScreenControls: OnScreenControls? = null

    private var bottomInputControls: OnScreenControls? = null

    private var steamTouchControls: SteamTouchControls? = null
    private var steamTouchOptions: SteamTouchConfig.Options? = null
    private var primaryInputLayout: SavedInputLayout? = null
    private var bottomGame: BottomGameScreen? = null

    private var keyboard: KeyboardHost? = null
    private var unfoldedColumn: LinearLayout? = null
    private var unfoldedDeckSurface: InputSurfaceView? = null

    private var desktopKeyboardButton: DesktopKeyboardButton? = null

    private val guestKeysDown = mutableSetOf<Int>()
    private val steamTouchRetry = Runnable { updateOnScreenControls() }
    private val gestureTouchStreamGate = GestureTouchStreamGate()
    val uiHandler = Handler(Looper.getMainLooper())

    private var pressDownX = 0f
    private var pressDownY = 0f
    private var pressTravel = 0f
    private var pressMoved = false

    // Uptime of the last deliberate user press; 0 after a drag.
    private var lastUserPressMs = 0L

    /**
     * Returns null when there is no touch device, no on-screen controls, or they are not in a
     * ViewGroup. The same device reuses the existing view.
     */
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

    fun updateOnScreenControls() {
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
                        element.getQuickButton() == InputCommand.KEYBOARD && !layout.style.hides(element)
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
        controls.isButtonsOnly = buttonsOnly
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
                OnScreenControls(parent.context, padBridge).also { created ->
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
            bottom.isButtonsOnly = buttonsOnly
            // When the pad is not visible, only pinned buttons remain on the bottom screen.
            bottom.isPinnedOnly = !visible
            bottom.visibility = View.VISIBLE
            return
        }
        hideBottomControls(this)
        val wasVisible = controls.visibility == View.VISIBLE && !controls.isPinnedOnly
        if (!visible) {
            showPinned(controls, this)
        } else {
            controls.isPinnedOnly = false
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
        controls.isPinnedOnly = true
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
    fun onDesktopTextField(focused: Boolean) {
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

    fun updateDesktopKeyboardButton() {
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

    fun releaseHeldInputOnCaptureLoss() {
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

}
