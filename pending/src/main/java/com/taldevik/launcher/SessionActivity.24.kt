package com.taldevik.launcher

import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.ui.SessionTyping
import com.taldevik.launcher.ui.WowChat
import com.taldevik.launcher.ui.padKeysView
import com.taldevik.launcher.wayland.WaylandCompositor

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    companion object {
        private const val KEY_IME = 107
        private const val KEY_ESC = 111
        private const val KEY_ENTER = 66
    }

    private var started = false
    private lateinit var sessionRoot: FrameLayout
    private var unfoldedColumn: LinearLayout? = null
    private var unfoldedKeys: android.view.View? = null
    private var unfoldedDeckSurface: InputSurfaceView? = null
    private var gamePanelPending: Boolean = false
    private var typingReturnMode: SecondScreenMode? = null
    var secondScreenPresentation: SecondScreenPresentation? = null
    private var wowChatBottom: SecondScreenPresentation? = null
    private var fieldKeyboardOnPrimary: Boolean = false
    private var fieldKeyboardImeShown: Boolean = false
    private var pendingFieldKeyboard: Boolean = false
    private var primaryInputLayout: SavedInputLayout? = null
    private var deckPanelLayouts: Map<DeckPanel, SavedInputLayout> = mapOf()
    private val orderedImeKeySender: (Int, Boolean) -> Unit
    private var keyboard: KeyboardHost? = null
    lateinit var surfaceView: SurfaceView
    var padBridge: PadBridge? = null
    val uiHandler: Handler
    private lateinit var displayManager: DisplayManager

    private fun applyUnfoldedControls() {
        if (!this::sessionRoot.isInitialized) return
        val width = rootContentWidth()
        val fullHeight = rootContentHeight()
        val below = controlsBelowWanted()
        val outputAspect = if (below && !SessionState.followScreen) {
            val (outWidth, outHeight) = outputSize()
            // The height is clamped to at least 1 so a zero output height cannot divide by zero;
            // the aspect stays 0f when controls are not below or the game follows the screen.
            outWidth.toFloat() / outHeight.coerceAtLeast(1)
        } else 0f
        val gameHeight = if (below) {
            SessionDisplay.unfoldedGameHeight(width, fullHeight, outputAspect = outputAspect)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Layout params are replaced only when the height changes, which avoids needless relayouts
        // and repeated log lines.
        if ((surfaceView.layoutParams as FrameLayout.LayoutParams).height != gameHeight) {
            surfaceView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                gameHeight,
                Gravity.TOP,
            )
            Log.i(
                "SessionActivity",
                if (below) {
                    "unfolded controls: game ${width}x$gameHeight, controls ${width}x${fullHeight - gameHeight}"
                } else {
                    "unfolded controls: game full screen"
                },
            )
        }
        val notFoldable = !SessionDisplay.foldable(this)
        val kit = PadKit.forOverlay(this, primaryInputLayout)
        val panelDock =
            if (SessionState.deckPad && (kit == null || kit.steam)) {
                OnScreenLayout.Dock.deck(notFoldable, deckPanelLayouts[DeckPanel.GAMEPAD])
            } else {
                OnScreenLayout.Dock(notFoldable, false)
            }
        // An existing panel is torn down when controls no longer go below or its dock differs; a
        // changed dock is rebuilt just below.
        if (getUnfoldedPanel()?.takeIf { !below || it.dock != panelDock } != null) {
            sessionRoot.removeView(unfoldedColumn)
            unfoldedColumn = null
            unfoldedKeys = null
            unfoldedDeckSurface = null
            setUnfoldedDeckPanel(null)
            setUnfoldedPanel(null)
            // When controls are not below, nothing is rebuilt, so the overlay controls are
            // refreshed here; the rebuild path refreshes them itself.
            if (!below) updateOnScreenControls()
        }
        if (!below) return
        if (getUnfoldedPanel() == null) {
            val panel = OnScreenControls(this, padBridge, panelDock)
            panel.updateLayout(primaryInputLayout)
            val column = LinearLayout(this).apply {
                alpha = onScreenOpacityAlpha()
                orientation = LinearLayout.VERTICAL
                addView(
                    panel,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ),
                )
                val keys = padKeysView(
                    this@SessionActivity,
                    SessionState.mode == "steam",
                    { releasePads(); setDrawerOpen(true) },
                    this@SessionActivity::openBottomKeyboard,
                    this@SessionActivity::hidePrimaryKeyboard,
                )
                addView(
                    keys,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                unfoldedKeys = keys
            }
            // The column goes right after the game surface in child order, so it draws above it.
            sessionRoot.addView(
                column,
                sessionRoot.indexOfChild(surfaceView) + 1,
            )
            unfoldedColumn = column
            setUnfoldedPanel(panel)
            showUnfoldedDeckPanel()
            updateOnScreenControls()
        }
        // The controls take whatever height the game leaves, e.g. 2000 full height with a 1200
        // game height gives 800 at the bottom.
        unfoldedColumn?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            fullHeight - gameHeight,
            Gravity.BOTTOM,
        )
    }

    // Swaps the unfolded button panel for the chosen Deck panel's layout, if it has one.
    private fun showUnfoldedDeckPanel() {
        val column = unfoldedColumn
        val panel = getUnfoldedPanel()
        // A Deck panel is chosen only when a column exists and the panel's dock has grips.
        val grip = SessionPrefs.deckPanel(this).takeIf { column != null && panel?.dock?.grips == true }
        setUnfoldedDeckPanel(grip)
        // The GAMEPAD choice keeps the button panel, so it never maps to a surface layout.
        val layout = grip?.takeUnless { it == DeckPanel.GAMEPAD }?.let { deckPanelLayouts[it] }
        // The tag holds the layout shown now; the same layout is not rebuilt.
        if (layout != null && unfoldedDeckSurface?.tag == layout) return
        // The old surface lets go of held inputs before removal so none stay pressed.
        unfoldedDeckSurface?.let {
            it.releaseInputs()
            column?.removeView(it)
        }
        unfoldedDeckSurface = null
        if (column == null || panel == null) return
        if (layout == null) {
            panel.visibility = android.view.View.VISIBLE
            return
        }
        // The panel lets go of held inputs before the surface takes its place.
        panel.releaseAll()
        panel.visibility = android.view.View.GONE
        val surface = InputSurfaceView(
            this,
            padBridge,
            layout.elements,
            InputRole.PRIMARY,
            layout.style,
            true,
        )
        surface.tag = layout
        // The surface sits right after the hidden panel with the same weight, taking its space.
        column.addView(
            surface,
            column.indexOfChild(panel) + 1,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        unfoldedDeckSurface = surface
    }

    private fun bottomKeyboardPresentation(): SecondScreenPresentation? {
        if (!started) return null
        val chosen = secondScreenPresentation
        // When the chosen presentation has no keyboard and the drawer docks, the session's display
        // is switched to keyboard and trackpad mode.
        if (chosen?.showsKeyboard != true && dockDrawer()) {
            val display = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId)
                ?: return null
            // With the game on the bottom, another selected display is left alone.
            if (
                gameOnBottom &&
                selectedSecondScreenDisplay != display.displayId
            ) return null
            if (drawerOpen || drawerPinned) {
                setDrawerOpen(false)
            }
            // The previous mode is kept so it can be restored once the bottom keyboard closes.
            typingReturnMode = secondScreenMode
            selectedSecondScreenDisplay = display.displayId
            selectSecondScreenMode(SecondScreenMode.KEYBOARD_TRACKPAD)
        }
        return secondScreenPresentation
            ?.takeIf { it.showsKeyboard && it.display != null }
    }

    internal fun openBottomKeyboard() {
        val presentation = bottomKeyboardPresentation() ?: run {
            // Without a bottom keyboard, the primary keyboard is requested and deferred until the
            // window has focus.
            if (keyboardBelongsOnPrimary()) {
                pendingFieldKeyboard = true
                retryFieldKeyboard(hasWindowFocus())
            }
            return
        }
        pendingFieldKeyboard = false
        // The primary keyboard is hidden first so two keyboards are not up at once.
        if (fieldKeyboardOnPrimary) hidePrimaryKeyboard()
        presentation.requestKeyboard(true)
        SessionTyping.focusDisplay(this, presentation.display.displayId)
    }

    private fun keyboardBelongsOnPrimary(): Boolean =
        SecondScreenDisplays.keyboardOnPrimary(
            gameOnBottom = gameOnBottom,
            selectedDisplayId = selectedSecondScreenDisplay,
            secondScreenDisplayIds = secondScreenDisplays.map { it.id },
            foldableFunction2 = DualScreen::foldable,
        )

    private fun retryFieldKeyboard(hasFocus: Boolean) {
        // The pending request is used once, only with window focus, while resumed and outside
        // picture-in-picture.
        if (!pendingFieldKeyboard || !hasFocus || !resumed || pipUi) return
        pendingFieldKeyboard = false
        // Placement is checked again since it may have changed while pending.
        if (!keyboardBelongsOnPrimary()) return
        fieldKeyboardOnPrimary = true
        fieldKeyboardImeShown = keyboard?.hideMeansDismissal ?: false
        keyboard?.show()
    }

    internal fun onGameTextField(focused: Boolean) {
        // Any other case, including a focused field in another game, closes the chat.
        if (focused && WowChat.isWow(AgentGuest.gameProgram)) {
            if (resumed && !pipUi && !pcKeyboardOpen &&
                resources.configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                // Without an exposed hardware keyboard, the chat sheet takes the primary keyboard's place.
                hidePrimaryKeyboard()
                wowChat.chatOpened()
            }
            return
        }
        wowChat.chatClosed()
    }

    internal fun placeWowChat() {
        val request = wowChat.request != null
        val presentation = wowChatBottom
        // The chat is off the top by default and goes there only when no bottom presentation can
        // hold it.
        setWowChatOnTop(false)
        if (request && presentation == null) {
            val chosen = bottomKeyboardPresentation() ?: run {
                setWowChatOnTop(true)
                return
            }
            wowChatBottom = chosen
            chosen.showChat({
                // The identity check keeps a late dismissal of an older presentation from clearing
                // a newer one.
                if (wowChatBottom === chosen) {
                    wowChatBottom = null
                    setWowChatOnTop(wowChat.request != null)
                }
            }) {
                // The sheet is composed in the presentation, so these owners are passed in from
                // the activity.
                CompositionLocalProvider(
                    LocalActivityResultRegistryOwner provides this,
                    LocalOnBackPressedDispatcherOwner provides this,
                ) {
                    AppTheme {
                        WowChatSheet(
                            wowChat,
                            onSend = { text, erase -> sendWowChat(text, erase) },
                            onCancel = { cancelWowChat() },
                        )
                    }
                }
            }
            SessionTyping.focusDisplay(this, chosen.display.displayId)
        } else if (!request && presentation != null) {
            wowChatBottom = null
            presentation.hideChat()
            // The bottom keyboard is reported closed only when this presentation is still the
            // current one.
            if (secondScreenPresentation === presentation) {
                bottomKeyboardClosed()
            }
        }
    }

    internal fun sendWowChat(text: String, replace: Boolean) {
        val keys = keyboard ?: return
        // Replacing first selects the field's text; otherwise the field is ended before sending.
        if (replace) {
            selectGameField()
            if (text.isEmpty()) keys.tap(67)
        } else {
            endGameField()
        }
        // Empty text sends Enter alone; other text is committed and submitted through the
        // compositor.
        if (text.isEmpty()) {
            keys.tap(KEY_ENTER)
        } else {
            WaylandCompositor.textInputCommitAndSubmit(text)
        }
        // Ends the game's text field if it is still open after sending.
        uiHandler.postDelayed({
            if (AgentGuest.gameTextField && WowChat.isWow(AgentGuest.gameProgram)) endGameField()
        }, 200L)
    }

    /**
     * A press and then a release of the same key.
     */
    private fun endGameField() = orderedImeKeySender(KEY_IME, true).also { orderedImeKeySender(KEY_IME, false) }

    private fun selectGameField(copy: Boolean = false) {
        WaylandCompositor.nativeSelectGameField(copy)
    }

    internal fun readGameField(done: (String?) -> Unit) {
        // The field is only ended while the same chat request is still open.
        val request = wowChat.request
        // The request is compared by identity so a newer chat request is not affected.
        val stillOpen = { wowChat.request === request && AgentGuest.gameTextField }
        // The capture is set up before the field is selected with copy.
        sessionClipboard.captureGuest(600L, {
            if (stillOpen()) endGameField()
        }) { text ->
            if (text != null && stillOpen()) endGameField()
            // done is called even when no text was captured.
            done(text)
        }
        selectGameField(copy = true)
    }

    internal fun cancelWowChat() {
        keyboard?.tap(KEY_ESC)
    }

    internal fun bottomKeyboardClosed() {
        SessionTyping.returnFocus(this, taskId)
        val mode = typingReturnMode ?: return
        typingReturnMode = null
        // The restore runs on a later pass and switches back only if the mode is still keyboard
        // and trackpad, so another choice made since is kept.
        uiHandler.post {
            if (secondScreenMode == SecondScreenMode.KEYBOARD_TRACKPAD) {
                selectSecondScreenMode(mode)
            }
            if (gamePanelPending) restoreGamePanel(gestureGame)
        }
    }

}
