/*
 * Builds the Compose layer drawn over a running session, almost entirely from fields on the
 * SessionActivity and the shared SessionState. Each call to invoke reads those fields and shows or
 * hides overlays, and the callbacks it hands out write back to the same fields, which changes what
 * the next composition shows. LaunchedEffects pass changes in the drawer, keyboard, achievements,
 * focus and pause state on to activity handlers. The screen-key picker and editor share
 * screenKeyBind, screenKeyDir and screenKeyEdit, and each editor action changes screenKeys and
 * then reads the key's state back. Steam import answers are sent on a worker thread and applied on
 * the UI thread.
 */
package com.taldevik.launcher

import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.ScreenKey
import com.taldevik.launcher.input.exportScreenLayout
import com.taldevik.launcher.input.importScreenLayout
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.session.SteamImportPrompt
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.ui.AchievementNotificationOverlay
import com.taldevik.launcher.ui.CursorOverlay
import com.taldevik.launcher.ui.DrawerCornerTap
import com.taldevik.launcher.ui.FloodSpread
import com.taldevik.launcher.ui.GestureFeedback
import com.taldevik.launcher.ui.GlassesCornerButton
import com.taldevik.launcher.ui.GlassesRecenterButton
import com.taldevik.launcher.ui.HudText
import com.taldevik.launcher.ui.LaunchFlood
import com.taldevik.launcher.ui.LoadingOverlay
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.PcKeyboard
import com.taldevik.launcher.ui.ScreenKeyEditor
import com.taldevik.launcher.ui.ScreenKeyPicker
import com.taldevik.launcher.ui.ScreenLayoutPanel
import com.taldevik.launcher.ui.SessionAchievements
import com.taldevik.launcher.ui.SessionDrawerPage
import com.taldevik.launcher.ui.SessionPausedOverlay
import com.taldevik.launcher.ui.SteamImportDialog
import com.taldevik.launcher.ui.ThrobberSpot
import com.taldevik.launcher.ui.InputSurface
import com.taldevik.launcher.ui.TouchGestureDialog
import com.taldevik.launcher.ui.TrackingRecoveryView
import com.taldevik.launcher.ui.WowChatChoiceDialog

/**
 * Compose content drawn over the running session: cursor, HUD, glasses controls, loading and pause
 * overlays, on-screen key editing and the leave/quit floods.
 */
