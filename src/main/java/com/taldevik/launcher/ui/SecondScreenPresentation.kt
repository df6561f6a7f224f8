package com.taldevik.launcher.ui

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.SessionActivitySecondScreenMenu
import com.taldevik.launcher.SessionActivityCloseBottomPanelRef
import com.taldevik.launcher.SessionActivitySecondScreenDeckPanelRef
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.session.SessionPrefs

/**
 * The session's second (bottom) screen: a presentation on [display] that shows, for the chosen
 * [SecondScreenMode], a bar and its panel, the on-screen controls, the terminal, the dashboard
 * pages, or the session menu when it is docked there. It also hosts the keyboard and the chat
 * sheet when typing moves to this screen.
 */
internal class SecondScreenPresentation(
    private val activity: SessionActivity,
    display: Display,
    private val gameSource: () -> SurfaceView?,
    private val pages: () -> List<BottomPage>,
    private val actions: () -> BottomPageActions,
    private val bridge: PadBridge?,
    private val onSteam: () -> Unit,
    private val onMenu: () -> Unit,
    private val agentPet: @Composable () -> Unit,
    private val pagesPanel: (@Composable () -> Unit)?,
    private val onSwap: (() -> Unit)?,
    private val onUnpin: () -> Unit,
    private val panel: (SecondScreenMode) -> (@Composable () -> Unit)?,
    private val onPickMode: (SecondScreenMode) -> Unit,
    private val picker: (SecondScreenMode) -> ScreenPicker,
    private val onKeyboardClosed: () -> Unit,
) : Presentation(activity, display) {
    private var mode by mutableStateOf(SecondScreenMode.MENU)

    /** Whether the session menu is shown here (the drawer docked on this screen). */
    var menuShown by mutableStateOf(false)
        private set

    /** Whether this screen shows a keyboard: its keyboard and trackpad mode, or its keyboard up for a text field. */
    val showsKeyboard: Boolean
        get() = keyboardUp || (mode == SecondScreenMode.KEYBOARD_TRACKPAD && !menuShown)

    /** Whether this screen's keyboard is up for a text field. */
    private var keyboardUp by mutableStateOf(false)

    private var chat by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var chatDismissed: (() -> Unit)? = null

    /** Bumped to rebuild the controls after their layout changed. */
    private var controlsRevision by mutableIntStateOf(0)

    private var compose: ComposeView? = null
    private var keyboardHost: KeyboardHost? = null
    private var terminal: SessionTerminalPanel? = null

    /** The on-screen controls shown in a controls mode, null otherwise. */
    var controlsView: InputSurfaceView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.apply {
            // This window is a dialog, not the activity, so ComposeView finds lifecycle, view
            // models, saved state and back handling only through these owners.
            setViewTreeLifecycleOwner(activity)
            setViewTreeViewModelStoreOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setViewTreeOnBackPressedDispatcherOwner(activity)
        }
        keyboardHost = KeyboardHost(activity).apply { onImeChanged = { up -> if (!up && keyboardUp) closeFieldKeyboard() } }
        compose = ComposeView(activity).apply {
            isFocusable = true
            setContent {
                CompositionLocalProvider(LocalPresentationWindow provides true) {
                    // Qualified: inside apply, a bare Content() is the ComposeView's own, which calls this lambda again.
                    TaldeVikTheme { this@SecondScreenPresentation.Content() }
                }
            }
        }
        val root = android.widget.FrameLayout(activity)
        root.addView(keyboardHost, android.widget.FrameLayout.LayoutParams(1, 1))
        root.addView(compose)
        setContentView(root)
    }

    @Composable
    private fun Content() {
        val sheet = chat
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when {
                sheet != null -> sheet()
                menuShown || mode == SecondScreenMode.MENU -> SessionActivitySecondScreenMenu(activity)()
                else -> ModeContent(mode)
            }
        }
    }

    @Composable
    private fun ModeContent(mode: SecondScreenMode) {
        val bar = sessionBarModel(
            title = activity.getString(mode.label),
            onClose = SessionActivityCloseBottomPanelRef(activity),
            onMenu = onMenu,
            onSteam = onSteam,
            onQam = { activity.tapQam() },
            extras = listOfNotNull(onSwap?.let { BarExtra(activity.getString(R.string.swap_screens), R.drawable.ic_bottom_swap, onClick = it) }),
            tabs = if (mode == SecondScreenMode.DECK_CONTROLS) {
                deckPanelTabs(activity, SessionPrefs.deckPanel(activity), SessionActivitySecondScreenDeckPanelRef(activity))
            } else null,
            picker = picker(mode),
        )
        Column(Modifier.fillMaxSize()) {
            if (mode.hasBar) BottomScreenBar(bar)
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when {
                    mode.controls -> key(controlsRevision) {
                        AndroidView(
                            factory = { context ->
                                val layout = activity.secondaryInputLayout
                                InputSurfaceView(
                                    context, bridge, layout?.elements.orEmpty(), InputRole.SECONDARY,
                                    layout?.style ?: InputSurfaceStyle(),
                                ).also { controlsView = it }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onRelease = { if (controlsView === it) controlsView = null },
                        )
                    }
                    mode == SecondScreenMode.TERMINAL -> AndroidView(
                        factory = { context -> SessionTerminalPanel(context).also { terminal = it } },
                        modifier = Modifier.fillMaxSize(),
                    )
                    mode == SecondScreenMode.DASHBOARD && pagesPanel != null -> pagesPanel.invoke()
                    else -> panel(mode)?.invoke() ?: agentPet()
                }
            }
        }
    }

    /** Shows the session menu here, or goes back to the mode's content. */
    fun showMenu(show: Boolean) {
        menuShown = show
        if (show) focusMenu()
    }

    /** Switches this screen to [mode]; the menu mode shows the session menu. */
    fun showMode(mode: SecondScreenMode) {
        this.mode = mode
        menuShown = mode == SecondScreenMode.MENU
    }

    /** Hands a key to the docked menu; true when it took it. */
    fun dispatchMenuKey(event: KeyEvent): Boolean = compose?.dispatchKeyEvent(event) == true

    /** Moves focus into the docked menu; true when it took focus. */
    fun focusMenu(): Boolean = compose?.requestFocus() == true

    /** Raises this screen's keyboard; returns whether it is up. */
    fun showKeyboard(): Boolean {
        val host = keyboardHost ?: return false
        if (!isShowing) return false
        host.show()
        keyboardUp = true
        return true
    }

    /** Raises or drops this screen's keyboard for a text field. */
    fun requestKeyboard(show: Boolean) {
        if (show) showKeyboard() else closeFieldKeyboard()
    }

    fun closeFieldKeyboard() {
        keyboardHost?.hide()
        keyboardUp = false
        onKeyboardClosed()
    }

    /** Rebuilds the on-screen controls from the current layout. */
    fun refreshControls() {
        controlsRevision++
    }

    /** Shows the terminal again after it stopped. */
    fun retryTerminal() {
        if (mode == SecondScreenMode.TERMINAL) terminal?.showKeyboard()
    }

    /** Shows [content] (the chat sheet) over this screen until [hideChat]; [onDismiss] runs if it goes. */
    fun showChat(onDismiss: () -> Unit, content: @Composable () -> Unit) {
        chatDismissed = onDismiss
        chat = content
        if (!isShowing) show()
    }

    fun hideChat() {
        chat = null
        chatDismissed = null
    }

    /** Closes this screen's window and everything shown on it. */
    fun closeControls() {
        if (isShowing) dismiss()
    }

    override fun dismiss() {
        chatDismissed?.invoke()
        chatDismissed = null
        compose?.disposeComposition()
        compose = null
        super.dismiss()
    }
}
