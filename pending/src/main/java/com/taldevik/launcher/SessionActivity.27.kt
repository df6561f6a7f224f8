package com.taldevik.launcher

import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.MouseMenuHold
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PointerCapture
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.UsbMouse
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.Locale
import kotlin.math.abs

public class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private lateinit var surfaceView: SurfaceView
    private lateinit var sessionRoot: FrameLayout
    private val capturedPadMatrix: Matrix = Matrix()
    private var touchSlop: Float = 0f
    private var pointerLocked: Boolean = false
    private var mouseOwnsCursor: Boolean = false
    private var evdevMouseActive: Boolean = false
    private var lastExternalMouse: android.view.InputDevice? = null
    // ── Touchscreen guest-click mode ──────────────────────
    private var screenTapsClick: Boolean = false
    private lateinit var directTouchHold: DirectTouchHold
    // ── Desktop (LXQt) native input grab ──────────────
    private var desktopMousePlaced: Boolean = false
    private var desktopGrabTaps: Int = 0
    private var desktopGrabTapAt: Long = 0
    private var steamTouchControls: com.taldevik.launcher.input.SteamTouchControls? = null
    private lateinit var touchpad: com.taldevik.launcher.input.TouchpadGestures
    private lateinit var usbMouse: com.taldevik.launcher.input.UsbMouse
    private lateinit var heldButtons: com.taldevik.launcher.input.HeldInput
    private var lockedSwipeX: Float = 0f
    private var lockedSwipeY: Float = 0f
    private var lockedSwipeUsed: Boolean = false
    private lateinit var penStream: com.taldevik.launcher.input.PenStream
    private var platformPointerShown: Boolean? = null
    private var pointerCaptureRefused: Boolean = false
    private lateinit var usbMenuHold: com.taldevik.launcher.input.MouseMenuHold
    private lateinit var cursorResync: Runnable
    private val uiHandler = Handler(Looper.getMainLooper())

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

    private fun isTouchpad(d: InputDevice?): Boolean =
        d != null && d.supportsSource(InputDevice.SOURCE_TOUCHPAD)

    // Linux button codes: 272 left, 273 right, 274 middle. Back and forward are not sent.
    private fun guestMouseButton(actionButton: Int): Int? = when (actionButton) {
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
        })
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

    // Runs when pointer capture has not been granted in time.
    private val usbMouseFallback = Runnable {
        val root = window.decorView
        if (desktopMouseGrabAllowed()) {
            grabDesktopMouse()
        } else if (!root.hasPointerCapture()) {
            if (!usbMouse.active) usbMouse.acquire(root, this)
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

    private fun grabDesktopMouse() {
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
    private fun releaseDesktopMouseGrab() {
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
            setCursorVisible(false)
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        updatePointerCapture()
    }

    private fun touchEditorChanged() {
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
    private fun appUiOwnsPointer(): Boolean = drawerOpen || otherUiOwnsPointer()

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
            setCursorVisible(false)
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
}
