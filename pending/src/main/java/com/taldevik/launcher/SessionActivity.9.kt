package com.taldevik.launcher

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.gpu.HeadTracker
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.VrControllers
import com.taldevik.launcher.session.SessionAchievementGame
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrPanels
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.GlassesPhoneActions
import com.taldevik.launcher.ui.GlassesPhonePanel as GlassesPhonePanelContent
import kotlinx.coroutines.delay

class SessionActivity :
    ComponentActivity(),
    SurfaceHolder.Callback,
    AgentPetHost,
    XrMenuHost {
    /** The on-screen touch gamepad. */
    private var onScreenControls: OnScreenControls? = null

    /** The bottom on-screen input controls. */
    private var bottomInputControls: OnScreenControls? = null

    /** The joycon to VR bridge. */
    private var joyConVr: JoyConVr? = null

    /** Follows the headset's movement; can be recentered from the phone panel. */
    private var headTracker: HeadTracker? = null

    /** The bridge that sends pad chords into the session. */
    private var padBridge: PadBridge? = null

    /** The keyboard for text fields. */
    private var keyboard: KeyboardHost? = null

    /** Whether the next keyboard open should target the field keyboard. */
    private var pendingFieldKeyboard = false

    /** Whether the flat field keyboard is currently on the primary window. */
    private var fieldKeyboardOnPrimary = false

    /** Updates the home-app flag and, while this is the home app, the launchable Android apps. */
    private fun refreshHomeApp() {
        // Re-read on every call, since the default home app can change while this runs.
        isHomeApp = HomeApp.isDefault(this)
        // Outside the home role the app list is kept empty.
        androidApps = if (isHomeApp) HomeApp.launchableApps(this) else emptyList()
    }

    /**
     * The phone panel for the glasses: model, battery and the glasses and VR actions. Actions that
     * need an interactive phone are left out otherwise.
     */
    @Suppress("ktlint:standard:function-naming")
    @Composable
    fun GlassesPhonePanel(
        state: GlassesState,
        interactive: Boolean,
        headTracking: Boolean,
    ) {
        // The handset battery as a level and temperature line, refreshed every 30 seconds. Null
        // while the level is unknown.
        val battery by produceState<String?>(null) {
            while (true) {
                // With a null receiver this registers nothing and only returns the last sticky
                // battery broadcast, or null when there is none.
                val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                val tempTenths = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                value =
                    if (level < 0) {
                        null
                    } else {
                        getString(
                            R.string.glasses_phone_battery,
                            level * 100 / scale.coerceAtLeast(1),
                            tempTenths / 10,
                        )
                    }
                // The loop ends only when produceState's coroutine is cancelled as the panel
                // leaves composition.
                delay(30_000)
            }
        }
        // The current VR controller settings, so the emulate row tracks what was set.
        val vr = VrControllers.settings.collectAsState().value
        GlassesPhonePanelContent(
            model = state.model,
            battery = battery,
            actions =
                GlassesPhoneActions(
                    // Recenter is only offered while head tracking is on.
                    onRecenter = if (headTracking) ({ headTracker?.recenter() }) else null,
                    onJoyConRecenter =
                        if (interactive && state.usesSpatialControllers(glassesSettings) &&
                            glassesSettings.joyConTracking
                        ) {
                            // Without a JoyCon bridge the action is null and the row is hidden.
                            joyConVr?.let { tracker -> { tracker.recenter() } }
                        } else {
                            null
                        },
                    // Opens the Steam menu, only offered in Steam mode.
                    onSteamGuide = if (interactive && SessionState.mode == "steam") ({ sendSteamGuide() }) else null,
                    // The stick switch, offered while VR controllers are emulated.
                    onSwitchSticks = if (interactive && vr.emulate != VrControllers.Emulate.OFF) ({ switchVrSticks() }) else null,
                    // The label names the current emulation mode.
                    emulateLabel =
                        getString(
                            when (vr.emulate) {
                                VrControllers.Emulate.OFF -> R.string.vr_controllers_off
                                VrControllers.Emulate.INDEX -> R.string.vr_controllers_index
                                VrControllers.Emulate.TOUCH -> R.string.vr_controllers_touch
                                VrControllers.Emulate.VIVE -> R.string.vr_controllers_vive
                            },
                        ),
                    onEmulate =
                        if (interactive) {
                            {
                                val modes = VrControllers.Emulate.entries
                                VrControllers.setEmulate(
                                    this@SessionActivity,
                                    modes[(vr.emulate.ordinal + 1) % modes.size],
                                )
                            }
                        } else {
                            null
                        },
                    // These two are always offered.
                    onToggleKeyboard = { togglePrimaryKeyboard() },
                    onDrawer = { setDrawerOpen(true) },
                    // Only offered on an interactive phone; leaves the XR menu and stops SteamVR.
                    onStopVr =
                        if (interactive) {
                            {
                                leaveXrMenu()
                                // The XR menu is left before SteamVR is told to stop.
                                steamVrAction("stop")
                            }
                        } else {
                            null
                        },
                    brightness = state.brightness,
                    brightnessMax = state.brightnessMax,
                    // Brightness is only adjustable when the glasses allow hardware control.
                    onBrightness =
                        if (state.canControl && state.hardwareControls) {
                            // Passed as a function reference, so the panel's chosen value goes
                            // straight to the glasses.
                            Glasses::setBrightness
                        } else {
                            null
                        },
                ),
        )
    }

    /** Asks the pad bridge to switch the VR controller sticks. */
    private fun switchVrSticks() {
        padBridge?.triggerVrStickSwitch()
    }

    /** Triggers Steam's menu inside the PC session, closing the drawer unless docked touch-only. */
    private fun sendSteamGuide() {
        // In docked touch-only use the drawer stays open.
        if (!dockedTouchOnly) setDrawerOpen(false)
        padBridge?.triggerSteamMenu()
    }

    /** Triggers Steam's Quick Access Menu, closing the drawer unless docked touch-only. */
    private fun triggerSteamQam() {
        if (!dockedTouchOnly) setDrawerOpen(false)
        padBridge?.triggerQam()
    }

    /** Dismisses the achievements panel. */
    fun closeAchievements() = setAchievementsOpen(false)

    /**
     * Which game stands in front right now, if any, with its achievements and unlocked count.
     *
     * Only in a running Steam session: the Steam agent's focus is matched to the cached library,
     * then to the game's store sidecar and achievements. Null when any step finds nothing.
     */
    fun resolveAchievementsInFront(): AchievementsInFront? {
        if (!SessionState.running || SessionState.mode != "steam") return null
        val focus = AgentGuest.focus(this) ?: return null
        // Library entries whose profile key is not a number are dropped; with duplicate keys the
        // later game wins.
        val games = LibraryCache.load(this).mapNotNull { game -> game.profileKey.toLongOrNull()?.let { it to game } }.toMap()
        val focusable =
            focus.optJSONArray("focusableApps")?.let { array -> List(array.length()) { array.optLong(it) } } ?: emptyList()
        val appId =
            SessionAchievementGame.activeAppId(
                if (focus.isNull("focusedApp")) null else focus.optLong("focusedApp"),
                focusable,
                games.keys,
            )
        val game = appId?.let { games[it] } ?: return null
        val store = Store.byId(game.source) ?: return null
        val storeId = game.storeId ?: return null
        val source = StoreAchievements.forSource(store.id) ?: return null
        val sidecar = StoreGameSidecar.find(this, store, storeId) ?: return null
        val resolved = StoreAchievements.Game.of(sidecar)
        // Cached achievements first, otherwise a fetch; nothing when neither yields a list.
        val entries = source.cached(this, resolved) ?: (source.fetch(this, resolved) as? StoreAchievements.Result.Found)?.list ?: return null
        // An empty list returns null, so no panel ever shows 0 of 0.
        if (entries.isEmpty()) return null
        // The pair is unlocked count to total, for example 12 to 40.
        return AchievementsInFront(resolved, sidecar.title, entries.count { it.unlocked } to entries.size)
    }

    /**
     * Toggles the PC keyboard panel, closing the drawer and the primary keyboard first. In XR the
     * game keyboard panel handles the toggle when it can.
     */
    fun togglePcKeyboard() {
        setDrawerOpen(false)
        // The drawer closes before the XR check, so it closes even when the XR panel takes the
        // toggle.
        if (XrPanels.toggleGameKeyboard(true)) return
        // The primary keyboard is hidden first so it and the PC keyboard are not shown together.
        hidePrimaryKeyboard()
        // Release any presses held on the on-screen controls.
        onScreenControls?.releaseAll()
        bottomInputControls?.releaseAll()
        pcKeyboardOpen = !pcKeyboardOpen
    }

    /** Shows the primary keyboard, unless the XR game keyboard panel handles it. */
    private fun showPrimaryKeyboard() {
        // The field flags are cleared before the XR check, so they reset on both paths.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        if (XrPanels.showGameKeyboard(false)) return
        keyboard?.show()
    }

    /** Toggles the primary keyboard, unless the XR game keyboard panel handles it. */
    fun togglePrimaryKeyboard() {
        // Clearing them keeps a later open from being routed to the field keyboard.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        if (XrPanels.toggleGameKeyboard(false)) return
        keyboard?.toggle()
    }

    /** Closes the primary keyboard and leaves the PC keyboard state untouched. */
    private fun hidePrimaryKeyboard() {
        // Hiding also drops any pending field-keyboard request.
        pendingFieldKeyboard = false
        fieldKeyboardOnPrimary = false
        keyboard?.hide()
    }

}
