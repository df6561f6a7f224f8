package com.taldevik.launcher

import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PenRouter
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SecondScreenPresentation
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceIn

// Excerpt of SessionActivity. This part handles routing of generic motion, touch and
// trackball events (pen, pad, mouse, drawer stick direction), control hit-testing and docking.
// Members used here but declared in other parts:
//   val pipUi: Boolean
//   val unfoldedPanel: OnScreenControls?
//   val inputSettingsOpen: Boolean
//   val gestureSettingsOpen: Boolean
//   val drawerDocked: Boolean
//   val drawerOpen: Boolean
//   val menuOwnsController: Boolean
//   var drawerControllerActive: Boolean
//   val pcKeyboardOpen: Boolean
//   val achievementsOpen: Boolean
//   val secondScreenDisplays: List<SecondScreenDisplay>
//   fun padMouseMode(): Boolean
//   val shownOnDisplayId: Int
//   val touchEditorOpen: Boolean
//   fun routePen(event: MotionEvent, pen: Int): PenRouter.Route
//   fun penSample(event: MotionEvent, pen: Int): Boolean
//   fun onMouse(event: MotionEvent): Boolean
//   fun appUiOwnsPointer(): Boolean
//   fun onCapturedPointer(event: MotionEvent): Boolean
//   fun notePress(event: MotionEvent)
//   fun outputView(): SurfaceView
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost,
    XrMenuHost {
    private var bottomGame: BottomGameScreen? = null
    private lateinit var displayManager: DisplayManager
    private var drawerDirectionDownTime = 0L
    private var drawerDirectionKey = KeyEvent.KEYCODE_UNKNOWN
    private var drawerDirectionRepeatCount = 0
    private var glassesScreen: GlassesScreen? = null
    internal var joyConVr: JoyConVr? = null
    // On-screen input controls (virtual pad + extra keys).
    internal var onScreenControls: OnScreenControls? = null
    internal var padBridge: PadBridge? = null
    internal lateinit var padMouse: PadMouse
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    internal lateinit var sessionOverlay: ComposeView
    private var started = false
    private var steamTouchControls: SteamTouchControls? = null
    internal lateinit var surfaceView: SurfaceView
    private var unfoldedDeckSurface: InputSurfaceView? = null
    private var unfoldedKeys: View? = null
    private val penStream: PenStream
    private val gestureTouchStreamGate: GestureTouchStreamGate
    internal val uiHandler: Handler
    private var drawerDirectionDeviceId = KeyCharacterMap.VIRTUAL_KEYBOARD
    private val drawerFirstRepeatDelayMs: Long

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
        if (onScreenControls?.let { c -> c.takes { x, y -> c.takesTouch(x, y) } } == true) return true
        if (steamTouchControls?.let { c -> c.takes { x, y -> c.takesTouch(x, y) } } == true) return true
        if (unfoldedPanel?.let { c -> c.takes { x, y -> c.takesTouch(x, y) } } == true) return true
        if (unfoldedDeckSurface?.let { c -> c.takes { x, y -> c.takesTouch(x, y) } } == true) return true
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

    private fun dispatchDrawerKey(action: Int, repeatCount: Int, eventTime: Long) {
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
}
