package com.taldevik.launcher

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMotion
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SessionClipboard
import com.taldevik.launcher.input.SessionTextInput
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamImportPrompt
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.WowChat

@Suppress("LargeClass", "MagicNumber")
class SessionActivity : ComponentActivity(), android.view.SurfaceHolder.Callback, AgentPetHost,
    XrMenuHost {
    private var avoidNotch = false
    private var bottomGame: BottomGameScreen? = null
    private var glassesScreen: GlassesScreen? = null
    internal var padBridge: PadBridge? = null
    private var padMotion: PadMotion? = null
    internal lateinit var surfaceView: SurfaceView
    private lateinit var sessionRoot: FrameLayout
    internal val uiHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private lateinit var activeCardboard: com.taldevik.launcher.gpu.Cardboard

    internal var pipUi by mutableStateOf(false)
        private set
    private var pipAutoEnter by mutableStateOf(false)

    private var unfoldedControls by mutableStateOf<Boolean>(false)

    private var unfoldedControlsWithController by mutableStateOf<Boolean>(false)

    private var adaptiveSticks by mutableStateOf<Boolean?>(null)

    private var directController by mutableStateOf<Boolean?>(null)

    private var quickButtons by mutableStateOf<Map<InputCommand, Boolean>>(emptyMap())

    private var picturePosition by mutableStateOf("")

    private var integerScaling by mutableStateOf<Boolean>(false)

    internal var gameZoom by mutableStateOf(0f)

    private var unfoldedPanel by mutableStateOf<com.taldevik.launcher.input.OnScreenControls?>(null)
    private var unfoldedDeckPanel by mutableStateOf<com.taldevik.launcher.input.DeckPanel?>(null)
    private var airTriggerMenu by mutableStateOf<com.taldevik.launcher.ui.AirTriggerMenu?>(null)

    internal var inputSettingsOpen by mutableStateOf<Boolean>(false)

    internal var resumed by mutableStateOf<Boolean>(false)
        private set

    private var secondaryInputLayout by mutableStateOf<SavedInputLayout?>(null)

    private var steamTouchAvailable by mutableStateOf(false)

    private var steamTouchInUse by mutableStateOf(false)

    private var penSettings by mutableStateOf<SessionPrefs.Pen?>(null)

    private var penSeen by mutableStateOf<Boolean>(false)
    internal var controllerSettings by mutableStateOf<ControllerPrefs.Settings?>(null)

    private val sessionClipboard by lazy { SessionClipboard() }
    private val sessionTextInput by lazy { SessionTextInput() }

    internal var gestureGame by mutableStateOf<String?>(null)

    internal var gameStarts by mutableIntStateOf(0)

    internal var gestureSettingsOpen by mutableStateOf<Boolean>(false)

    internal var steamImportAsk by mutableStateOf<SteamImportPrompt.Ask?>(null)

    private var directHoldBehavior by mutableStateOf("")

    private var relativeMouseMode by mutableIntStateOf(0)

    internal val wowChat by lazy { WowChat() }

    internal var wowChatOnTop by mutableStateOf<Boolean>(false)
        private set

    internal var recognizedGesture by mutableStateOf<TouchscreenGestures.Gesture?>(null)
        private set

    private var touchMode by mutableStateOf("")
    private var cursorPos by mutableStateOf(androidx.compose.ui.geometry.Offset.Zero)
    internal var cursorVisible by mutableStateOf<Boolean>(false)
        private set

    internal var floodColor by mutableStateOf<Int?>(null)

    internal var cursorImage by mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null)
        private set

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // The language is applied after super so that the base context is already attached.
        AppLanguage.applyTo(this, newBase)
    }

    override fun getPetBlocked(): Boolean = drawerOpenState || pipUi || pcKeyboardOpen

    private fun picturePortrait(config: Configuration = resources.configuration): Boolean =
        config.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun applyNotchInset(insets: android.view.WindowInsets? = window.decorView.rootWindowInsets) {
        // Does nothing until sessionRoot has been created.
        if (!::sessionRoot.isInitialized) return
        // The cutout is honoured only for Steam on the main screen. In any other state it is null,
        // so the padding below drops to zero and any earlier notch padding is cleared.
        val cutout =
            if (
                avoidNotch &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                SessionState.mode == "steam" &&
                !pipUi &&
                !isInPictureInPictureMode &&
                glassesScreen == null &&
                bottomGame == null &&
                !activeCardboard.enabled
            ) insets?.displayCutout
            else null
        // A missing cutout gives zero on every side.
        val l = cutout?.safeInsetLeft ?: 0
        val t = cutout?.safeInsetTop ?: 0
        val r = cutout?.safeInsetRight ?: 0
        val b = cutout?.safeInsetBottom ?: 0
        // Padding and the follow-up control layout are applied only when some side actually
        // changes, so repeated inset callbacks with the same values do nothing.
        if (
            sessionRoot.paddingLeft == l &&
            sessionRoot.paddingTop == t &&
            sessionRoot.paddingRight == r &&
            sessionRoot.paddingBottom == b
        )
            return
        sessionRoot.setPadding(l, t, r, b)
        // Posted rather than called directly, so the controls are laid out after the current call
        // returns.
        uiHandler.post { applyUnfoldedControls() }
    }

    /**
     * Width and height left inside any notch padding.
     */
    private fun rootContentWidth(): Int = sessionRoot.width - sessionRoot.paddingLeft - sessionRoot.paddingRight

    private fun rootContentHeight(): Int = sessionRoot.height - sessionRoot.paddingTop - sessionRoot.paddingBottom

    // Runs block with the event shifted into the surface view's coordinates, then restores it.
    private inline fun <T> inSurfaceSpace(event: android.view.MotionEvent, block: () -> T): T {
        // Events are shifted only when the surface view is the output view. Its left and top are
        // relative to its parent, so the shift moves the event into the surface view's own space.
        val dx = if (outputView() === surfaceView) -surfaceView.left.toFloat() else 0f
        val dy = if (outputView() === surfaceView) -surfaceView.top.toFloat() else 0f
        // Skipping the offset when there is no shift leaves the event untouched and avoids the
        // try/finally.
        if (dx == 0f && dy == 0f) return block()
        event.offsetLocation(dx, dy)
        try {
            return block()
        } finally {
            // Undo the shift in finally so the caller always gets the event back in its own
            // coordinates, even if block throws.
            event.offsetLocation(-dx, -dy)
        }
    }

    internal fun applyGameAlignment() {
        // The scale mode is pushed only once the compositor is running. Before that, this call has
        // no effect.
        if (!com.taldevik.launcher.wayland.CompositorHost.isStarted) return
        val steamOnScreen =
            SessionState.mode == "steam" &&
                !pipUi &&
                !isInPictureInPictureMode &&
                !activeCardboard.enabled
        // An unknown or empty picturePosition maps to 0, the same value used whenever Steam is not
        // on screen.
        val align =
            if (!steamOnScreen) 0
            else
                when (picturePosition) {
                    "top" -> 3
                    "bottom" -> 4
                    "left" -> 5
                    "right" -> 6
                    else -> 0
                }
        // Integer scaling applies only while Steam is on screen. Every other case uses format 1.
        val format = if (steamOnScreen && integerScaling) 4 else 1
        com.taldevik.launcher.wayland.WaylandCompositor.nativeSetScaleMode(format, align)
    }

    private fun openDeckRing(why: String) {
        val deck = SessionState.deckPad
        // started is null when this is not a deck pad or padBridge is unset. Then the ring is not
        // opened here.
        val started = if (deck) padBridge?.start() else null
        val how =
            when (started) {
                true -> ", ring open"
                false -> ", ring NOT open"
                null -> ", left for first input"
            }
        Log.i("SessionActivity", "deck ring ($why): deck pad $deck$how")
    }

    private fun updatePadMotion() {
        // Motion runs only while resumed, out of picture-in-picture, on a deck pad and with no BLE
        // Steam Controller connected. Any other combination stops it.
        val want = resumed && !pipUi && SessionState.deckPad && !SteamControllerBle.connected
        if (want) padMotion?.start() else padMotion?.stop()
    }

    internal val appTextFocus: Boolean
        get() = wowChat.request != null

}