internal class SessionOverlayContent(
    private val activity: SessionActivity,
    private val view: ComposeView,
) {
    /**
     * Emits every session overlay in a fixed order, with each block gated on activity or
     * SessionState flags; several blocks also check that the drawer, PC keyboard and loading
     * screen are all closed, so they never compete with those layers.
     */
    @Composable
    operator fun invoke() {
        // The cursor position goes in as a lambda, so it is read when the cursor is drawn rather
        // than captured at composition time.
        CursorOverlay(
            { activity.cursorPos },
            activity.cursorVisible,
            view.resources.displayMetrics.density,
            activity.cursorImage,
            activity.cursorHotX,
            activity.cursorHotY,
            activity.cursorImageScale,
        )
        // The memory HUD is only composed when its text is non-empty.
        if (activity.memoryHud.text.length > 0) {
            HudText(activity.memoryHud.text, activity.hudColor, activity.hudOpacity)
        }
        // The phone-side glasses panel replaces the corner buttons while glasses output is active and nothing covers it.
        val glassesUsable = activity.glassesOutputActive && !activity.loading.visible && !activity.drawerOpen && !activity.pcKeyboardOpen
        if (glassesUsable) {
            activity.GlassesPhonePanel(activity.glasses, activity.steamVrStatus == SteamVr.Status.RUNNING, activity.headTracking)
        }
        // The update block runs on recomposition; its second argument is true only when the
        // glasses are usable and in SBS mode while glasses output is off.
        if (activity.trackingRecovery != null && !activity.drawerOpen && !activity.pcKeyboardOpen && !activity.loading.visible) {
            AndroidView(
                factory = { context -> TrackingRecoveryView(context) },
                modifier = Modifier.fillMaxSize(),
                update = { recoveryView ->
                    recoveryView.update(
                        activity.trackingRecovery,
                        !activity.glassesOutputActive && activity.glasses.usable && activity.glasses.sbs,
                    )
                },
            )
        }
        // The recenter button needs head tracking and glasses in use, and only appears when the
        // phone-side glasses panel is not already showing.
        if (!glassesUsable && GlassesRendering.usesGlasses(activity.glasses, activity.glassesOutputActive, activity.steamVrStatus == SteamVr.Status.RUNNING) && activity.headTracking && !activity.drawerOpen && !activity.pcKeyboardOpen && !activity.loading.visible) {
            // Without controller settings the button falls back to the tint rgb(90, 160, 255) and
            // opacity 100; magnetColor carries that opacity value.
            val tint = activity.controllerSettings?.tint ?: AndroidColor.rgb(90, 160, 255)
            val magnetColor = activity.controllerSettings?.opacity ?: 100
            // Joy-Con recentering is only offered while SteamVR tracks the Joy-Cons as spatial controllers.
            val joyConRecenter: (() -> Unit)? =
                if (activity.steamVrStatus == SteamVr.Status.RUNNING && activity.glasses.usesSpatialControllers(activity.glassesSettings) && activity.glassesSettings.joyConTracking) {
                    // If joyConVr is null this yields null even when the other conditions hold, so
                    // the button has no Joy-Con action.
                    activity.joyConVr?.let { joyCon -> { joyCon.recenter() } }
                } else {
                    null
                }
            GlassesRecenterButton(tint, magnetColor, joyConRecenter, { activity.headTracker?.recenter() })
        }
        // The corner button needs only glasses present; tapping it sets the drawer page before
        // opening, so the drawer opens straight on the glasses page.
        if (!glassesUsable && activity.glasses.present && !activity.drawerOpen && !activity.pcKeyboardOpen && !activity.loading.visible) {
            GlassesCornerButton(
                activity.glassesSlot,
                activity.controllerSettings?.tint ?: AndroidColor.rgb(90, 160, 255),
                activity.controllerSettings?.opacity ?: 100,
                {
                    activity.drawerPage = SessionDrawerPage.GLASSES
                    activity.drawerOpen = true
                },
            )
        }
        // The loading state is read into locals and passed in the order LoadingOverlay takes them.
        if (activity.loading.visible) {
            val step = activity.loading.step
            val pct = activity.loading.percent
            val elapsed = activity.loading.elapsed
            val hint = activity.loading.hint
            val ended = activity.loading.ended
            val topic = activity.loading.topic
            val readable = activity.loading.readable
            LoadingOverlay(
                step, pct, elapsed, hint, ended, topic, readable,
                activity.loadingTitle(),
                activity.loadingMode() == "steam",
                {
                    // Cancelling stops the session service first and then finishes the activity.
                    SessionService.stop(activity)
                    activity.finish()
                },
                activity.loading.endedDetail,
                { activity.retrySession() },
                if (activity.repairOffered) { { activity.repairRuntime() } } else null,
                { activity.shareCurrentSessionLogs() },
                { activity.finish() },
                activity.floodColor?.let { Color(it) },
                {
                    // When the overlay's flood finishes, floodColor is cleared and the window
                    // background is replaced with a fixed solid color.
                    activity.floodColor = null
                    activity.window.setBackgroundDrawable(ColorDrawable(-16777216))
                },
            )
        }
        // Runs on first composition and again each time the guest focus revision changes.
        LaunchedEffect(AgentGuest.focusRevision) {
            activity.onGuestFocusChanged()
        }
        // Touch passthrough is recomputed whenever any of these keys changes, including pause
        // state from SessionState.
        LaunchedEffect(activity.drawerOpen, activity.pcKeyboardOpen, activity.achievementsOpen, activity.gestureSettingsOpen, activity.pipUi, SessionState.suspended) {
            activity.updateTouchPassthrough()
        }
        GestureFeedback(activity.recognizedGesture)
        // The Unit key starts the watcher once; it stays active until this content leaves
        // composition.
        LaunchedEffect(Unit) {
            activity.watchSteamImportPrompts()
        }
        // The import question waits until the loading screen is gone.
        val ask = activity.steamImportAsk?.takeIf { !activity.loading.visible }
        if (ask != null) {
            // Keying on the prompt token gives each new prompt a fresh dialog, so remembered state
            // from an earlier prompt does not carry over.
            key(ask.token) {
                SteamImportDialog(ask.games, { allow: Boolean -> answerSteamImport(ask, allow) })
            }
        }
        if (activity.inputSettingsOpen) {
            // The in-session input settings; the surface goes transparent while its layout
            // editor is open.
            InputSurface(
                remember { mutableStateOf(false) },
                { activity.inputSettingsOpen = false },
                { activity.refreshInputProfile() },
            )
        }
        if (activity.gestureSettingsOpen) {
            TouchGestureDialog(
                activity.gestureGame,
                { activity.gestureSettingsOpen = false },
                {
                    // Saving closes the dialog and reloads the gesture config; the plain dismiss
                    // above only closes it.
                    activity.gestureSettingsOpen = false
                    activity.refreshGestureConfig()
                },
            )
        }
        if (activity.screenKeyPickerOpen) {
            val screenKeyDir = activity.screenKeyDir
            // A direction slot shows its single bound code; otherwise the key's whole binding is shown.
            val currentNames: List<Int> = if (screenKeyDir != null) {
                // For example, with screenKeyDir 2 and codes [30, 31, 0, 32], the slot code is 0
                // and the list is empty; a slot code of 31 gives [31]. A missing slot or key also
                // counts as 0.
                val code = activity.screenKeyEdit?.codes?.getOrNull(screenKeyDir) ?: 0
                listOfNotNull(if (code == 0) null else code)
            } else {
                activity.screenKeyBind ?: emptyList()
            }
            ScreenKeyPicker(
                {
                    activity.screenKeyPickerOpen = false
                    activity.screenKeyBind = null
                    activity.screenKeyDir = null
                },
                { codes: List<Int> ->
                    val bind = activity.screenKeyBind
                    // Three outcomes: a direction slot on an existing key takes the last picked
                    // code (0 if none was picked), a plain rebind replaces the key's codes, and
                    // with no bound key a new key is added.
                    if (screenKeyDir != null && bind != null) {
                        activity.screenKeys?.let { keys ->
                            keys.setDirection(bind, screenKeyDir, codes.lastOrNull() ?: 0)?.let { activity.screenKeyEdit = it }
                        }
                    } else if (bind != null) {
                        activity.screenKeys?.let { keys ->
                            keys.setCodes(bind, codes)?.let { activity.screenKeyEdit = it }
                        }
                    } else {
                        // A new key is added and the editor opens on it at once, looked up by the
                        // picked codes.
                        activity.screenKeys?.add(codes)
                        activity.screenKeyEdit = activity.screenKeys?.stateOf(codes)
                    }
                    // The picker state is reset in every branch, so the next opening starts
                    // without a bound key or direction.
                    activity.screenKeyPickerOpen = false
                    activity.screenKeyBind = null
                    activity.screenKeyDir = null
                },
                currentNames,
            )
        }
        // The editor's callbacks capture id and find the key by its codes.
        val id = activity.screenKeyEdit
        if (id != null) {
            ScreenKeyEditor(
                id.codes, id.y, id.size, id.opacity, id.shape, id.toggle, id.labels, id.text,
                id.image.length > 0,
                { size: Int ->
                    activity.screenKeys?.resize(id.codes, size)
                    // Every edit re-reads the key state, so the editor shows what screenKeys
                    // actually stored; if screenKeys is null this sets screenKeyEdit to null and
                    // the editor closes.
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { opacity: Float ->
                    activity.screenKeys?.setOpacity(id.codes, opacity)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { shape: Int ->
                    activity.screenKeys?.setShape(id.codes, shape)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { toggle: Boolean ->
                    activity.screenKeys?.setToggle(id.codes, toggle)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { labels: Boolean ->
                    activity.screenKeys?.setLabels(id.codes, labels)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { text: String ->
                    activity.screenKeys?.setText(id.codes, text)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                { image: String ->
                    activity.screenKeys?.setImage(id.codes, image)
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                {
                    // Clearing the image is done by setting an empty image string.
                    activity.screenKeys?.setImage(id.codes, "")
                    activity.screenKeyEdit = activity.screenKeys?.stateOf(id.codes)
                },
                {
                    // Rebinding the whole key clears any direction, so the picker confirm takes
                    // the setCodes branch.
                    activity.screenKeyBind = id.codes
                    activity.screenKeyDir = null
                    activity.screenKeyPickerOpen = true
                },
                {
                    // The soft keyboard would cover the label field while it is being edited.
                    activity.screenKeyTextFocus = true
                    // The keyboard hides only if one exists; screenKeyTextFocus is set either way.
                    activity.keyboard?.hide()
                },
                { activity.screenKeyTextFocus = false },
                { dir: Int -> bindScreenKeyDirection(id, dir) },
                {
                    // Deleting the key also closes the editor.
                    activity.screenKeys?.remove(id.codes)
                    activity.screenKeyEdit = null
                },
                {
                    // Done clears the edit state and text focus and also deselects the key on the
                    // key layer.
                    activity.screenKeyEdit = null
                    activity.screenKeyTextFocus = false
                    activity.screenKeys?.deselect()
                },
            )
        }
        if (activity.screenLayoutsOpen) {
            ScreenLayoutPanel(
                activity.screenLayoutNames,
                { name: String ->
                    activity.screenKeys?.let { keys ->
                        ControllerPrefs.saveScreenLayout(activity, name, keys.export())
                    }
                    // The name list is re-read after saving, so a new name appears in the panel.
                    activity.screenLayoutNames = activity.layoutNames()
                },
                { name: String ->
                    ControllerPrefs.screenLayouts(activity)[name]?.let { layout ->
                        activity.screenKeys?.load(layout)
                    }
                    // The panel closes even if no layout with that name was found and nothing was
                    // loaded.
                    activity.screenLayoutsOpen = false
                },
                { name: String ->
                    ControllerPrefs.deleteScreenLayout(activity, name)
                    activity.screenLayoutNames = activity.layoutNames()
                },
                { text: String ->
                    // Fall back to the view width until the key layer has been measured.
                    val width = (activity.screenKeys?.width ?: 0).takeIf { it > 0 }
                    // The import uses the measured key-layer width when it is positive; for
                    // example, a width of 0 before measuring falls back to the display width in
                    // pixels.
                    val imported = importScreenLayout(
                        text,
                        width ?: view.resources.displayMetrics.widthPixels,
                        view.resources.displayMetrics.density,
                    )
                    // A failed import returns null and leaves the panel open with the current keys
                    // untouched.
                    if (imported != null) {
                        activity.screenKeys?.load(ControllerPrefs.encodeScreenKeys(imported))
                        activity.screenLayoutsOpen = false
                    }
                },
                {
                    // Export decodes the layer's own serialized keys and then formats them for the
                    // same width and density that import uses.
                    val width = (activity.screenKeys?.width ?: 0).takeIf { it > 0 }
                        ?: view.resources.displayMetrics.widthPixels
                    exportScreenLayout(
                        ControllerPrefs.decodeScreenKeys(activity.screenKeys?.export() ?: ""),
                        width,
                        view.resources.displayMetrics.density,
                    )
                },
                { activity.screenLayoutsOpen = false },
            )
        }
        LaunchedEffect(activity.drawerOpen) {
            activity.onDrawerToggled()
        }
        // Glasses control counts only when the glasses are both usable and controllable.
        val glassesControl = activity.glasses.usable && activity.glasses.canControl
        val steamVrSession = SessionState.steamVr
        // Polling is wanted when SteamVr.shouldPoll says so, or while the drawer shows its VR
        // page.
        val poll = SteamVr.shouldPoll(activity.steamVrStatus, activity.cardboard.enabled, activity.steamVrSwitchedPicture, glassesControl, steamVrSession) ||
            (activity.drawerOpen && activity.drawerPage == SessionDrawerPage.VR)
        // The effect restarts when poll flips; a change to false cancels the running poll, and
        // only true starts a new one.
        LaunchedEffect(poll) {
            if (poll) {
                activity.pollSteamVrStatus()
            }
        }
        // Achievements for the front game are refreshed when the drawer or sheet toggles, focus
        // moves, or store achievements change.
        LaunchedEffect(activity.drawerOpen, activity.achievementsOpen, AgentGuest.focusRevision, StoreAchievements.revision) {
            activity.refreshAchievementsInFront()
        }
        LaunchedEffect(activity.pcKeyboardOpen) {
            activity.onPcKeyboardToggled()
        }
        // Overlay focus is updated after any of the three input-taking layers opens or closes.
        LaunchedEffect(activity.pcKeyboardOpen, activity.drawerOpen, activity.achievementsOpen) {
            activity.updateOverlayFocus()
        }
        // While the game shows on the bottom screen, the top screen holds the second-screen panel.
        if (activity.gameOnBottom) activity.SwappedTopPanel()
        // PC keyboard keys are forwarded only while the compositor is started; otherwise they are
        // dropped.
        if (activity.pcKeyboardOpen) {
            PcKeyboard(
                { code: Int, down: Boolean ->
                    if (CompositorHost.isStarted()) {
                        activity.sendGuestKey(code, down)
                    }
                },
                {
                    // Switching to the soft keyboard closes the PC keyboard and then toggles the
                    // soft keyboard.
                    activity.pcKeyboardOpen = false
                    activity.keyboard?.toggle()
                },
                { activity.pcKeyboardOpen = false },
            )
        }
        // With the drawer's corner tap setting on, a tap in the top-end corner opens the drawer.
        if (activity.cornerTap && !activity.drawerOpen) {
            DrawerCornerTap { activity.drawerOpen = true }
        }
        if (!activity.drawerDocked) {
            // The screen-effects target the drawer edits, and for "auto" the profile it was opened on.
            val target = if (activity.drawerOpen) activity.screenEffectsTarget else null
            val profileId = if (target == "auto") activity.currentScreenEffectsProfileId() else null
            activity.SessionMenu(false, profileId, target)
        }
        LaunchedEffect(activity.achievementsOpen) {
            activity.onAchievementsToggled()
        }
        // The achievements sheet needs both the open flag and a front game.
        val front = activity.achievementsInFront?.takeIf { activity.achievementsOpen }
        if (front != null) {
            SessionAchievements(front.game, front.title, activity::closeAchievements)
        }
        // WoW chat with no bottom screen to hold it: the question, then the sheet over the game.
        if (activity.wowChat.choosing) WowChatChoiceDialog(activity.wowChat)
        if (activity.wowChatOnTop) SessionActivityWowChatContent(activity).Content()
        AchievementNotificationOverlay()
        // With "auto" or "native" suspend the overlay only shows for manual pauses or failed resumes.
        val canOverlayPause = activity.suspendPolicy == "auto" || activity.suspendPolicy == "native"
        LaunchedEffect(SessionState.manualPause, SessionState.suspended) {
            activity.updatePausedFrame()
        }
        // The overlay only shows while the session is suspended.
        val overlay = SessionState.suspended && (!canOverlayPause || SessionState.resumeFailed || SessionState.manualPause)
        // Requested stays true from the resume request through the resume itself.
        val requested = SessionState.resumeRequested || SessionState.resuming
        val failures = SessionState.resumeFailures
        val pausedFrame = activity.pausedFrame
        val pauseAnimated = activity.pauseAnimated
        val pausedTitle = activity.pausedTitle()
        SessionPausedOverlay(
            overlay, requested, failures, pausedFrame, pauseAnimated, pausedTitle,
            { SessionService.resume(activity) },
            activity::quitPausedSession,
            {
                // Once the overlay is done with it, the captured frame and its request and
                // animation flags are cleared together.
                activity.pausedFrame = null
                activity.pausedFrameWanted = false
                activity.pauseAnimated = false
            },
        )
        // While loading is visible the flood starts from the throbber ball; when it has covered
        // the screen, completeLeave runs.
        if (activity.leaving) {
            FloodSpread(
                LocalPalette.current.signal,
                if (activity.loading.visible) ThrobberSpot.ball else null,
                { activity.completeLeave() },
            )
        }
        val quitFrom = activity.quitFrom
        if (quitFrom != null) {
            // The quit flood goes from the theme error color to that color moved 12% toward black.
            val error = MaterialTheme.colorScheme.error
            LaunchFlood(
                quitFrom,
                { },
                error to lerp(error, Color.Black, 0.12f),
                20.dp,
                { activity.finishFlooded() },
            )
        }
    }

    /**
     * Sends the answer on a worker thread. UI state changes only when the answer succeeds; on
     * failure the dialog stays up.
     */
    private fun answerSteamImport(ask: SteamImportPrompt.Ask, allow: Boolean) {
        val root = LinuxRuntime.rootDir(activity)
        Thread({
            if (SteamImportPrompt.answer(root!!, ask.token, allow)) {
                activity.runOnUiThread {
                    activity.steamImportAnswered = ask.token
                    // Only dismiss if a newer prompt hasn't replaced this one meanwhile.
                    if (activity.steamImportAsk?.token == ask.token) {
                        activity.steamImportAsk = null
                    }
                }
            }
        }, "steam-import-answer").start()
    }

    /**
     * Opens the picker for one direction slot of a key; the picker confirm then writes that slot
     * with setDirection.
     */
    private fun bindScreenKeyDirection(key: ScreenKey, dir: Int) {
        activity.screenKeyBind = key.codes
        activity.screenKeyDir = dir
        activity.screenKeyPickerOpen = true
    }
}
