package com.taldevik.launcher

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.session.ContentCadence
import com.taldevik.launcher.session.PerfMode
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrSteamScreen
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import kotlin.math.abs

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost,
    XrMenuHost {

    private var surfaceW = 0
    private var surfaceH = 0
    internal val uiHandler = Handler(Looper.getMainLooper())
    private var sessionActivityDisplayId: Int = 0
    private var activeCardboard: Cardboard? = null
    private var glassesScreen: GlassesScreen? = null
    private var bottomGame: BottomGameScreen? = null
    private val contentCadence = ContentCadence()
    private val panelHeldCheck = Runnable {
        panelHeld = true
        applyOutputPacing()
    }
    private val penStream = PenStream()
    private var started = false
    private var dismissTouch = false
    private var penDown = false
    internal lateinit var surfaceView: SurfaceView
    private lateinit var touchscreenGestures: TouchscreenGestures
    private lateinit var twoFingerGestures: TwoFingerGestures
    private lateinit var directTouchHold: DirectTouchHold
    private lateinit var touchpad: TouchpadGestures
    private var sessionTouchDown = false
    private lateinit var scrollTouch: ScrollTouchGestures
    private var gesturePointerReady = false
    private var scrollTouchGesture = false
    private var panelHeld = false
    private var pacedFrameGenMode: FrameGen.Mode? = null
    @Volatile private var appliedFrameGenMode: FrameGen.Mode? = null
    @Volatile private var guestFrameRate = 0
    @Volatile private var guestRefresh = 0

    private fun steamScreenShown(): Boolean {
        if (SessionState.mode != "steam") return false
        val focus = AgentGuest.focus(this) ?: return false
        return XrSteamScreen.shown(
            if (focus.isNull("focusedApp")) null else focus.optLong("focusedApp"),
            focus.optJSONArray("focusableApps")?.let { a -> (0 until a.length()).map { a.optLong(it) } },
        )
    }

    /** Scales an output under 1080 lines up to 1080, keeping the aspect with an even width. */
    private fun vrOutputSize(flat: Pair<Int, Int>): Pair<Int, Int> {
        if (flat.second >= 1080) return flat
        // Clearing the low bit keeps the width even. 1280x720 gives 1280*1080/720 = 1920, so
        // 1920x1080, and 1366x768 gives 1920.9, which truncates to 1920. The Long math keeps the
        // product from overflowing, and a zero height is divided as 1.
        return ((flat.first.toLong() * 1080 / flat.second.coerceAtLeast(1)).toInt() and 1.inv()) to 1080
    }

    private fun resizeOutputForWindow(width: Int, height: Int) {
        val size = windowOutputSize(width, height) ?: return
        applyOutputSize(size)
    }

    private fun applyOutputSize(size: Pair<Int, Int>) {
        // Until the compositor starts, the stored output size is left as it is.
        if (!CompositorHost.isStarted()) return
        // An unchanged size returns here, so nothing is logged and the native output is not
        // resized again.
        if (size == SessionState.outputSize) return
        Log.i(
            "SessionActivity",
            "output resized: ${SessionState.outputSize.first}x${SessionState.outputSize.second} -> ${size.first}x${size.second}",
        )
        SessionState.outputSize = size
        val bounds = panelBounds()
        // The longest panel side is divided by the longest output side. A 2400x1080 panel with a
        // 1280x720 output gives 1.875.
        SessionState.upscaleRatio = maxOf(bounds.width(), bounds.height()).toFloat() /
            maxOf(size.first, size.second).coerceAtLeast(1)
        WaylandCompositor.nativeResizeOutput(size.first, size.second)
    }

    /**
     * Showing glasses always selects the landscape scale.
     */
    private fun followPortrait(): Boolean =
        glassesScreen == null && SessionPrefs.portrait(this, SessionState.mode)

    private fun applyFollowChoice() {
        val scales = SessionState.followScales
        // The first scale is used in landscape and the second in portrait. A null scale turns
        // following off and leaves the scale at 1.0.
        val scale = if (followPortrait()) scales.second else scales.first
        SessionState.followScreen = scale != null
        SessionState.followScale = scale ?: 1.0f
    }

    private fun applyFollowOrientation(config: Configuration) {
        val orientation = SessionPrefs.windowOrientation(
            this, SessionState.followScreen, config.smallestScreenWidthDp, SessionState.mode,
        )
        if (requestedOrientation != orientation) requestedOrientation = orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen is not reapplied in picture-in-picture.
        if (!pipUi && !isInPictureInPictureMode) applySessionFullscreen(newConfig)
        setPicturePosition(SessionPrefs.picturePosition(this, picturePortrait(newConfig)))
        // The display is only pushed to the service once the session has started and the id has
        // changed.
        if (refreshActivityDisplayId() && started) {
            SessionService.setActivityDisplay(this, sessionActivityDisplayId)
        }
        // Gestures in flight are dropped, since the window geometry can change with the
        // configuration.
        cancelTouchGestures()
        applyFollowChoice()
        applyFollowOrientation(newConfig)
        applyNotchInset()
        applyUnfoldedControls()
        // The resize comes last so it sees the follow choice and orientation just applied.
        resizeOutputForWindow(surfaceW, surfaceH)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Callbacks for any other holder are ignored.
        if (holder !== outputHolder()) return
        cancelOutputTouches()
        // The window size is cleared while no surface exists, so later resizes see 0x0.
        surfaceW = 0
        surfaceH = 0
        setGlassesOutputActive(false)
        setBottomOutputActive(false)
        if (CompositorHost.isStarted()) WaylandCompositor.nativeSetCursorComposite(false)
        CompositorHost.detach(holder.surface)
        // Recovery is posted so it runs after this callback returns rather than inside it.
        bottomGame?.takeIf { it.holder === holder }?.let { screen ->
            uiHandler.post { recoverBottomOutput(screen) }
        }
    }

    internal fun cancelTouchGestures() {
        if (::touchscreenGestures.isInitialized) touchscreenGestures.cancel()
        if (::touchpad.isInitialized) touchpad.cancel()
        if (::directTouchHold.isInitialized) directTouchHold.cancel()
        if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
        if (::scrollTouch.isInitialized) scrollTouch.cancel()
        // A touch or pen stroke still down is marked dismissed.
        if (sessionTouchDown || penDown) dismissTouch = true
        // This runs after the dismiss check, because it clears penDown and the check reads it.
        cancelPen()
        scrollTouchGesture = false
        gesturePointerReady = false
    }

    private fun cancelPen(releaseKey: Boolean = false) {
        penStream.cancel(releaseKey)
        penDown = false
    }

    private fun notePenSeen() {
        setPenSeen(true)
        SessionPrefs.setPenSeen(this)
    }

    /** Bounds of the whole panel, whatever size the window has. */
    private fun panelBounds(): Rect =
        if (Build.VERSION.SDK_INT >= 30) windowManager.maximumWindowMetrics.bounds
        else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }

    private fun displayMode(): String =
        SessionPrefs.displayMode(
            this,
            intent.getStringExtra("mode") ?: "steam",
            intent.getStringExtra("program"),
        )

    private fun portraitOutput(): Boolean =
        SessionPrefs.portrait(this, SessionState.mode) && !controlsBelowWanted()

    private fun outputSize(): Pair<Int, Int> {
        val panel = SessionDisplay.panelSize(this)
        return SessionDisplay.resolveChoice(
            panel, resolutionChoice(), portraitOutput(),
        )
    }

    /** Programs that draw at panel size run at "screen" until a resolution has been chosen for them. */
    private fun resolutionChoice(
        portrait: Boolean = SessionPrefs.portrait(this, SessionState.mode),
    ): String {
        val mode = displayMode()
        val program = intent.getStringExtra("program")
        return if (intent.getStringExtra("mode") == "run" && Library.drawsAtPanel(program) &&
            !SessionPrefs.resolutionChosen(this, mode, portrait)
        ) {
            "screen"
        } else {
            SessionPrefs.resolutionChoice(this, mode, SessionDisplay.panelSize(this), portrait)
        }
    }

    private fun refreshHz(): Float = refreshHz(null)

    private fun refreshHz(holder: SurfaceHolder?): Float {
        // With a holder, only the bottom screen owning that holder counts. Without one, the bottom
        // screen counts only while its output is active. Rates of 1 Hz or less are ignored.
        bottomGame?.takeIf { if (holder != null) holder == it.holder else bottomOutputActive }?.hz?.takeIf { it > 1f }?.let {
            return it.coerceAtMost(PerfMode.peakRefreshCap(this))
        }
        // The glasses' rate is returned without the phone's peak cap.
        glassesScreen?.hz?.takeIf { it > 1f }?.let { return it }
        val d = if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
        val preferredModeId = window.attributes.preferredDisplayModeId
        // A preferred mode id of 0 matches no mode.
        val probedPreferred = d?.supportedModes?.firstOrNull { preferredModeId != 0 && it.modeId == preferredModeId }?.refreshRate
        val probedActive = d?.mode?.refreshRate?.takeIf { it > 1f }
        // A mirror limit of 0 or less means no limit.
        val mirrorLimit = mirrorRefreshLimit().takeIf { it > 0 }?.toFloat() ?: Float.POSITIVE_INFINITY
        // The lowest probed rate is capped by the peak cap and the mirror limit. Preferred 120,
        // active 90, cap 120 and mirror limit 60 give 60. With no probed rate, 60 is the starting
        // point.
        val live = minOf(
            listOfNotNull(probedPreferred, probedActive).minOrNull() ?: 60f,
            minOf(PerfMode.peakRefreshCap(this), mirrorLimit),
        )
        return if (live > 1f) live else 60f
    }

    private fun hdrPrefMode(): String =
        SessionPrefs.prefMode(if (SessionState.running) SessionState.mode else intent.getStringExtra("mode") ?: "steam")

    private fun blackFrameInsertionAvailable(): Boolean {
        // The glasses' own modes decide, without the phone's peak cap.
        glassesScreen?.display?.let { glassesDisplay ->
            return (glassesDisplay.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f) >= 100f
        }
        // The bottom screen's display is used only while its output is active. Otherwise the
        // window's display is used.
        val d = bottomGame?.takeIf { bottomOutputActive }?.display
            ?: if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
        // Modes up to 120 Hz under a 90 Hz peak cap count as 90, so black frame insertion is
        // unavailable.
        return (d?.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f)
            .coerceAtMost(PerfMode.peakRefreshCap(this)) >= 100f
    }

    private fun mirrorRefreshLimit(): Int =
        GlassesRendering.mirrorRefreshLimit(glassesSettings, glasses, glassesScreen != null)

    /** Only applies while this window's own display is the output. */
    private fun hostFrameCap(): Int {
        // 0 means no host cap, which applies when glasses or the bottom screen drive the output.
        if (glassesScreen != null || bottomOutputActive) return 0
        val d = (if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay)
            ?: return 0
        @Suppress("DEPRECATION")
        return SessionPrefs.hostFrameCap(d.refreshRate, d.mode.refreshRate)
    }

    private fun compositorFpsLimit(): Int =
        SessionPrefs.compositorFpsLimit(mirrorRefreshLimit(), if (noSteamSession()) SessionState.fpsLimit else 0, hostFrameCap())

    // Same limit as the compositor's, without the host frame cap.
    private fun outputFpsLimit(): Int =
        SessionPrefs.compositorFpsLimit(mirrorRefreshLimit(), if (noSteamSession()) SessionState.fpsLimit else 0)

    // The volatile mode is read once so the rate math and pacedFrameGenMode agree.
    internal fun applyOutputPacing() {
        val applied = appliedFrameGenMode
        pacedFrameGenMode = applied
        val limit = outputFpsLimit()
        val panel = PerfMode.contentRate(
            PerfMode.pacedRate(limit, guestFrameRate, guestRefresh, contentCadence.rate),
            applied?.outputFactor ?: 1,
            applied?.target ?: 0,
        )
        // The guest refresh is passed only when no fps limit applies.
        Log.i("SessionActivity", "perf: ${PerfMode.apply(this, panel, mirrorRefreshLimit(), if (limit > 0) 0 else guestRefresh, panelHeld)}")
        // Each call restarts the 2.5 s wait. If it elapses with no further call, panelHeld is set
        // and pacing runs once more, this time without reposting the check.
        uiHandler.removeCallbacks(panelHeldCheck)
        if (!panelHeld) uiHandler.postDelayed(panelHeldCheck, 2500L)
        if (CompositorHost.isStarted()) {
            WaylandCompositor.nativeSetPanelRates(
                if (glassesScreen == null && !bottomOutputActive) PerfMode.panelRates(this, mirrorRefreshLimit(), panelHeld)
                else IntArray(0),
            )
            val refreshHz = refreshHz()
            // Frame generation is reapplied only when the rate moves by more than 0.1 Hz, so
            // smaller jitter does not trigger it.
            val changed = abs(SessionState.refreshHz - refreshHz) > 0.1f
            CompositorHost.updatePacing(refreshHz, compositorFpsLimit(), outputFpsLimit())
            pushCardboard(activeCardboard)
            // surfaceView is lateinit, and pacing can run before it is assigned.
            if (changed && ::surfaceView.isInitialized) applyFrameGen()
        }
    }
}
