package com.taldevik.launcher

import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.TrackingRecovery
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.PenRouter
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.GameScreenSwap
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    internal lateinit var loading: LoadingState
    internal lateinit var surfaceView: SurfaceView
    internal var headTracker: HeadTracker? = null
    private lateinit var displayManager: DisplayManager
    private lateinit var directTouchHold: DirectTouchHold
    private lateinit var twoFingerGestures: TwoFingerGestures
    private var glassesScreen: GlassesScreen? = null
    private var bottomGame: BottomGameScreen? = null
    private var bottomRecoveries = 0
    private var started = false
    private var ended = false
    private var routedTouchMode: String? = null
    private var surfaceW = 0
    private var surfaceH = 0
    internal var pausedFrameWanted = false
    private val gestureTouchStreamGate = GestureTouchStreamGate()

    internal val uiHandler = Handler(Looper.getMainLooper())
    private var runtimeRemovalBlocked = false

    private lateinit var activeCardboard: Cardboard

    // Starts, restarts or stops the head tracker so it matches the current output and settings.
    private fun updateHeadTracker() {
        val glasses = GlassesRendering.usesGlasses(
            this.glasses,
            glassesScreen != null,
            steamVrStatus == SteamVr.Status.RUNNING
        )
        SpatialTracking.setOutputUsesGlasses(glasses && !ended)
        val stereo = glasses && activeCardboard.source == 0
        // Tracking stays on while the activity is not resumed only if a glasses screen is shown
        // for a started session, so the glasses keep following the head while the phone is in the
        // background.
        val wanted = !ended && (resumed || glassesScreen != null && started) &&
            activeCardboard.enabled && activeCardboard.headTracking
        val existing = headTracker
        // The tracker's glasses and stereo settings are fixed when it is built, so a change in
        // either stops it and builds a new one below; stopping only when unwanted would keep a
        // tracker with stale settings.
        if (existing != null && (!wanted ||
                existing.usesGlasses != glasses ||
                existing.centerView != stereo)) {
            existing.stop()
            headTracker = null
        }
        if (wanted) {
            val tracker = headTracker ?: HeadTracker(
                this,
                glasses,
                stereo,
                rotation = {
                    (if (Build.VERSION.SDK_INT >= 30) {
                        display
                    } else {
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay
                    })?.rotation ?: Surface.ROTATION_0
                }
            ).also { headTracker = it }
            tracker.start()
        }
        // Mirrors whether a tracker is actually running after this update.
        headTracking = headTracker != null
    }

    // Polls spatial tracking only while a running session shows the game on the glasses with
    // positional tracking in use, and pushes the result to the glasses' recovery view.
    private fun updateTrackingRecovery() {
        val robot = GlassesRendering.usesGlasses(
            glasses,
            glassesScreen != null,
            steamVrStatus == SteamVr.Status.RUNNING
        ) && SpatialTracking.selected && glassesSettings.positionalTracking &&
            (SessionState.steamVr || steamVrStatus == SteamVr.Status.RUNNING ||
                glassesOutputActive && glassesSettings.headTracking &&
                    glassesSettings.picture3d == 1)
        val poll = started && !ended && SessionState.running && !loading.visible &&
            !pipUi && robot
        if (poll) SpatialTracking.refreshStatus()
        trackingRecovery =
            TrackingRecovery.forSession(poll, glasses.canControl, SpatialTracking.status.value)
        glassesScreen?.trackingRecovery?.update(trackingRecovery, glasses.sbs)
    }

    // The holder the compositor should draw into: glasses first, then the bottom screen, then the phone.
    private fun outputHolder(): SurfaceHolder =
        glassesScreen?.holder ?: bottomGame?.holder ?: surfaceView.holder

    // The view currently showing the game: the bottom screen while it owns the output, else the phone.
    private fun outputView(): SurfaceView {
        return bottomGame?.takeIf { bottomOutputActive }?.surfaceView ?: surfaceView
    }

    // Moves the game onto the bottom screen, or back onto the top screen when the bottom screen
    // is not wanted or not available.
    private fun updateBottomGame() {
        // Can be called before the views exist; there is nothing to move yet.
        if (!::surfaceView.isInitialized) return
        val display = bottomGameDisplay().takeIf {
            GameScreenSwap.wanted(
                wanted = gameOnBottom,
                started = started && !runtimeRemovalBlocked,
                ended = ended,
                picture = pipUi || isInPictureInPictureMode,
                glassesActive = glassesScreen != null,
                displayAvailable = it != null
            )
        }
        // The same display already carries the game, so nothing is torn down or rebuilt.
        if (bottomGame != null && display != null &&
            bottomGame!!.display.displayId == display.displayId) return
        // Touches in flight belong to the old output; cancel them before switching.
        if (bottomGame != null || display != null) {
            cancelOutputTouches()
        }
        bottomGame?.let { old ->
            restoreTopOutput(old)
            runCatching { old.dismiss() }
        }
        if (display != null) {
            closeSecondScreen(false)
            val screen = BottomGameScreen(this, display, this, ::onBottomGameTouch, ::onBottomGameHover)
            bottomGame = screen
            // Forgets the previous output's size so the new surface's size is not compared with
            // it.
            surfaceW = 0; surfaceH = 0
            applyNotchInset()
            screen.setOnDismissListener {
                // The identity check keeps a late dismiss of a replaced screen from tearing down
                // the output of the screen that replaced it.
                if (bottomGame === screen) {
                    restoreTopOutput(screen)
                    refreshSecondScreenDisplays()
                }
            }
            // The surface is created asynchronously; phone output stays live until the holder attaches.
            try {
                screen.show()
            } catch (e: Exception) {
                // The target display can disappear during this call. Keep the top-screen session
                // alive instead of turning that into a fatal UI exception.
                restoreTopOutput(screen)
                runCatching { screen.dismiss() }
                Log.w(TAG, "could not show the game on ${display.name}", e)
            }
            // Only report the request while this screen still owns the bottom output.
            if (bottomGame === screen) {
                Log.i(TAG, "requested game output on the bottom screen (display ${display.displayId})")
            }
        }
        refreshSecondScreenDisplays()
    }

    // Called when a holder's surface is ready; records which screen now carries the game.
    private fun onOutputAttached(holder: SurfaceHolder) {
        // Ignores holders that are not the current output, such as the phone surface while the
        // glasses or bottom screen exist.
        if (holder !== outputHolder()) return
        glassesOutputActive = glassesScreen?.holder === holder
        bottomOutputActive = bottomGame?.holder === holder
        updateOnScreenPad()
        updatePointerCapture()
        if (bottomOutputActive) bottomRecoveries = 0
        if (CompositorHost.isStarted) WaylandCompositor.nativeSetCursorComposite(
            glassesOutputActive || bottomOutputActive)
        surfaceView.visibility = if (glassesOutputActive || bottomOutputActive) View.INVISIBLE else View.VISIBLE
        Log.i(TAG, "compositor output attached: " +
            if (glassesOutputActive) "glasses display ${glassesScreen?.display?.displayId}"
            else if (bottomOutputActive) "bottom screen display ${bottomGame?.display?.displayId}" else "phone")
        if (pausedFrameWanted) {
            // The capture runs 150 ms later and checks its conditions again, since the output may
            // have changed or a frame may already be held.
            uiHandler.postDelayed({
                if (pausedFrameWanted && pausedFrame == null && resumed) capturePausedFrame()
            }, 150)
        }
    }

    // Drops the glasses output and puts the game back on the phone surface.
    private fun restorePhoneOutput(screen: GlassesScreen) {
        if (glassesScreen !== screen) return
        glassesScreen = null
        glassesOutputActive = false
        surfaceW = 0; surfaceH = 0
        applyNotchInset()
        CompositorHost.detach(screen.holder.surface)
        surfaceView.visibility = View.VISIBLE
        applyOutputPacing()
        // The phone surface may still exist from before, and then no new surfaceCreated callback
        // arrives, so it is replayed here to reattach the compositor.
        surfaceView.holder.surface?.takeIf { it.isValid }?.let { surfaceCreated(surfaceView.holder) }
    }

    // The display the game may move to, or null when dual-screen session mode is off.
    private fun bottomGameDisplay(): Display? {
        if (!::displayManager.isInitialized) return null
        if (SessionPrefs.dualScreenSessionMode(this) == "off") return null
        return DualScreen.selectedSessionDisplay(this, displayManager, shownOnDisplayId, selectedSecondScreenDisplay)
    }

    // Moving to the bottom screen is refused with a toast when no bottom screen is available.
    private fun putGameOnBottom(on: Boolean) {
        // An existing bottom screen is enough, even if no display is reported now.
        if (on && bottomGame == null && bottomGameDisplay() == null) {
            Toast.makeText(this, R.string.swap_screens_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        SessionState.gameOnBottom = on
        gameOnBottom = on
        Log.i(TAG, "game screen: ${if (on) "bottom" else "top"}")
        updateBottomGame()
    }

    // Cancels every touch stream that is in progress, including the one sent to the compositor.
    private fun cancelOutputTouches() {
        cancelTouchGestures()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        // The compositor is only sent a cancel when the current touch mode delivers touches to it.
        if (CompositorHost.isStarted && deliversTouches(routedTouchMode)) {
            WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        }
    }

    // When the bottom screen's surface is gone without an attach, put the game back on the top
    // screen and retry the bottom screen a limited number of times.
    private fun recoverBottomOutput(screen: BottomGameScreen) {
        if (bottomGame !== screen || bottomOutputActive || !started) return
        // A still-valid surface may yet attach, so no recovery is needed.
        if (screen.holder.surface?.isValid == true) return
        Log.i(TAG, "bottom screen surface gone - game back on the top screen")
        restoreTopOutput(screen)
        runCatching { screen.dismiss() }
        refreshSecondScreenDisplays()
        // Retries up to three times, one second apart; the counter keeps rising past three and
        // resets to 0 only when a bottom screen attaches.
        if (++bottomRecoveries <= 3) uiHandler.postDelayed({ updateBottomGame() }, 1_000)
    }

    private fun restoreTopOutput(screen: BottomGameScreen) {
        if (bottomGame !== screen) return
        bottomGame = null
        bottomOutputActive = false
        updateOnScreenPad()
        surfaceW = 0; surfaceH = 0
        applyNotchInset()
        CompositorHost.detach(screen.holder.surface)
        // The glasses still own the output, so the phone surface stays hidden and is not
        // reattached.
        if (glassesScreen != null) return
        surfaceView.visibility = View.VISIBLE
        applyOutputPacing()
        surfaceView.holder.surface?.takeIf { it.isValid }?.let { surfaceCreated(surfaceView.holder) }
    }

    // Pen hover on the bottom screen; returns whether the event was consumed.
    internal fun onBottomGameHover(event: MotionEvent): Boolean {
        val pen = PenStream.penIndex(event)
        // A negative index means the hover is not from a pen and is left unconsumed.
        if (pipUi || pen < 0) return false
        when (routePen(event, pen)) {
            // Returning false lets the event fall through to touch handling; every other route
            // counts as consumed.
            PenRouter.Route.TOUCH -> return false
            PenRouter.Route.PEN -> { notePress(event); penSample(event, pen) }
            else -> Unit
        }
        return true
    }

    internal fun onBottomGameTouch(event: MotionEvent): Boolean {
        // In picture-in-picture, touches on the bottom screen are consumed and dropped.
        if (pipUi) return true
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && PenStream.penIndex(event) < 0) {
            return false
        }
        notePress(event)
        // A new gesture starts: the drawer controller and the gate both begin fresh.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            drawerControllerActive = false
            gestureTouchStreamGate.reset()
        }
        // Events the gate does not accept for this surface are dropped.
        if (!gestureTouchStreamGate.accepts(GestureTouchStreamGate.Source.SURFACE, event)) {
            return false
        }
        return handleTouch(event)
    }

    companion object {
        private const val TAG = "SessionActivity"
    }
}
