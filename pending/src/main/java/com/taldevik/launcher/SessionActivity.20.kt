package com.taldevik.launcher

import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.GesturePrefs
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.InputSpace
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.input.TouchRouter
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.stores.epic.EpicClient
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.concurrent.ExecutorService

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    companion object

    private lateinit var surfaceView: SurfaceView
    private var cursorSerial = 0
    private val cursorHide: Runnable
    private val cursorResync: Runnable
    private val cursorBuf: IntArray
    private var cursorResyncIdle = 0
    // True when the client hides its cursor.
    private var clientHidesCursor = false
    @Volatile private var padMouseOn = false
    private var padMouseCheckedAt = 0L
    private var mouseOwnsCursor = false
    private var lastPadInputMs = 0L
    private lateinit var touchpad: TouchpadGestures
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var directTouchHold: DirectTouchHold
    private var routedTouchMode: String? = null
    private lateinit var gestureConfig: TouchGestureConfig
    private var gesturePointerReady = false
    private val gestureTouchStreamGate: GestureTouchStreamGate

    private var pointerLocked = false
    private var inputUsesPointer = false

    private var padBridge: PadBridge? = null
    private var gamePanelPending = false
    private lateinit var padMouse: PadMouse
    private var scrollRestX = 0f
    private var scrollRestY = 0f
    private val capturedTouchpadDelegate: kotlin.Lazy<TouchpadGestures>

    internal val capturedTouchpad: TouchpadGestures
        get() = capturedTouchpadDelegate.value

    private fun getShownOnDisplayId(): Int = if (Build.VERSION.SDK_INT >= 30) {
        (display ?: windowManager.defaultDisplay).displayId
    } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.displayId
    }
    private val uiHandler: Handler
    private lateinit var displayManager: DisplayManager
    private var secondScreenPresentation: SecondScreenPresentation? = null
    private var automaticPanel: Boolean
        get() = SessionState.secondScreenAutomatic
        set(value) { SessionState.secondScreenAutomatic = value }

    private fun openDockedMenu(): Boolean {
        val target = DualScreen.sessionDisplay(this, displayManager, getShownOnDisplayId())
        if (target == null) return false
        return try {
            // The presentation is created once and cached, then reused on later opens.
            val shown = secondScreenPresentation ?: secondScreenPresentation(target).also {
                secondScreenPresentation = it
            }
            if (!shown.isShowing) shown.show()
            shown.showMenu(true)
            updateKeyboardRoute()
            shown.menuShown
        } catch (e: Exception) {
            android.util.Log.w("SessionActivity", "could not open the menu on ${target.name}", e)
            // On failure the presentation is closed only when no second-screen mode still needs
            // it.
            if (getSecondScreenMode() == SecondScreenMode.NONE) {
                closeSecondScreen(false)
            }
            false
        }
    }

    private fun closeDockedMenu() {
        SessionState.bottomMenu = false
        setDrawerDocked(false)
        val shown = secondScreenPresentation ?: return
        shown.showMenu(false)
        // An active second-screen mode keeps the presentation; only the keyboard route changes.
        if (getSecondScreenMode() != SecondScreenMode.NONE) {
            updateKeyboardRoute()
        } else {
            closeSecondScreen(false)
        }
        if (gamePanelPending) {
            // Posted so the game panel is restored after the menu close finishes.
            uiHandler.post { restoreGamePanel(getGestureGame()) }
        }
    }

    private fun setRelativeMouse(mode: Int) {
        desiredRelativeMouseMode = mode
        relativeMouseRetries = 0
        requestRelativeMouse()
    }

    private fun requestRelativeMouse() {
        // execute throws once the executor is shut down; runCatching drops that request.
        runCatching { gamescopeConvarRequests.execute { applyRelativeMouse() } }
    }

    private fun applyRelativeMouse() {
        val desired = desiredRelativeMouseMode
        val directTouch = TouchRouter.decide(
            TouchRouter.Snapshot(
                false,
                routedTouchMode,
                false,
                SessionState.mode == "steam",
                SessionState.steamUi == "desktop",
            ),
        ) == TouchRouter.Route.TOUCHPAD
        val relative = TouchGestureConfig.gamescopeRelativeMouse(desired, pointerAttached(), directTouch)
        if (appliedRelativeMouseMode == relative) return
        if (AgentGuest.setGamescopeConvar(this, "relative_mouse", relative)) {
            appliedRelativeMouseMode = relative
        } else if (relativeMouseRetries++ < 5) {
            uiHandler.postDelayed({ requestRelativeMouse() }, 2_000L)
        }
        // The convar call can block, so a mode set meanwhile would be lost; queue another pass so
        // the latest desired value always ends up applied.
        if (desiredRelativeMouseMode != desired) requestRelativeMouse()
    }

    private val gamescopeConvarRequests: ExecutorService
    @Volatile private var desiredRelativeMouseMode = 0
    @Volatile private var appliedRelativeMouseMode: Int? = null
    @Volatile private var relativeMouseRetries = 0
    @Volatile private var inputUsesLocalActions = false

    @Volatile private var desiredOverlayPlanes = 0
    @Volatile private var appliedOverlayPlanes: Int? = null
    @Volatile private var overlayPlanesRetries = 0

    private fun requestOverlayPlanes() {
        runCatching { gamescopeConvarRequests.execute { applyOverlayPlanes() } }
    }

    private fun applyOverlayPlanes() {
        val desired = desiredOverlayPlanes
        if (appliedOverlayPlanes == desired) return
        if (AgentGuest.setGamescopeConvar(this, "wayland_overlay_planes", desired)) {
            appliedOverlayPlanes = desired
        } else if (overlayPlanesRetries++ < 5) {
            uiHandler.postDelayed({ requestOverlayPlanes() }, 2_000L)
        }
        // If the desired planes value changed during the call, queue another pass so the newest
        // value is applied.
        if (desiredOverlayPlanes != desired) requestOverlayPlanes()
    }

    internal fun refreshGestureConfig() {
        gestureConfig = GesturePrefs.read(this, getGestureGame())
        setDirectHoldBehavior(gestureConfig.directHoldBehavior)
        setRelativeMouseMode(gestureConfig.relativeMouseMode)
        setRelativeMouse(getRelativeMouseMode())
        gestureTouchStreamGate.reset()
        // This can run before the gesture handlers are created, hence the isInitialized checks.
        if (this::touchscreenGestures.isInitialized) touchscreenGestures.configure(gestureConfig)
        if (this::directTouchHold.isInitialized) directTouchHold.configure(gestureConfig)
        // A new config invalidates any gesture in progress.
        gesturePointerReady = false
        setRecognizedGesture(null)
    }

    private fun padMouseMode(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (inputUsesLocalActions) {
            if (padMouseOn) padMouse.reset()
            padMouseOn = false
            return false
        }
        // Epic focus checks are throttled to once per 500 ms; local actions above bypass the
        // throttle and turn pad mouse off at once.
        if (now - padMouseCheckedAt < 500) return padMouseOn
        padMouseCheckedAt = now
        // The pad drives the mouse while the Epic launcher is focused and no game is playing.
        val epicLauncherOwnsPad = !pointerLocked &&
            EpicClient.launcherFocused(this) &&
            !EpicClient.playing(this)
        val on = epicLauncherOwnsPad
        if (padMouseOn && !on) padMouse.reset()
        // Release held pad buttons before the pad switches to mouse mode.
        if (!padMouseOn && on) padBridge?.releaseAll()
        padMouseOn = on
        return padMouseOn
    }

    private fun scrollTouchMode(): Boolean {
        // Finger scrolling applies only in auto or direct touch mode while the pad drives the
        // mouse.
        return (routedTouchMode == "auto" || routedTouchMode == "direct") && padMouseMode()
    }

    private fun fingerScroll(dx: Float, dy: Float) {
        val surface = pointerSurfaceRect() ?: return
        val (outW, outH) = SessionState.outputSize
        // Scroll keeps fractions between events, e.g. dx 10 on a 1000 px wide surface with 1920 px
        // output gives 57.6, so 57 is sent and 0.6 carries over.
        scrollRestX += dx * outW / surface.width() * 3f
        scrollRestY += dy * outH / surface.height() * 3f
        val ix = scrollRestX.toInt()
        val iy = scrollRestY.toInt()
        if (ix == 0 && iy == 0) return
        scrollRestX -= ix
        scrollRestY -= iy
        // Vertical steps go before horizontal ones in this call.
        WaylandCompositor.nativeSendSceneInput(12, iy, ix)
    }

    private fun fingerScrollEnd() {
        // Clearing leftovers stops the next gesture from starting with a partial step.
        scrollRestX = 0f
        scrollRestY = 0f
        WaylandCompositor.nativeSendSceneInput(12, 0, 0)
    }

    private val cursorPosBuf = IntArray(2)
    private fun placeTouchpadAtGuest(surface: RectF) {
        if (pointerLocked || !CompositorHost.isStarted() ||
            outputView().width <= 0 || outputView().height <= 0) return
        if (!WaylandCompositor.nativeCursorInputPos(cursorPosBuf)) return
        // Guest cursor coordinates are scaled from a 1920x1080 space to the view, e.g. (960, 540)
        // on a 1000x600 view becomes (500, 300).
        val x = cursorPosBuf[0] / 1920f * outputView().width
        val y = cursorPosBuf[1] / 1080f * outputView().height
        touchpad.place(x.coerceIn(surface.left, surface.right), y.coerceIn(surface.top, surface.bottom))
    }

    private fun moveLockedPointer(x: Float, y: Float) {
        val surface = drawnRect() ?: return
        val scale = sceneScale(surface)
        sendSceneDelta((x - surface.centerX()) * scale, (y - surface.centerY()) * scale)
        // Re-centering makes the next touch delta measure from the centre again.
        touchpad.place(surface.centerX(), surface.centerY())
        setCursorVisible(false)
    }

    private fun movePointer(x: Float, y: Float, fromMouse: Boolean = false) {
        val surface = pointerSurfaceRect() ?: return
        val cx = x.coerceIn(surface.left, surface.right)
        val cy = y.coerceIn(surface.top, surface.bottom)
        WaylandCompositor.nativeSendPointer(
            1,
            InputSpace.x(cx, outputView().width),
            InputSpace.y(cy, outputView().height),
        )
        showCursor(cx, cy, fromMouse)
    }

    /** Moves the pointer by a delta in output pixels, or sends it to the scene while locked. */
    internal fun moveInputPointer(dx: Float, dy: Float) {
        if (pointerLocked) {
            sendSceneDelta(dx, dy)
            setCursorVisible(false)
            return
        }
        val surface = (if (getGlassesOutputActive()) pointerSurfaceRect() else drawnRect()) ?: return
        val c = getCursorPos_F1C5BW0()
        // A negative cursor coordinate means no position yet, so the move starts from the surface
        // centre.
        val startX = if (c.x >= 0f) c.x.coerceIn(surface.left, surface.right) else surface.centerX()
        val startY = if (c.y >= 0f) c.y.coerceIn(surface.top, surface.bottom) else surface.centerY()
        val (outW, outH) = SessionState.outputSize
        // The delta is in output pixels and is converted to view pixels, e.g. dx 10 on a 960 px
        // surface with 1920 px output moves 5 px.
        val x = (startX + dx * surface.width() / outW).coerceIn(surface.left, surface.right)
        val y = (startY + dy * surface.height() / outH).coerceIn(surface.top, surface.bottom)
        movePointer(x, y)
        // Sends snapshot apply notifications so the cursor state written here reaches Compose
        // observers now.
        Snapshot.sendApplyNotifications()
    }

    // Pad input hides the cursor unless a free, unlocked pointer is in use.
    private fun onPadInput() {
        if (inputUsesPointer && !pointerLocked) return
        lastPadInputMs = SystemClock.uptimeMillis()
        // The cursor is being hidden now, so a pending timed hide is dropped.
        uiHandler.removeCallbacks(cursorHide)
        mouseOwnsCursor = false
        setCursorVisible(false)
    }

    private fun moveCapturedMouse(dx: Float, dy: Float) {
        val surface = drawnRect() ?: return
        val scale = sceneScale(surface)
        // The raw delta goes to the guest, while the local cursor moves by delta divided by the
        // scene scale and stays clamped to the surface.
        WaylandCompositor.sendPointerDelta(dx, dy)
        val c = getCursorPos_F1C5BW0()
        showCursor(
            (c.x + dx / scale).coerceIn(surface.left, surface.right),
            (c.y + dy / scale).coerceIn(surface.top, surface.bottom),
            fromMouse = true,
        )
    }

    /** Places the on-screen cursor at a point and decides whether it is visible. */
    private fun showCursor(x: Float, y: Float, fromMouse: Boolean = false) {
        setCursorPos_k_4lQ0M(Offset(x, y))
        syncClientCursor()
        mouseOwnsCursor = fromMouse
        // restart the 60ms cursor resync watcher
        uiHandler.removeCallbacks(cursorResync)
        cursorResyncIdle = 0
        // Only mouse motion, or touch that does not drive the pointer, keeps the resync watcher
        // running.
        if (fromMouse || !touchDrivesPointer()) {
            uiHandler.postDelayed(cursorResync, 60L)
        }
        // The client hides its cursor; keep ours hidden too.
        if (clientHidesCursor) {
            return setCursorVisible(false)
        }
        // Direct touch shows no cursor unless enabled; mouse input may still show it.
        if (!inputUsesPointer && !fromMouse && directTouchCursorHidden()) {
            return setCursorVisible(false)
        }
        // Recent pad input keeps the cursor hidden.
        if (!inputUsesPointer &&
            SystemClock.uptimeMillis() - lastPadInputMs < 1_200L) return
        setCursorVisible(true)
        // A cursor shown by touch in Steam's non-desktop UI hides again after a delay.
        uiHandler.removeCallbacks(cursorHide)
        if (!fromMouse && SessionState.mode == "steam" && SessionState.steamUi != "desktop") {
            uiHandler.postDelayed(cursorHide, 2_500L)
        }
    }

    private fun touchDrivesPointer(): Boolean =
        routedTouchMode == "direct" || routedTouchMode == "auto" && !usingTouchpad()

    private fun directTouchCursorHidden(): Boolean = !getDirectCursorOn() && touchDrivesPointer()

    /** Copies the client's cursor image when its serial changes; returns whether it was updated. */
    private fun syncClientCursor(): Boolean {
        if (!CompositorHost.isStarted()) return false
        val serial = WaylandCompositor.nativeCursorSerial()
        if (serial == cursorSerial) return false
        val buf = cursorBuf
        val n = WaylandCompositor.nativeCursorSnapshot(buf)
        // Buffer layout: [0] serial, [1] hidden flag, [2] width, [3] height, [4..5] hot spot, then
        // width*height ARGB pixels from index 6. A zero serial or an already-seen one is ignored.
        if (n < 6 || buf[0] == 0 || buf[0] == cursorSerial) return false
        cursorSerial = buf[0]
        clientHidesCursor = buf[1] != 0
        // Hidden cursor: nothing to draw.
        if (clientHidesCursor) return true
        val w = buf[2]
        val h = buf[3]
        // Rejects empty sizes and snapshots too short to hold every pixel, so createBitmap never
        // reads past n.
        if (w <= 0 || h <= 0 || n < 6 + w * h) return false
        val bitmap = try {
            Bitmap.createBitmap(buf, 6, w, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            android.util.Log.w("SessionActivity", "cursor bitmap failed", e)
            return false
        }
        // The hot spot is in buffer pixels; the image scales from output to view size.
        setCursorImage(bitmap.asImageBitmap())
        setCursorHotX(buf[4])
        setCursorHotY(buf[5])
        val vw = surfaceView.width.takeIf { it > 0 }
        val vh = surfaceView.height.takeIf { it > 0 }
        val (ow, oh) = SessionState.outputSize
        if (vw != null && vh != null) {
            // Uniform fit scale, e.g. a 1280x720 view over 1920x1080 output gives min(0.667,
            // 0.667) = 0.667.
            setCursorImageScale(minOf(vw.toFloat() / ow, vh.toFloat() / oh))
        }
        return true
    }
}
