package com.taldevik.launcher

import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.InputProfile
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSpace
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PenRouter
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.ThreeFingerTap
import com.taldevik.launcher.input.TouchRouter
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.input.pointerSubset
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    private lateinit var directTouchHold: DirectTouchHold
    private var dismissTouch = false
    private var drawerLayerOpen = false
    private var gesturePointerReady = false
    private var ignoreGameTouch = false
    var padBridge: PadBridge? = null
    private var penDown = false
    private var penRoute: PenRouter.Route? = null
    private var pointerLocked = false
    private var scrollRestX = 0f
    private var scrollRestY = 0f
    private lateinit var scrollTouch: ScrollTouchGestures
    private var scrollTouchGesture = false
    private var sessionTouchDown = false
    lateinit var surfaceView: SurfaceView
    private lateinit var threeFingerTap: ThreeFingerTap
    private var topPictureMapped = false
    private var touchRoute: TouchRouter.Route? = null
    private lateinit var touchpad: TouchpadGestures
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var twoFingerGestures: TwoFingerGestures
    private lateinit var inputProfile: InputProfile
    private lateinit var stockInputProfile: InputProfile
    private var routedTouchMode: String? = null
    private val penStream = PenStream()
    private var screenTapsClick = false

    private fun onScreenLeftMouseButtonShown(): Boolean =
        inputSurfaces().any {
            it.isShown && inputProfile.showsLeftMouseButton(it.inputRole, it.shownElements, stockInputProfile)
        }

    // Holds or releases an on-screen element on every PRIMARY-role surface; a hold counts
    // only if a shown surface takes it, a release goes to all of them.
    fun holdOnScreen(elementId: String, trigger: AirTrigger, held: Boolean, cancelled: Boolean): Boolean {
        // Returns true on release whether or not any surface had the element held.
        val surfaces = inputSurfaces().filter { it.inputRole == InputRole.PRIMARY }
        return if (held) {
            surfaces.any { it.isShown && it.hold(elementId, trigger.ordinal, true) }
        } else {
            // The release goes to hidden surfaces too, so a hold that began while a surface was
            // shown still gets released.
            surfaces.forEach { it.hold(elementId, trigger.ordinal, false, cancelled) }
            true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Shift events into the output surface's coordinates while routing them, then restore them.
        val dx = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
        // With the surface at the origin, there is no offset to apply or undo.
        if (dx == 0f && dy == 0f) return handleTouch(event)
        event.offsetLocation(dx, dy)
        return try {
            handleTouch(event)
        } finally {
            event.offsetLocation(-dx, -dy)
        }
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        // A pen that is not routed as touch gets its own handling; mouse and touchpad events go to onMouse.
        val penIndex = PenStream.penIndex(event)
        // A pen routed as TOUCH is treated as no pen, so its events go through the finger handling
        // below like any other touch.
        val pen = if (penIndex >= 0) routePen(event, penIndex).takeIf { it != PenRouter.Route.TOUCH } else null
        if (pen == null && (event.isFromSource(InputDevice.SOURCE_MOUSE) || event.isFromSource(InputDevice.SOURCE_TOUCHPAD))) {
            return onMouse(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                sessionTouchDown = true
                // A fresh gesture clears any dismissal left over from the last one.
                dismissTouch = false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> sessionTouchDown = false
        }
        // A fresh touch while the drawer is docked dismisses it and consumes the press.
        if (drawerOpen && drawerDocked && event.actionMasked == MotionEvent.ACTION_DOWN) {
            drawerLayerOpen = false
            drawerOpenState = false
            drawerPinned = true
            updateKeyboardRoute()
            dismissTouch = true
        }
        // The rest of a dismissing gesture is consumed as well.
        if (dismissTouch) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) dismissTouch = false
            return true
        }
        if (pen != null) return onPenTouch(event, penIndex, pen)
        val uiBlocksTouch = uiBlocksTouch()
        // When the UI blocks touch or the mode is "gestures", the scroll classification and
        // leftover scroll from the last gesture are kept as they were.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !uiBlocksTouch && routedTouchMode != "gestures") {
            // Classify the scroll layer once per gesture.
            scrollTouchGesture = scrollTouchMode()
            scrollRestX = 0f
            scrollRestY = 0f
        }
        val snapshot = fingerTouchSnapshot(uiBlocksTouch)
        val route = TouchRouter.decide(snapshot)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Taps click only while no on-screen left mouse button is shown.
            screenTapsClick = !onScreenLeftMouseButtonShown()
            // The gesture handlers may not be created yet. In that case only screenTapsClick is
            // updated.
            if (::touchpad.isInitialized) touchpad.clicks = screenTapsClick
            if (::scrollTouch.isInitialized) scrollTouch.clicks = screenTapsClick
        }
        // The route is logged only when it changes, not on every event.
        if (route != touchRoute) {
            val prev = touchRoute
            Log.i("SessionActivity", "touch route $prev -> $route (mode=$routedTouchMode steamUi=${SessionState.steamUi} scrollLayer=$scrollTouchGesture)")
            touchRoute = route
        }
        when (route) {
            TouchRouter.Route.BLOCKED, TouchRouter.Route.OFF -> return true
            TouchRouter.Route.GESTURES -> {
                // Every new press through the gesture route clears gesturePointerReady.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) gesturePointerReady = false
                return touchscreenGestures.onTouch(event)
            }
            TouchRouter.Route.SCROLL -> return scrollTouch.onTouch(event)
            else -> Unit // TOUCHPAD / DIRECT: fall through to the shared processing below.
        }
        // A three-finger tap in the Steam keyboard zone opens Steam's keyboard.
        if (TouchRouter.steamKeyboardZone(snapshot)) {
            // `was` means the tap was already running before this event. On DOWN it is false, so a
            // stale active flag from an earlier gesture does not count as continuing.
            val was = threeFingerTap.active && event.actionMasked != MotionEvent.ACTION_DOWN
            val consumed = threeFingerTap.onTouch(event)
            if (consumed) padBridge?.triggerSteamKeyboard()
            if (threeFingerTap.active && !was) {
                // The tap just started: cancel what the fingers already started.
                if (route == TouchRouter.Route.TOUCHPAD) touchpad.cancel()
                else {
                    directTouchHold.cancel()
                    WaylandCompositor.nativeSendTouch(MotionEvent.ACTION_CANCEL, -1, 0, 0)
                }
            }
            // The event that ends the tap is also consumed, because `was` is still true.
            if (threeFingerTap.active || was) return true
        }
        if (route == TouchRouter.Route.TOUCHPAD) return touchpadTouch(event)
        return dispatchDirectTouch(event)
    }

    private fun uiBlocksTouch(): Boolean =
        drawerOpen || achievementsOpen || gestureSettingsOpen || inputSettingsOpen || pipUi || SessionState.suspended

    private fun fingerTouchSnapshot(uiBlocking: Boolean): TouchRouter.Snapshot =
        TouchRouter.Snapshot(
            uiBlocking, routedTouchMode, scrollTouchGesture,
            SessionState.mode == "steam",
            SessionState.steamUi == "desktop"
        )

    private fun touchpadTouch(event: MotionEvent): Boolean {
        // With the pointer locked, the touchpad spans the drawn rect instead of the pointer
        // surface. With no rect, the event is not handled.
        val bounds = if (pointerLocked) drawnRect() else pointerSurfaceRect()
        if (bounds == null) return false
        if (touchpad.bounds != bounds) {
            // The first publication of bounds centers the cursor; later resizes leave it in place.
            val first = touchpad.bounds.width() <= 1f
            touchpad.bounds = bounds
            if (first) touchpad.place(bounds.centerX(), bounds.centerY())
        }
        // Each press refreshes the desktop mode and places the pad at the guest pointer.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchpad.desktop = SessionState.mode == "lxqt"
            placeTouchpadAtGuest(bounds)
        }
        return touchpad.onTouch(event)
    }

    private fun routePen(event: MotionEvent, pen: Int): PenRouter.Route {
        if (!penSeen) notePenSeen()
        when (event.actionMasked) {
            // A hovering pen is not down.
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT -> penDown = false
        }
        val penAction = PenStream.isPenAction(event, pen)
        val starts = penAction && (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)
        // Once the pen is down, its route is kept until it lifts, so a stroke never switches
        // handlers midway. A new press, or any event while not down, decides the route again.
        val held = if (penDown && !starts) penRoute else null
        val routed = held ?: decidePen()
        // Only the pen's own pointer actions change penDown. A finger going down or up beside the
        // pen leaves it alone.
        if (penAction) penDown = starts
        return routed
    }

    private fun decidePen(): PenRouter.Route {
        val mode = penSettings.mode
        val route = PenRouter.decide(uiBlocksTouch(), mode, glassesOutputActive, programLocksPointer())
        if (route != penRoute) {
            // Leaving the PEN route cancels the pen stream, so a stroke cut off by the route
            // change is not left open.
            if (penRoute == PenRouter.Route.PEN) penStream.cancel()
            Log.i("SessionActivity", "pen route $penRoute -> $route (mode=$mode)")
            penRoute = route
        }
        return route
    }

    private fun onPenTouch(event: MotionEvent, pen: Int, route: PenRouter.Route): Boolean {
        // A relative pen with fingers also down, while fingers would go to the touchpad, hands the
        // whole multi-pointer event to the touchpad as one gesture.
        if (route == PenRouter.Route.RELATIVE && event.pointerCount > 1 &&
            TouchRouter.decide(fingerTouchSnapshot(uiBlocksTouch())) == TouchRouter.Route.TOUCHPAD) {
            touchpadTouch(event)
            return true
        }
        // With pen and fingers down together, the fingers go through the normal touch handling.
        if (event.pointerCount > 1) {
            var mask = 0
            // Builds a bitmask with one bit per pointer id, for every pointer that is not a pen.
            for (i in 0 until event.pointerCount) if (!PenStream.isPen(event, i)) mask = mask or (1 shl event.getPointerId(i))
            // The finger-only subset is a separate event, so it is recycled here after handling. A
            // null subset skips finger handling.
            pointerSubset(event, mask)?.let { try { handleTouch(it) } finally { it.recycle() } }
        }
        when (route) {
            PenRouter.Route.PEN -> penSample(event, pen)
            PenRouter.Route.RELATIVE -> {
                // Only the pen's pointer drives the touchpad; a cancelled UP becomes a CANCEL.
                val copy = if (event.pointerCount == 1) MotionEvent.obtain(event) else pointerSubset(event, 1 shl event.getPointerId(pen))
                if (copy != null) try {
                    // Android flags an UP that it cancelled, for example through palm rejection.
                    // Turning it into a CANCEL stops the touchpad from acting on it as a normal
                    // lift.
                    if (copy.actionMasked == MotionEvent.ACTION_UP && (copy.flags and MotionEvent.FLAG_CANCELED) != 0) copy.action = MotionEvent.ACTION_CANCEL
                    touchpadTouch(copy)
                } finally { copy.recycle() }
            }
            else -> Unit
        }
        return true
    }

    private fun penSample(event: MotionEvent, pen: Int): Boolean {
        val rect = pointerSurfaceRect() ?: return false
        val out = outputView()
        if (!penStream.onMotion(event, pen, rect, out.width, out.height)) return false
        if (penStream.inProximity) {
            // A pen in proximity gives up the desktop mouse grab, so it can show its own absolute
            // cursor.
            if (pointerLocked) releaseDesktopMouseGrab()
            // Show the cursor at the pen, clamped to the surface.
            showCursor(event.getX(pen).coerceIn(rect.left, rect.right), event.getY(pen).coerceIn(rect.top, rect.bottom), fromMouse = true)
        }
        return true
    }

    private fun sendDirectTouch(action: Int, id: Int, x: Float, y: Float) {
        val dest = drawnRect() ?: return
        // Points are clamped to the drawn rect before being converted to output-space coordinates,
        // so edge touches land on the border.
        val cx = x.coerceIn(dest.left, dest.right); val cy = y.coerceIn(dest.top, dest.bottom)
        WaylandCompositor.nativeSendTouch(action, id, InputSpace.x(cx, outputView().width), InputSpace.y(cy, outputView().height))
        // Direct touches also reveal the cursor.
        showCursor(cx, cy)
    }

    // While a top picture is mapped, a gesture whose first finger lands outside the drawn picture
    // is swallowed until it ends.
    private fun dispatchDirectTouch(event: MotionEvent): Boolean {
        val rect = drawnRect() ?: return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Whether to ignore is decided only on the first finger. Later pointers inside the
            // picture are still swallowed until UP or CANCEL.
            ignoreGameTouch = topPictureMapped && !glassesOutputActive && !rect.contains(event.x, event.y)
        }
        if (ignoreGameTouch) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Cancels any hold in progress, and any touch the compositor already has, so
                // nothing from before stays pressed.
                directTouchHold.cancel()
                WaylandCompositor.nativeSendTouch(MotionEvent.ACTION_CANCEL, -1, 0, 0)
            }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) ignoreGameTouch = false
            return true
        }
        // On the desktop session, when taps don't click, move the pointer to the finger on press.
        if (SessionState.mode == "lxqt" && !screenTapsClick && !pointerLocked &&
            event.actionMasked == MotionEvent.ACTION_DOWN
        ) movePointer(event.x, event.y)
        val consumed = when (SessionState.mode) {
            "lxqt" -> twoFingerGestures.onTouch(event)
            else -> false
        }
        // Events that two-finger gestures don't take are forwarded as touches inside the drawn
        // rect.
        return if (consumed) true else forwardTouch(event, rect)
    }

}
