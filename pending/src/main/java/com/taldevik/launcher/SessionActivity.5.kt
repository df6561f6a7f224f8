package com.taldevik.launcher

import android.os.Build
import android.view.Display
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.TrackingRecovery
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.wayland.CompositorHost

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private var bottomGame: BottomGameScreen? = null
    private var glassesScreen: GlassesScreen? = null
    /**
     * Last display id this activity saw; refreshActivityDisplayId compares against it to detect a
     * move between displays.
     */
    private var sessionActivityDisplayId: Int
    /**
     * Gates service notifications so display events before start do not reach the session service.
     */
    private var started: Boolean = false

    // Compose-backed UI state; each property below reads and writes one of these.
    private val pauseAnimatedState: MutableState<Boolean>
    private val trackingRecoveryState: MutableState<TrackingRecovery>
    private val headTrackingState: MutableState<Boolean>
    private val glassesSlotState: MutableState<Int>
    /**
     * Computed on first read of hasRotationSensor and then kept for the life of the activity.
     */
    private val hasRotationSensorLazy: Lazy<Boolean>
    private val textureAnisotropyState: MutableState<Int>
    private val textureLodBiasState: MutableState<String>
    private val drawerTextureAnisotropyState: MutableState<Int?>
    private val drawerTextureLodBiasState: MutableState<String?>
    private val losslessState: MutableState<Lossless.State>
    private val frameGenState: MutableState<FrameGen.Mode>
    private val frameGenActiveGameIdState: MutableState<Long?>
    private val frameGenActiveGameNameState: MutableState<String?>
    private val frameGenHasGameOverrideState: MutableState<Boolean>
    private val fexPresetState: MutableState<String>
    private val suspendPolicyState: MutableState<String>
    private val steamDownloadsInBackgroundState: MutableState<Boolean>
    private val oscModeState: MutableState<String>
    private val oscRearButtonsState: MutableState<Boolean>
    private val oscTrackpadsState: MutableState<Boolean>
    private val onScreenButtonsVisibleState: MutableState<Boolean>
    private val secondScreenModeState: MutableState<SecondScreenMode>
    private val secondScreenDisplaysState: MutableState<List<SecondScreenDisplay>>
    private val selectedSecondScreenDisplayState: MutableState<Int>
    private val isHomeAppState: MutableState<Boolean>
    private val androidAppsState: MutableState<List<HomeApp.LaunchableApp>>
    private val padConnectedState: MutableState<Boolean>

    internal var pauseAnimated: Boolean
        get() = pauseAnimatedState.value
        set(value) { pauseAnimatedState.value = value }

    internal var trackingRecovery: TrackingRecovery
        get() = trackingRecoveryState.value
        /**
         * Other classes in the module can read this but not write it; only this activity changes
         * it.
         */
        private set(value) { trackingRecoveryState.value = value }

    internal var headTracking: Boolean
        get() = headTrackingState.value
        private set(value) { headTrackingState.value = value }

    internal var glassesSlot: Int
        get() = glassesSlotState.value
        private set(value) { glassesSlotState.value = value }

    private val hasRotationSensor: Boolean
        get() = hasRotationSensorLazy.value

    private var textureAnisotropy: Int
        get() = textureAnisotropyState.value
        set(value) { textureAnisotropyState.value = value }

    private var textureLodBias: String
        get() = textureLodBiasState.value
        set(value) { textureLodBiasState.value = value }

    private var drawerTextureAnisotropy: Int?
        get() = drawerTextureAnisotropyState.value
        set(value) { drawerTextureAnisotropyState.value = value }

    private var drawerTextureLodBias: String?
        get() = drawerTextureLodBiasState.value
        set(value) { drawerTextureLodBiasState.value = value }

    private var lossless: Lossless.State
        get() = losslessState.value
        set(value) { losslessState.value = value }

    private var frameGen: FrameGen.Mode
        get() = frameGenState.value
        set(value) { frameGenState.value = value }

    internal var frameGenActiveGameId: Long?
        get() = frameGenActiveGameIdState.value
        set(value) { frameGenActiveGameIdState.value = value }

    internal var frameGenActiveGameName: String?
        get() = frameGenActiveGameNameState.value
        set(value) { frameGenActiveGameNameState.value = value }

    private var frameGenHasGameOverride: Boolean
        get() = frameGenHasGameOverrideState.value
        set(value) { frameGenHasGameOverrideState.value = value }

    private var fexPreset: String
        get() = fexPresetState.value
        set(value) { fexPresetState.value = value }

    internal var suspendPolicy: String
        get() = suspendPolicyState.value
        private set(value) { suspendPolicyState.value = value }

    private var steamDownloadsInBackground: Boolean
        get() = steamDownloadsInBackgroundState.value
        set(value) { steamDownloadsInBackgroundState.value = value }

    internal var oscMode: String
        get() = oscModeState.value
        set(value) { oscModeState.value = value }

    private var oscRearButtons: Boolean
        get() = oscRearButtonsState.value
        set(value) { oscRearButtonsState.value = value }

    private var oscTrackpads: Boolean
        get() = oscTrackpadsState.value
        set(value) { oscTrackpadsState.value = value }

    private var onScreenButtonsVisible: Boolean
        get() = onScreenButtonsVisibleState.value
        set(value) { onScreenButtonsVisibleState.value = value }

    private var secondScreenMode: SecondScreenMode
        get() = secondScreenModeState.value
        set(value) { secondScreenModeState.value = value }

    internal var secondScreenDisplays: List<SecondScreenDisplay>
        get() = secondScreenDisplaysState.value
        /**
         * The list is replaced as a whole; Compose sees a change only when a new list is assigned,
         * not when an existing list is mutated.
         */
        private set(value) { secondScreenDisplaysState.value = value }

    private var selectedSecondScreenDisplay: Int
        get() = selectedSecondScreenDisplayState.value
        set(value) { selectedSecondScreenDisplayState.value = value }

    // Stored in the shared session state rather than on this activity.
    private var dualControlsProvisional: Boolean
        get() = SessionState.secondScreenProvisional
        set(value) { SessionState.secondScreenProvisional = value }

    /**
     * Uses the window manager's default display, the lookup available before API 30.
     */
    private fun currentActivityDisplayId(): Int = windowManager.defaultDisplay.displayId

    /** Re-reads the display this activity is on and publishes it; returns whether it changed. */
    private fun refreshActivityDisplayId(): Boolean {
        // From API 30 the activity's own display is read; a null there falls back to the
        // default-display lookup, which is also the only path on older releases.
        val displayId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.displayId ?: currentActivityDisplayId()
        } else {
            currentActivityDisplayId()
        }
        // The id is compared before it is overwritten, so the result reports a move. The shared
        // session state is updated on every call, even when nothing changed.
        val changed = sessionActivityDisplayId != displayId
        sessionActivityDisplayId = displayId
        SessionState.activityDisplayId = displayId
        return changed
    }

    private fun notifyActivityDisplayStateChanged(changedDisplayId: Int) {
        val displayChanged = refreshActivityDisplayId()
        // Only after start is the service told, and only when this activity moved to another
        // display or the changed display is the one it is on. For example, on display 0 a change
        // to display 2 is dropped, but a move from 0 to 2 is sent.
        if (started && (displayChanged || changedDisplayId == sessionActivityDisplayId)) {
            SessionService.setActivityDisplay(this, sessionActivityDisplayId)
        }
    }

    /** The paced output is the bottom game screen when it is active, else the
     *  glasses screen, else this activity's own display. Only a refresh change
     *  on that display re-applies the pacing. */
    private fun followPanelRefresh(displayId: Int) {
        // Nothing is paced until the compositor is running, so early display events are dropped.
        if (!CompositorHost.isStarted()) return
        // The bottom screen counts only while its output is active. If no candidate yields a
        // display, pacing is left alone.
        val output: Display = bottomGame?.takeIf { bottomOutputActive }?.display
            ?: glassesScreen?.display
            ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay)
            ?: return
        // A refresh change on any other display is ignored, so pacing follows only the panel that
        // frames are actually sent to.
        if (output.displayId != displayId) return // someone else's panel moved
        applyOutputPacing()
    }

    private var isHomeApp: Boolean
        get() = isHomeAppState.value
        set(value) { isHomeAppState.value = value }

    private var androidApps: List<HomeApp.LaunchableApp>
        get() = androidAppsState.value
        set(value) { androidAppsState.value = value }

    private var padConnected: Boolean
        get() = padConnectedState.value
        set(value) { padConnectedState.value = value }
}
