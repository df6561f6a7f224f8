package com.taldevik.launcher

import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.InputDevice
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.FakeInputWriter
import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.RedMagicAirTriggers
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen

/**
 * Hosts the game session's surface and routes it to the phone, a bottom screen or the glasses. It
 * also owns focus-sensitive input state.
 */
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    lateinit var surfaceView: SurfaceView
    private var bottomGame: BottomGameScreen? = null
    private var surfaceW = 0
    private var surfaceH = 0
    private var started = false
    private var ended = false
    private var runtimeRemovalBlocked = false
    lateinit var loading: LoadingState
    lateinit var padMouse: PadMouse
    private var airTriggerInput: AirTriggerInput? = null
    private var airTriggersOpen = false
    private var glassesScreen: GlassesScreen? = null
    /** The last glasses snapshot we acted on, so identical snapshots don't re-trigger. */
    private var glassesKey: List<Any?>? = null
    /** Were the glasses present last time we checked? Used to spot an unplug. */
    private var glassesPresent = false
    /** Did the auto 3D mode switch the glasses into 3D for SteamVR? Reverts when VR stops. */
    private var glasses3dForVr = false
    /** SteamVR was auto-started (or found running) for this connection. */
    private var steamVrAutoTried = false
    /** An automatic SteamVR install was requested. */
    private var steamVrInstallTried = false

    internal val backTaps: BackTaps
    internal val backQamInput: BackQamInput
    private val mouseBackInput: MouseBackInput

    companion object

    /** The device's touchscreen size in mm (long edge, short edge). */
    private fun panelSizeMm(): Pair<Float, Float> {
        val m = resources.displayMetrics
        val landscape = m.widthPixels >= m.heightPixels
        val longEdge = maxOf(m.widthPixels, m.heightPixels).toFloat()
        val shortEdge = minOf(m.widthPixels, m.heightPixels).toFloat()
        // In portrait the long edge lies along y, so the dpi values are swapped to keep each edge
        // paired with its own density.
        val xdpi = if (landscape) m.xdpi else m.ydpi
        val ydpi = if (landscape) m.ydpi else m.xdpi
        // Width in mm is pixels / dpi * 25.4. For example, a 2400 px long edge at 400 dpi gives
        // 2400 / 400 * 25.4 = 152.4 mm. A zero dpi yields 0 instead of dividing by zero.
        val w = if (xdpi > 0f) longEdge / xdpi * 25.4f else 0f
        val h = if (ydpi > 0f) shortEdge / ydpi * 25.4f else 0f
        return w to h
    }

    /** The output size for the game on the glasses, or null without a glasses screen or a known panel size. */
    private fun glassesOutputSize(): Pair<Int, Int>? {
        // SBS halves the advertised panel width.
        val gl = glasses
        if (glassesScreen == null || gl.width <= 0 || gl.height <= 0) return null
        // For example, an SBS mode advertising 3840 x 1080 is treated as a 1920 x 1080 panel.
        val panelW = if (gl.sbs) gl.width / 2 else gl.width
        val panel = panelW to gl.height
        val choice = SessionPrefs.resolutionChoice(this, displayMode(), panel)
        val out = SessionDisplay.resolveChoice(panel, choice)
        // "screen", Follow and presets use the resolved size; any other choice is re-resolved as "auto".
        return if (choice == "screen" || SessionDisplay.isFollow(choice) ||
            SessionDisplay.presetHeight(choice) != null) out
        else SessionDisplay.resolve(panel, minOf(out.first, out.second), "auto")
    }

    internal fun onGlassesChanged() {
        val glasses = glasses
        // Lists compare element by element, so any changed field, including a settings change,
        // makes a new key and re-runs the update.
        val key = listOf(glasses.present, glasses.usable, glasses.displayId, glasses.sbs,
            glasses.sbs90, glasses.supports30Hz, glasses.switching3d, glasses.canControl, glasses.width, glasses.height, glasses.hz, glasses.resolutions,
            glasses.vrActive, glassesSettings)
        if (key == glassesKey) return
        glassesKey = key
        updateGlassesScreen()
        applyCardboard(cardboard)
        // Presence isn't tracked while the glasses switch 3D mode.
        if (!glasses.switching3d) {
            // glassesPresent is left unchanged during a 3D switch, so a brief drop while switching
            // is never read as an unplug.
            if (glassesPresent && !glasses.present) onGlassesUnplugged()
            glassesPresent = glasses.present
        }
    }

    /** The glasses were unplugged: reset the SteamVR bookkeeping and stop SteamVR if it was auto-started. */
    private fun onGlassesUnplugged() {
        // Captured before the flag is cleared below.
        val hadSteamVr = steamVrAutoTried
        steamVrAutoTried = false
        glasses3dForVr = false
        // Leave SteamVR running while cardboard is enabled.
        if (hadSteamVr && !cardboard.enabled) steamVrAction("stop")
    }

    /** Ask SteamVr for the automatic action in the current state and request it. */
    private fun autoStartSteamVr(now: SteamVr.Status) {
        // A SteamVR found already running counts as auto-started, so a later unplug stops it too
        // unless cardboard is enabled.
        if (now == SteamVr.Status.RUNNING) steamVrAutoTried = true
        val action = SteamVr.autoAction(now, SessionState.steamVr, loading.visible,
            SessionState.mode == "steam", steamVrAutoTried, steamVrInstallTried) ?: return
        // Each flag is set before the request is made, so a repeated status with the same state
        // asks for start or install at most once.
        if (action == "start") steamVrAutoTried = true else steamVrInstallTried = true
        Log.i("SessionActivity", "requested SteamVR $action (glasses=${glasses.model}, " +
            "output=$glassesOutputActive, control=${glasses.canControl})")
        steamVrAction(action)
    }

    /** Move the game output to the glasses display or back to the phone, per the current state. */
    private fun updateGlassesScreen() {
        // Can run before the surface view is set up. There is nothing to move yet.
        if (!::surfaceView.isInitialized) return
        val glasses = glasses
        // The glasses get the game only while the session runs outside PiP and the glasses are
        // usable with "game on glasses" on.
        val target = if (started && !ended && !isInPictureInPictureMode) {
            !runtimeRemovalBlocked &&
                glasses.usable && glassesSettings.gameOnGlasses
        } else {
            false
        }
        // A display that is no longer valid is treated like no glasses display.
        val outputDisplay = if (target) Glasses.glassesDisplay()?.takeIf { it.isValid } else null
        val glassesScreen = this.glassesScreen
        if (glassesScreen != null && outputDisplay != null &&
            glassesScreen.display.displayId == outputDisplay.displayId) {
            // Same display: keep our window, re-prefer the current mode.
            glassesScreen.prefer(Glasses.outputHz(), Glasses.outputResolution()); applyOutputPacing(); return
        }
        // The glasses display changed or went away: drop ours first.
        if (glassesScreen != null) {
            // Restore the phone output before dismissing, while this screen is still the current
            // one.
            restorePhoneOutput(glassesScreen)
            runCatching { glassesScreen.dismiss() }
        }
        // Show the game on the glasses, replacing any bottom-screen game.
        if (outputDisplay != null) {
            bottomGame?.let {
                // The bottom-screen game is handed back to the top output before its window goes
                // away.
                restoreTopOutput(it)
                runCatching { it.dismiss() }
            }
            val screen = GlassesScreen(
                this,
                outputDisplay,
                Glasses.outputHz(),
                this,
                Glasses.outputResolution(),
            )
            this.glassesScreen = screen
            applyNotchInset()
            applyOutputPacing()
            // Forget the old surface size, since the game now renders on the new screen's surface.
            surfaceW = 0; surfaceH = 0
            // Only the current screen restores the phone output when it goes away.
            screen.setOnDismissListener {
                // A screen that has already been replaced leaves the phone output alone, so its
                // dismissal cannot undo the newer screen's setup.
                if (this.glassesScreen === screen) {
                    restorePhoneOutput(screen)
                    refreshSecondScreenDisplays()
                    applyCardboard(cardboard)
                }
            }
            try {
                screen.show()
            } catch (e: Exception) {
                // A failed show() falls back to the phone.
                restorePhoneOutput(screen)
                runCatching { screen.dismiss() }
                // On failure, pacing, second-screen and cardboard updates are skipped.
                Log.w("SessionActivity", "could not show the game on ${outputDisplay.name}", e); return
            }
            Log.i("SessionActivity", "requested game output on ${glasses.model} (display ${outputDisplay.displayId})")
        }
        applyOutputPacing()
        refreshSecondScreenDisplays()
        applyCardboard(cardboard)
        // The bottom-screen game is considered only when the glasses are not taking the output.
        if (outputDisplay == null) updateBottomGame()
    }

    /** SteamVR's state changed: switch the glasses into or out of 3D for VR. */
    private fun onGlassesSteamVr(now: SteamVr.Status) {
        val glasses = glasses
        if (now == SteamVr.Status.RUNNING) {
            // SteamVR is running: switch to 3D if auto 3D is on and the glasses can do it.
            if (glassesSettings.auto3d && glasses.can3d && !glasses.sbs && !glasses3dForVr) {
                // Only a switch made here is reverted later. Glasses already in SBS are left as
                // they are.
                glasses3dForVr = true
                Glasses.set3dForVr(true)
            }
        } else if (glasses3dForVr && now != SteamVr.Status.UNAVAILABLE) {
            // SteamVR stopped: back to 2D. UNAVAILABLE leaves the 3D state as it is.
            glasses3dForVr = false
            Glasses.set3dForVr(false)
        }
    }

    /**
     * On API 30+, ask for unbuffered dispatch of the session's input sources, so their events
     * reach us one by one instead of batched.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // requestUnbufferedDispatch(int) exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val decor = window.decorView
        decor.requestUnbufferedDispatch(unbufferedSources())
        // Re-request on every focus change in the window.
        decor.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            decor.post { decor.requestUnbufferedDispatch(unbufferedSources()) }
        }
    }

    private fun unbufferedSources(): Int {
        // Pointer sources are dispatched unbuffered only in low-latency mode.
        val sources = InputDevice.SOURCE_CLASS_TRACKBALL or
            InputDevice.SOURCE_CLASS_POSITION or InputDevice.SOURCE_CLASS_JOYSTICK
        // Trackball, position and joystick sources are always unbuffered. Pointer sources are
        // added only in low-latency mode.
        return if (lowLatency) sources or InputDevice.SOURCE_CLASS_POINTER else sources
    }

    private fun applyLowLatency() {
        FakeInputWriter.setLowLatency(lowLatency)
        // Re-request unbuffered dispatch for the new set of sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sources requested earlier are replaced with the set that matches the new low-latency
            // setting.
            window.decorView.requestUnbufferedDispatch(unbufferedSources())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus cancels pending home-button shortcuts and back-button gestures.
        if (!hasFocus) HomeButtonShortcuts.cancel(this)
        if (!hasFocus) backQamInput.cancel()
        if (!hasFocus) backTaps.cancel()
        if (!hasFocus) mouseBackInput.cancel()
        // padMouse is lateinit and may not be set yet when focus first changes.
        if (!hasFocus && ::padMouse.isInitialized) padMouse.reset()
        // While runtime removal is blocked, held input is kept, and the air triggers, keyboard,
        // fullscreen and pointer capture are left untouched.
        if (runtimeRemovalBlocked) return
        // Release touch gestures and held guest input so nothing stays pressed.
        if (!hasFocus) {
            cancelTouchGestures()
            releaseHeldGuestInput()
            airTriggerInput?.release()
        }
        // Reopen the air triggers if they were open.
        if (hasFocus && airTriggersOpen) RedMagicAirTriggers.open(this)
        // Back in focus outside PiP: retry the field keyboard, re-apply fullscreen and refresh the clipboard.
        if (hasFocus && !pipUi) {
            retryFieldKeyboard(hasFocus = true)
            applySessionFullscreen()
            refreshClipboard()
        }
        updatePointerCapture()
    }

    /** Refresh the session clipboard while the activity is resumed. */
    fun refreshClipboard() { if (resumed) sessionClipboard.refresh() }

    /** Immersive mode per the configured fullscreen mode and current phone orientation. */
    private fun applySessionFullscreen(config: Configuration = resources.configuration) {
        val immersive = sessionFullscreenMode.hidesSystemBars(config.orientation)
        // The window flag and the system UI flags are set together so bars hide or show
        // consistently.
        if (immersive) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = if (immersive) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Draw into the display cutout only in fullscreen: ALWAYS from API 30, short edges before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = if (!immersive) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Assigning the attributes back is what applies the changed cutout mode to the window.
            window.attributes = lp
        }
    }
}
