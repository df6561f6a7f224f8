package com.taldevik.launcher

import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrPanels
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.wayland.CompositorHost
import kotlin.Pair

// Session screen: hosts the stream surface, its Compose overlay and the XR menu panel.
class SessionActivity :
    ComponentActivity(),
    SurfaceHolder.Callback,
    AgentPetHost,
    XrMenuHost {

    private var surfaceW = 0
    private var surfaceH = 0

    // Immersive XR only (xrImmersiveChanged): the output size captured on entering immersive
    // mode, restored on exit.
    private var immersiveFlatSize: Pair<Int, Int>? = null

    // True while the drawer shows a front layer that BACK should close first.
    private var drawerLayerOpen = false

    // Keyboard used by the XR panel to type text and tap keys into the guest.
    private val xrKeys: KeyboardHost by lazy { KeyboardHost { code, down -> xrSendKey(code, down) } }

    private fun createSessionOverlay(): ComposeView = ComposeView(this).apply {
        isFocusable = true
        isFocusableInTouchMode = true
        isDefaultFocusHighlightEnabled = false
        setContent {
            val run = SessionState.running
            val sid = SessionState.sessionId
            // Keyed on sessionId as well, so a new session restarts observation even when running
            // stays true.
            LaunchedEffect(run, sid) { observeSession() }

            // The profile id only matters while the drawer targets "auto".
            val profileId = currentScreenEffectsProfileId()
            val shaderId = if (drawerOpen) screenEffectsTarget else null
            val activeProfileId = if (shaderId == "auto") profileId else null
            // activeProfileId is a key, so a profile change restarts observation only while the
            // target is "auto".
            LaunchedEffect(shaderId, activeProfileId) { observeScreenEffects(shaderId) }

            // Derived UI state, pushed to the platform on every composition.
            val capture = appUiOwnsPointer()
            val hideCursor = cursorHiddenByUi()
            // SideEffect runs after each successful composition. The glasses mirror shows the menu
            // only outside PiP, outside the XR drawer and while SteamVR is not running.
            SideEffect {
                GlassesMenuMirror.setSessionMenuVisible(
                    this@SessionActivity,
                    (drawerOpen || achievementsOpen || pcKeyboardOpen) &&
                        !pipUi && !drawerXr && steamVrStatus != SteamVr.Status.RUNNING,
                )
            }
            SideEffect { applyPlatformPointer(capture) }

            // The Unit key means this runs once; disposal happens only when the overlay leaves
            // composition.
            DisposableEffect(Unit) { onDispose { disposeSessionOverlay() } }

            LaunchedEffect(drawerOpen, pcKeyboardOpen, achievementsOpen, inputSettingsOpen, pipUi, bottomOutputActive, wowChatOnTop) { observeDisplayFlags() }
            LaunchedEffect(bottomOutputActive) { observeBottomOutput() }
            LaunchedEffect(pipUi) { observePipUi() }
            LaunchedEffect(AgentGuest.steamKeyboard) { observeSteamKeyboard() }
            LaunchedEffect(AgentGuest.desktopTextField) { observeDesktopTextField() }
            LaunchedEffect(AgentGuest.gameTextField, AgentGuest.gameProgram) { observeGameTextField() }
            LaunchedEffect(wowChat.request) { observeTypingRequest() }
            LaunchedEffect(pipUi, pcKeyboardOpen) { observePcKeyboard() }

            // Counters remembered at first composition, so only later keyboard requests and
            // dismissals are handled.
            val keyboardNonce = remember { intArrayOf(AgentGuest.keyboardRequests) }
            LaunchedEffect(AgentGuest.keyboardRequests) {
                val n = AgentGuest.keyboardRequests
                // The effect also runs on first composition; the value matches the remembered
                // count there, so only a later change calls onGuestKeyboardRequested. The array
                // slot is plain memory, so writing it does not recompose.
                if (n != keyboardNonce[0]) {
                    keyboardNonce[0] = n
                    onGuestKeyboardRequested()
                }
            }
            val dismissNonce = remember { intArrayOf(AgentGuest.keyboardDismissals) }
            LaunchedEffect(AgentGuest.keyboardDismissals) {
                val n = AgentGuest.keyboardDismissals
                // Same scheme as the request counter: the first run sees the remembered count and
                // does nothing.
                if (n != dismissNonce[0]) {
                    dismissNonce[0] = n
                    reassertWindowForInput()
                }
            }
            LaunchedEffect(picturePosition, integerScaling, SessionState.running, pipUi, cardboard.enabled) {
                observeOutputState()
            }
            TaldeVikTheme {
                SessionOverlayContent(this@SessionActivity, hideCursor, this@createSessionOverlay, activeProfileId, shaderId)
            }
        }
    }

    // Menu content for the XR panel: the session menu in its XR form.
    @Composable
    override fun XrMenuContent() {
        val profileId = currentScreenEffectsProfileId()
        // Here activeProfileId holds the drawer target and shaderId the profile id, which is the
        // reverse of the overlay's naming; SessionMenu receives them in that order.
        val activeProfileId = if (drawerOpen) screenEffectsTarget else null
        val shaderId = if (activeProfileId == "auto") profileId else null
        LaunchedEffect(activeProfileId, shaderId) { observeScreenEffects(activeProfileId) }
        SessionMenu(true, shaderId, activeProfileId)
    }

    override fun xrSetMenuOpen(open: Boolean) {
        if (open != drawerOpen) {
            drawerOpen = open
        }
    }

    // Closes the menu and leaves immersive mode. No-op unless the drawer is shown in XR.
    private fun leaveXrMenu() {
        // Outside XR the drawer stays as it is and immersive mode is left untouched.
        if (!drawerXr) return
        drawerOpen = false
        XrPanels.leaveImmersive()
    }

    // BACK from the XR panel: close the drawer's front layer first, then the menu.
    override fun xrMenuBack() {
        // The counter is bumped rather than set, so every BACK press registers even while a layer
        // stays open.
        if (drawerLayerOpen) drawerBackRequests++ else drawerOpen = false
    }

    // Key events from the XR panel reach the guest only once the compositor has started.
    override fun xrSendKey(code: Int, down: Boolean) {
        if (CompositorHost.isStarted()) sendGuestKey(code, down, 32)
    }

    override fun xrTypeText(text: String) = xrKeys.type(text)

    // Entering immersive mode resizes the output for the window; leaving it restores the
    // captured flat size unless the window now supplies a size of its own.
    override fun xrImmersiveChanged(active: Boolean) {
        if (active) {
            // Capture the output size once, before the first immersive resize.
            if (immersiveFlatSize == null) immersiveFlatSize = SessionState.outputSize
            resizeOutputForWindow(surfaceW, surfaceH)
        } else {
            val size = immersiveFlatSize
            // Cleared before resizing, so the next entry into immersive mode captures afresh.
            immersiveFlatSize = null
            if (windowOutputSize(surfaceW, surfaceH) != null || size == null) {
                // The window supplies a size, or nothing was captured: size from the window.
                resizeOutputForWindow(surfaceW, surfaceH)
            } else {
                // Otherwise restore the captured flat size.
                applyOutputSize(size)
            }
        }
    }

    override fun xrTapKey(keyCode: Int) = xrKeys.tap(keyCode)
}
