package com.taldevik.launcher

import android.media.AudioManager
import android.os.Build
import android.view.InputDevice
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.HomeGuideInput
import com.taldevik.launcher.input.JoyCon
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.MouseBackInput
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadMouse
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.input.PhysicalShortcutAction
import com.taldevik.launcher.input.PhysicalShortcutRouter
import com.taldevik.launcher.input.PhysicalShortcuts
import com.taldevik.launcher.input.SteamVolumeKeys
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPet
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomDesktopPanel
import com.taldevik.launcher.ui.sessionDrawerPages
import com.taldevik.launcher.ui.step
import com.taldevik.launcher.ui.strip
import com.taldevik.launcher.ui.tabFor
import com.taldevik.launcher.wayland.CompositorHost

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    internal var padBridge: PadBridge? = null
    private val penStream = PenStream()
    internal var joyConVr: JoyConVr? = null
    internal lateinit var padMouse: PadMouse
    internal lateinit var loading: LoadingState
    internal lateinit var sessionOverlay: ComposeView
    private var ended = false
    private val physicalShortcuts = PhysicalShortcutRouter()
    private var physicalInputBindings: PhysicalInputBindings? = null
    private var airTriggerInput: AirTriggerInput? = null
    /**
     * Keys that arrived while the session was suspended. They stay here until their up, so the
     * repeats and up of the key that resumed the session are consumed and cannot fire a physical
     * shortcut or reach the game.
     */
    private val resumeKeysDown = mutableSetOf<Pair<Int, Int>>()
    /**
     * Select or Start presses taken as drawer shortcuts. Their up stays routed to the shortcut
     * branch even if the menu stopped owning the controller meanwhile.
     */
    private val drawerShortcutKeysDown = mutableSetOf<Pair<Int, Int>>()
    private var drawerLayerOpen = false
    /** Keys whose down was delivered to the top desktop, so their up goes there too. */
    private val topDesktopKeys = mutableSetOf<Pair<Int, Int>>()
    internal val backTaps = BackTaps(this)
    internal val backQamInput = BackQamInput()
    private val mouseBackInput = MouseBackInput()

    internal var backTapOpenedDrawer = false

    private var lastExternalMouse: InputDevice? = null

    /**
     * Routes one key event through a fixed priority chain and returns true once a stage consumes
     * it. Reordering stages changes who sees a key first; for example, moving the pad bridge above
     * the drawer would let the game receive drawer navigation.
     */
    private fun dispatchSessionKeyEvent(event: KeyEvent, orderedImeKey: Boolean): Boolean {
        if (AgentPet.handleBack(this, event)) return true
        val keyCode = event.keyCode
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) {
            // Volume keys drive the music stream while a Steam session runs in front.
            if (SessionState.mode == "steam" && SessionState.running && SessionState.firstFrameSeen &&
                !SessionState.suspended && !ended && !pipUi && !menuOwnsController && !pcKeyboardOpen &&
                !achievementsOpen && !gestureSettingsOpen && !inputSettingsOpen && !appTextFocus &&
                window.decorView.hasWindowFocus()
            ) {
                val audio = getSystemService(AudioManager::class.java)
                if (SteamVolumeKeys.dispatch(event, !audio.isVolumeFixed) {
                    // Flags 0: the stream is adjusted without showing the system volume panel.
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
                }) return true
            }
            // Volume keys that were not handled above always go to the default handling and never
            // reach the routing below.
            return super.dispatchKeyEvent(event)
        }
        // A key the pen stream already holds stays with it until released, whatever the pen mode
        // is now, so its down and up are never split.
        if (penStream.holdsKey(event)) return penStream.onKey(event)
        if (penSettings.mode != "touch" && PenStream.isPenKey(event)) return penStream.onKey(event)
        // The acceptance check is a lambda, so it is evaluated only when the air-trigger input
        // asks for it.
        if (airTriggerInput?.onKey(event) { physicalInputAccepted() && !pipUi && !appTextFocus } == true) return true
        if (appTextFocus) return super.dispatchKeyEvent(event)
        if (!pipUi) {
            if (physicalInputBindings?.onKey(event, physicalInputAccepted()) == true) return true
            if (physicalShortcuts.onKey(
                event,
                resumed && SessionState.running && !SessionState.suspended &&
                    (!menuOwnsController || event.keyCode != KeyEvent.KEYCODE_BUTTON_A) &&
                    (!menuOwnsController || !PhysicalShortcuts.isDrawerNavigationKey(event)) &&
                    (event.deviceId to event.keyCode) !in resumeKeysDown &&
                    (!::loading.isInitialized || (!loading.visible && !loading.ended)) &&
                    !pcKeyboardOpen &&
                    !achievementsOpen &&
                    !gestureSettingsOpen &&
                    !inputSettingsOpen,
                SessionState.mode == "steam",
            ) { action ->
                backTaps.cancel()
                if (!dockedMenuIdle) drawerControllerActive = true
                android.util.Log.i(
                    "SessionActivity",
                    "physical shortcut ${action.name} device=${event.deviceId} key=${event.keyCode} scan=${event.scanCode}",
                )
                when (action) {
                    PhysicalShortcutAction.STEAM -> sendSteamGuide()
                    PhysicalShortcutAction.QAM -> triggerSteamQam()
                    PhysicalShortcutAction.TALDEVIK ->
                        if (!dockedTouchOnly) drawerOpen = !drawerOpen
                }
            }) return true
        }

        // Log every Back press with the device it came from.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            android.util.Log.i(
                "SessionActivity",
                String.format(
                    java.util.Locale.ROOT,
                    "back key device=%d (%s) source=0x%x flags=0x%x",
                    event.deviceId,
                    event.device?.name,
                    event.source,
                    event.flags,
                ),
            )
        val externalMouseAvailable = !pipUi && !appTextFocus && !drawerOpen && !pcKeyboardOpen &&
            !achievementsOpen && !gestureSettingsOpen && !inputSettingsOpen && !SessionState.suspended &&
            (!::loading.isInitialized || (!loading.visible && !loading.ended))
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            MouseBackInput.isInjectedBack(event)) {
            // Keep conversion outcomes tied to one attributed physical Back event.
            lastExternalMouse = null
        }
        // Runs after the reset above, so a mouse recorded for this Back comes from this event's
        // conversion only.
        val mouseBackHandled = mouseBackInput.onKeyEvent(event, externalMouseAvailable)
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            MouseBackInput.isInjectedBack(event) && externalMouseAvailable) {
            val d = lastExternalMouse
            if (mouseBackHandled && d != null) {
                android.util.Log.i(
                    "SessionActivity",
                    String.format(
                        java.util.Locale.ROOT,
                        "injected Back right-click mouse=\"%s\" (%04x:%04x, id %d, sources 0x%x, external=%s, virtual=%s)",
                        d.name,
                        d.vendorId,
                        d.productId,
                        d.id,
                        d.sources,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) d.isExternal else true,
                        d.isVirtual,
                    ),
                )
            } else if (!mouseBackHandled) {
                android.util.Log.i(
                    "SessionActivity",
                    "injected Back no external mouse found",
                )
            }
        }
        if (mouseBackHandled) return true

        val qamAvailable = !pipUi && !appTextFocus &&
            (!menuOwnsController || backQamInput.awaitingTap) &&
            !pcKeyboardOpen && !achievementsOpen && !inputSettingsOpen && !gestureSettingsOpen &&
            SessionState.mode == "steam" && SessionState.running &&
            SessionState.firstFrameSeen && !SessionState.suspended && padBridge?.canHoldQam() == true
        if (backQamInput.onKeyEvent(event, qamAvailable)) {
            backTaps.cancel()
            return true
        }

        // In the picture-in-picture UI, every key not taken above is consumed here.
        if (pipUi) return true

        // While a back-tap drawer gesture is pending, Back presses hold, complete or cancel it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && backTapOpenedDrawer && backTaps.pending) {
            when {
                event.action == KeyEvent.ACTION_DOWN -> backTaps.hold()
                event.action == KeyEvent.ACTION_UP && !event.isCanceled -> backTaps.tap()
                event.action == KeyEvent.ACTION_UP -> backTaps.cancel()
            }
            return true
        }
        // Joy-Con keys are remapped first and the remapped event is dispatched again.
        val joyConAwareEvent = JoyCon.normalize(event)
        if (joyConAwareEvent != event)
            // The remapped event is dispatched again, and the original event goes no further here.
            return dispatchKeyEvent(joyConAwareEvent, orderedImeKey)
        val controllerEvent = PadBridge.isControllerKeyEvent(event)
        // While a menu or overlay owns the controller, the pad bridge only sees the key with its input disabled.
        if (controllerEvent &&
            (menuOwnsController || pcKeyboardOpen || achievementsOpen || inputSettingsOpen ||
                gestureSettingsOpen || SessionState.suspended)
        ) {
            // There is no return after this, so the event keeps going through the checks below.
            padBridge?.inputEnabled = false
            padBridge?.onKeyEvent(event)
        }
        if (controllerEvent && event.action == KeyEvent.ACTION_DOWN && !dockedMenuIdle) {
            // Focus moves to the drawer only on the first controller press after drawer control
            // was inactive.
            if (menuOwnsController && !drawerControllerActive) focusDrawer()
            drawerControllerActive = true
        }
        // B on the loading screen stops the session.
        if (controllerEvent && event.keyCode == KeyEvent.KEYCODE_BUTTON_B && ::loading.isInitialized &&
            loading.visible && !loading.ended && !drawerOpen
        ) {
            // Only the first down stops the session. Repeats and the up are still consumed, so the
            // B does not leak elsewhere.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                SessionService.stop(this)
                finish()
            }
            return true
        }
        // After the session ended, B or Back closes the Activity.
        if (::loading.isInitialized && loading.ended) {
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B || event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) finish()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        // Select and Start open Steam's guide and QAM while the menu owns the controller in Steam mode;
        // a key pressed that way stays routed here until it is released.
        val drawerShortcutKey = event.deviceId to event.keyCode
        if (controllerEvent && (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                event.keyCode == KeyEvent.KEYCODE_BUTTON_START) &&
            (menuOwnsController && SessionState.mode == "steam" ||
                drawerShortcutKey in drawerShortcutKeysDown)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Added on every down, including repeats. The set keeps one entry per device and
                // key.
                drawerShortcutKeysDown.add(drawerShortcutKey)
                if (event.repeatCount == 0) {
                    // Release the held drawer direction before opening Steam UI.
                    releaseDrawerDirection()
                    if (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) sendSteamGuide()
                    else triggerSteamQam()
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                drawerShortcutKeysDown.remove(drawerShortcutKey)
            }
            return true
        }
        // The open drawer takes controller keys when the menu owns the controller, and other keys
        // except Back in touch-only docked mode.
        if (drawerOpen &&
            (menuOwnsController || (!controllerEvent && (!dockedTouchOnly || event.keyCode != KeyEvent.KEYCODE_BACK)))
        ) {
            if (controllerEvent && (event.keyCode == KeyEvent.KEYCODE_BUTTON_L1 || event.keyCode == KeyEvent.KEYCODE_BUTTON_R1)) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val pages = sessionDrawerPages(achievementsInFront != null)
                    // R1 steps one tab forward and L1 one tab back. The available pages depend on
                    // whether achievements are in front.
                    drawerPage = step(
                        strip(pages),
                        tabFor(pages, drawerPage),
                        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_R1) 1 else -1,
                    )
                    releaseDrawerDirection()
                }
                return true
            }
            val consumed = dispatchToDrawer(event)
            if (event.action == KeyEvent.ACTION_DOWN)
                android.util.Log.i(
                    "SessionActivity",
                    "drawer key=${KeyEvent.keyCodeToString(event.keyCode)} " +
                        "handled=$consumed viewFocused=${sessionOverlay.hasFocus()}",
                )
            // B or Back closes the drawer layer if nothing in the drawer took it, and releases any held direction.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B || event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (!consumed && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    // With an inner drawer layer open, Back asks that layer to close instead of
                    // closing the whole drawer.
                    if (drawerLayerOpen) drawerBackRequests++ else drawerOpen = false
                // The held direction is released on both down and up of B or Back, whether or not
                // the drawer consumed the key.
                releaseDrawerDirection()
            }
            return true
        }

        val modeKey = event.keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_START ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE ||
            HomeGuideInput.isHome(event.keyCode)
        val resumeKey = event.deviceId to event.keyCode
        // Checking membership as well as suspension matters: after resume, suspended is already
        // false, but the held key's repeats and up must still land here.
        if (controllerEvent && modeKey && (SessionState.suspended || resumeKey in resumeKeysDown)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                resumeKeysDown.add(resumeKey)
                // Only the first down while suspended resumes. Later repeats only keep the key
                // recorded.
                if (event.repeatCount == 0 && SessionState.suspended) SessionService.resume(this)
            } else if (event.action == KeyEvent.ACTION_UP) {
                resumeKeysDown.remove(resumeKey)
            }
            return true
        }

        if ((pcKeyboardOpen || achievementsOpen || inputSettingsOpen) && controllerEvent)
            // Open overlays receive controller keys through normal view dispatch, ahead of the
            // desktop, pad mouse and pad bridge.
            return super.dispatchKeyEvent(event)
        // Non-controller keys go to the top desktop while it holds focus.
        if (!controllerEvent && event.keyCode != KeyEvent.KEYCODE_BACK && sendToTopDesktop(event)) return true

        if (joyConVr?.onKeyEvent(event) == true) return true

        // In pad-mouse mode controller keys drive the mouse first.
        if (controllerEvent && event.keyCode != KeyEvent.KEYCODE_BACK && padMouseMode() && padMouse.onKey(event)) return true

        // Every key except Back is offered to the pad bridge.
        if (event.keyCode != KeyEvent.KEYCODE_BACK && padBridge?.onKeyEvent(event) == true) {
            return true
        }

        // Non-controller keys go to the guest compositor; Back only when it is a keyboard Escape.
        val routeKey = event.keyCode != KeyEvent.KEYCODE_BACK ||
            GuestKeys.isKeyboardEscape(event.keyCode, event.scanCode)
        if (CompositorHost.isStarted() && routeKey && !controllerEvent) {
            // Auto-repeat downs are consumed without reaching the guest. Only the first down and
            // the up are sent.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true
            // Events with device id 0 or negative get owner 16, and events from real devices get
            // owner 8.
            val owner = if (event.deviceId <= 0) 16 else 8
            if (GuestKeys.send(event) { key, down -> sendGuestKey(key, down, owner, orderedImeKey) }) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Top desktop: forward hardware keys while Android's tree holds focus. */
    private fun sendToTopDesktop(event: KeyEvent): Boolean {
        // An up goes to the top desktop only if its down did, whatever holds focus now. A down
        // goes there only while the top desktop is focused.
        val held = event.deviceId to event.keyCode
        val ownedByTop =
            if (event.action == KeyEvent.ACTION_UP) topDesktopKeys.remove(held)
            else topDesktopFocused()
        if (ownedByTop && super.dispatchKeyEvent(event)) {
            // A down is recorded only when the view tree consumed it. An unconsumed down leaves
            // its up to the other routes.
            if (event.action == KeyEvent.ACTION_DOWN) topDesktopKeys.add(held)
            return true
        }
        return false
    }

    private fun topDesktopFocused(): Boolean {
        if (!bottomOutputActive) return false
        // Walks up the parents of the focused view. With nothing focused, or with the bottom
        // output inactive, the top desktop is not focused.
        var view = currentFocus
        while (view != null) {
            if (view is BottomDesktopPanel) return true
            view = view.parent as? View
        }
        return false
    }
}
