package com.taldevik.launcher

import android.graphics.RectF
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.FakeInputWriter
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PointerSpace
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SteamTouchConfig
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.ui.SessionTyping
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import kotlin.math.min

/*
 * Part of SessionActivity. This file holds the input routing, touch mode, mouse,
 * and drawing-rect handling. Members declared in other parts and used here:
 *   val pipUi: Boolean
 *   private val unfoldedPanel: OnScreenControls?
 *   val resumed: Boolean
 *   private fun setCursorVisible(visible: Boolean)
 *   private var drawerOpenState: Boolean
 *   private var drawerDocked: Boolean
 *   private var drawerPinned: Boolean
 *   private val evdevMouseOn: Boolean
 *   val glassesOutputActive: Boolean
 *   private val gameOnBottom: Boolean
 *   private var secondScreenMode: SecondScreenMode
 *   val secondScreenDisplays: List<SecondScreenDisplay>
 *   private val selectedSecondScreenDisplay: Int
 *   fun cancelPen(Boolean = false)
 *   private fun dockDrawer(): Boolean
 *   private fun requestRelativeMouse()
 *   private fun directTouchCursorHidden(): Boolean
 *   private fun setAutomaticPanel(value: Boolean)
 *   fun refreshInputProfile()
 *   private fun outputView(): SurfaceView
 */
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private var drawerLayerOpen = false

    private var evdevMouseActive = false

    private var mouseWriter: FakeInputWriter? = null

    internal var onScreenControls: OnScreenControls? = null
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    private var glassesScreen: GlassesScreen? = null

    private var routedTouchMode: String? = null
    private val gestureTouchStreamGate = GestureTouchStreamGate()
    private lateinit var touchpad: TouchpadGestures
    private lateinit var twoFingerGestures: TwoFingerGestures
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var directTouchHold: DirectTouchHold
    private lateinit var scrollTouch: ScrollTouchGestures
    private var steamTouchControls: SteamTouchControls? = null
    private var steamTouchOptions: SteamTouchConfig.Options? = null
    private var gesturePointerReady = false
    private var started = false

    private var lastMouseX = 0f
    private var lastMouseY = 0f

    private val gamePictureBounds = FloatArray(4)
    private var topPictureMapped = false

    private var touchEditorOpen by mutableStateOf(false)

    private var bottomInputControls: OnScreenControls? = null
    private var unfoldedDeckSurface: InputSurfaceView? = null
    private var swappedInputSurface: InputSurfaceView? = null

    internal val heldButtons = HeldInput()

    private fun updateKeyboardRoute() {
        AgentGuest.routeKeyboard(
            this,
            SecondScreenDisplays.routeKeyboard(
                SessionState.mode == "steam",
                SessionPrefs.androidTextFieldKeyboard(this),
                secondScreenPresentation?.showsKeyboard == true,
                dockDrawer(),
                SecondScreenDisplays.keyboardOnPrimary(
                    gameOnBottom,
                    selectedSecondScreenDisplay,
                    secondScreenDisplays.map { it.id },
                    resumed && !pipUi,
                    { DualScreen.enabled }
                )
            )
        )
    }

    private fun dropDockedDrawer() {
        // The bottom menu is raised only if a docked drawer was showing. Pinning is cleared even
        // when the drawer was not docked.
        if (drawerDocked && (drawerOpenState || drawerPinned)) {
            SessionState.bottomMenu = true
        }
        drawerPinned = false
        if (!drawerDocked) return
        drawerDocked = false
        drawerLayerOpen = false
        drawerOpenState = false
    }

    private fun closeSecondScreen(reset: Boolean) {
        dropDockedDrawer()
        // Focus must be read before the controls close and the presentation is dropped, or it
        // would always be false.
        val focusedInputWindow = secondScreenPresentation?.window?.decorView?.hasWindowFocus() == true
        secondScreenPresentation?.closeControls()
        secondScreenPresentation = null
        if (focusedInputWindow && started) {
            SessionTyping.returnFocus(this, taskId)
        } else {
            SessionTyping.close()
        }
        updateKeyboardRoute()
        if (reset) {
            panelMode(SecondScreenMode.NONE)
            setAutomaticPanel(false)
            SessionState.bottomMenu = false
        }
    }

    private fun panelMode(mode: SecondScreenMode) {
        // Slots are compared before the mode is overwritten. The input profile is refreshed only
        // when the panel slot actually changes.
        val slotChanged = secondScreenMode.panel(this) != mode.panel(this)
        secondScreenMode = mode
        SessionState.secondScreenMode = mode
        if (slotChanged) {
            refreshInputProfile()
        }
    }

    private fun effectiveTouchMode(): String {
        val options = steamTouchOptions
        // Steam touch options count only while their controls are visible. Otherwise the saved
        // preference decides.
        val steamTouch = steamTouchControls?.takeIf { options != null && it.visibility == View.VISIBLE }
        if (options != null && steamTouch != null) {
            // Input mode 2 turns touch off even when the preference is "gestures".
            if (options.inputMode == 2) return "off"
            return when {
                SessionPrefs.touchMode(this) == "gestures" ->
                    "gestures"
                options.mouseMode == 4 ->
                    "touchpad"
                else -> "direct"
            }
        }
        return SessionPrefs.touchMode(this)
    }

    private fun applyTouchRouting() {
        val mode = effectiveTouchMode()
        if (::touchpad.isInitialized) {
            // Sensitivity is applied on every call, before the unchanged-mode return. For example,
            // a trackpad sensitivity of 2 gives 2.3, and hidden controls give 1.15.
            touchpad.setSensitivity(
                (steamTouchOptions?.trackpadSensitivity?.takeIf {
                    steamTouchControls?.visibility == View.VISIBLE
                } ?: 1f) * 1.15f
            )
        }
        // Everything below runs only on a real mode change: in-flight gestures are cancelled so no
        // half-finished stream crosses modes.
        if (mode == routedTouchMode) return
        if (::touchscreenGestures.isInitialized) touchscreenGestures.cancel()
        cancelPen()
        gesturePointerReady = false
        if (::touchpad.isInitialized) touchpad.cancel()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        if (::scrollTouch.isInitialized) scrollTouch.cancel()
        // Only sent when the old or new mode passes touches straight to the guest. Gesture-only
        // modes never gave the guest touches to release.
        if (CompositorHost.isStarted &&
            (routedTouchMode.deliversTouches() || mode.deliversTouches())
        ) {
            // Release any touches the guest still holds from the previous mode
            WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        }
        if (mode == "off") {
            setCursorVisible(false)
        }
        gestureTouchStreamGate.reset()
        routedTouchMode = mode
        requestRelativeMouse()
        if (directTouchCursorHidden()) {
            setCursorVisible(false)
        }
    }

    private fun String?.deliversTouches(): Boolean =
        this == "direct" || this == "auto"

    /**
     * && binds tighter than ||, so this reads: touchpad mode, or (not direct and (not Steam, or
     * Steam in desktop UI)).
     */
    private fun usingTouchpad(): Boolean =
        routedTouchMode == "touchpad" ||
            routedTouchMode != "direct" &&
            (SessionState.mode != "steam" ||
                SessionState.steamUi == "desktop")

    /**
     * A null or unlisted mode resolves through usingTouchpad(). The !! only runs on a matched
     * non-null mode.
     */
    private fun drawerTouchMode(): String = when (routedTouchMode) {
        "direct",
        "touchpad",
        "off",
        "gestures" -> routedTouchMode!!
        else -> if (usingTouchpad()) "touchpad" else "direct"
    }

    /**
     * Converts view pixels to output pixels. For example, a 1920-wide output drawn 960 wide gives
     * 2, so a 10 px finger move sends 20.
     */
    private fun sceneScale(drawn: RectF): Float = SessionState.outputSize.first / drawn.width()

    /**
     * All mouse channel state shares the heldButtons lock, so opening, closing and sending never
     * interleave.
     */
    private fun openEvdevMouse() = synchronized(heldButtons) {
        if (evdevMouseActive) return@synchronized
        if (!evdevMouseOn) return@synchronized
        // The writer is created once and reused across open and close. Only releaseEvdevMouse()
        // discards it.
        val channel = mouseWriter ?: FakeInputWriter(
            File(LinuxRuntime.sessionRoot(this), "dev/input").absolutePath,
            4
        ).also { mouseWriter = it }
        // If opening fails, the channel stays inactive and input keeps going through the
        // compositor.
        if (!channel.open()) return@synchronized
        heldButtons.clear()
        evdevMouseActive = true
        // NaN marks "no previous sample", so the first move after opening records a position
        // instead of sending a jump from a stale point.
        lastMouseX = Float.NaN
        lastMouseY = Float.NaN
        Log.i("SessionActivity", "raw mouse channel active (pointer locked)")
    }

    private fun closeEvdevMouse() = synchronized(heldButtons) {
        if (!evdevMouseActive) return@synchronized
        heldButtons.clear()
        mouseWriter?.softRelease()
        evdevMouseActive = false
        Log.i("SessionActivity", "raw mouse channel idle")
    }

    private fun releaseEvdevMouse() = synchronized(heldButtons) {
        if (evdevMouseActive) heldButtons.clear()
        evdevMouseActive = false
        mouseWriter?.destroy()
        mouseWriter = null
        Log.i("SessionActivity", "raw mouse channel removed")
    }

    private fun sendSceneDelta(dx: Float, dy: Float) = synchronized(heldButtons) {
        val channel = if (evdevMouseActive) mouseWriter else null
        if (channel != null) {
            channel.writeMouseDelta(dx, dy)
        } else {
            WaylandCompositor.sendPointerDelta(dx, dy)
        }
    }

    /**
     * Maps button codes to whether the press went through the raw channel. Guarded by the
     * heldButtons lock like the rest of the mouse state.
     */
    private val guestButtonsDown = HashMap<Int, Boolean>()

    /**
     * Each press records which channel carried it, so the matching release goes the same way even
     * if the raw mouse channel opened or closed in between. A release with no recorded press falls
     * back to whichever channel is current.
     */
    internal fun sendSceneButton(code: Int, down: Boolean) = synchronized(heldButtons) {
        val viaEvdev = if (down) {
            evdevMouseActive.also { guestButtonsDown[code] = it }
        } else {
            guestButtonsDown.remove(code) ?: evdevMouseActive
        }
        val channel = if (viaEvdev) mouseWriter else null
        if (channel != null) {
            channel.writeMouseButton(code.toShort(), down)
        } else {
            WaylandCompositor.nativeSendSceneInput(
                3, code, if (down) 1 else 0
            )
        }
    }

    internal fun sendSceneWheel(steps: Int, horizontal: Boolean = false) = synchronized(heldButtons) {
        val channel = if (evdevMouseActive) mouseWriter else null
        if (channel != null) {
            // Vertical steps are negated for the raw channel but passed as is to the compositor.
            // Horizontal compositor input is scaled by 120 per step, so 2 steps send 240.
            channel.writeMouseWheel(if (horizontal) 0 else -steps, if (horizontal) steps else 0, 120)
        } else if (horizontal) {
            WaylandCompositor.nativeSendSceneInput(
                11, 0, steps * 120
            )
        } else {
            WaylandCompositor.nativeSendSceneInput(4, steps, 0)
        }
    }

    private fun sendMouseDelta(x: Float, y: Float) {
        setCursorVisible(false)
        val lastX = lastMouseX
        val lastY = lastMouseY
        // The position is stored before the rect check, so a move made while there is no drawn
        // area still becomes the base for the next delta.
        lastMouseX = x
        lastMouseY = y
        val drawn = drawnRect() ?: return
        if (lastX.isNaN() || lastY.isNaN()) return
        val scale = sceneScale(drawn)
        sendSceneDelta((x - lastX) * scale, (y - lastY) * scale)
    }

    private fun drawnRect(): RectF? {
        val viewWidth = outputView().width
        if (viewWidth <= 0) return null
        val viewHeight = outputView().height
        if (viewHeight <= 0) return null
        // The game picture rect comes back in scene pixels. topPictureMapped records whether it
        // was available for this frame.
        val imported = CompositorHost.isStarted &&
            WaylandCompositor.nativeGamePictureRect(gamePictureBounds)
        topPictureMapped = imported
        if (imported) {
            val picture = RectF(
                gamePictureBounds[0],
                gamePictureBounds[1],
                gamePictureBounds[2],
                gamePictureBounds[3]
            )
            val sceneWidth: Int
            val sceneHeight: Int
            // With glasses output, the scene size is the glasses display's physical mode rather
            // than the compositor output.
            if (glassesOutputActive) {
                val profile = glassesScreen ?: return null
                val size = profile.display?.mode ?: return null
                sceneWidth = size.physicalWidth.takeIf { it > 0 } ?: return null
                sceneHeight = size.physicalHeight.takeIf { it > 0 } ?: return null
            } else {
                val output = IntArray(2)
                if (!WaylandCompositor.nativeOutputSize(output)) return null
                sceneWidth = output[0].takeIf { it > 0 } ?: return null
                sceneHeight = output[1].takeIf { it > 0 } ?: return null
            }
            // For example, a 1920x1080 scene in a 960x540 view halves every edge, so a picture
            // left of 100 maps to 50.
            val scaleX = viewWidth / sceneWidth.toFloat()
            val scaleY = viewHeight / sceneHeight.toFloat()
            return RectF(
                picture.left * scaleX,
                picture.top * scaleY,
                picture.right * scaleX,
                picture.bottom * scaleY
            )
        }
        val outputSize = SessionState.outputSize
        // Without a picture rect, the output is fit inside the view and centered. For example,
        // 1920x1080 in a 2400x1080 view gives scale 1 and a left edge of 240.
        val scale = min(
            viewWidth / outputSize.first.toFloat(),
            viewHeight / outputSize.second.toFloat()
        )
        val width = outputSize.first * scale
        val height = outputSize.second * scale
        val left = (viewWidth - width) / 2f
        val top = (viewHeight - height) / 2f
        return RectF(left, top, left + width, top + height)
    }

    private fun pointerSurfaceRect(): RectF {
        val surface = outputView()
        return PointerSpace.area(
            surface.width,
            surface.height,
            glassesOutputActive,
            drawnRect()
        )
    }

    /**
     * Only surfaces that currently exist are listed, in this fixed order.
     */
    private fun inputSurfaces(): List<InputSurfaceView> = listOfNotNull(
        onScreenControls?.inputSurface,
        bottomInputControls?.inputSurface,
        unfoldedPanel?.inputSurface,
        unfoldedDeckSurface,
        secondScreenPresentation?.controlsView,
        swappedInputSurface
    )

}
