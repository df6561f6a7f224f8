package com.taldevik.launcher

import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.SecondScreenPresentation

// This part of SessionActivity handles refreshing the second-screen display list,
// docking, opening and selecting the second-screen panel, and showing the controls
// on the chosen display. Members it relies on that are declared elsewhere in the class:
//   val pipUi: Boolean
//   val gestureGame: String?
//   private var drawerOpenState: Boolean
//   var drawerDocked: Boolean (private set)
//   var drawerPinned: Boolean (private set)
//   var drawerOpen: Boolean
//   private var dualScreenSessionMode: String?
//   val glasses: GlassesState
//   private val gameOnBottom: Boolean
//   private var bottomSwapAvailable: Boolean
//   private val secondScreenMode: SecondScreenMode
//   var secondScreenDisplays: List<SecondScreenDisplay> (private set)
//   private var selectedSecondScreenDisplay: Int
//   private var dualControlsProvisional: Boolean
//   fun loadingMode(): String?
//   private fun dockDrawer(): Boolean
//   private fun openDockedMenu(): Boolean
//   private var automaticPanel: Boolean
//   private val shownOnDisplayId: Int
//   private fun secondScreenPresentation(target: Display): SecondScreenPresentation
//   fun bottomPages(): List<BottomPage>
//   private fun updateKeyboardRoute()
//   private fun dropDockedDrawer()
//   private fun closeSecondScreen(reset: Boolean)
//   private fun panelMode(mode: SecondScreenMode)
//   private fun bottomGameDisplay(): Display?
//   private fun putGameOnBottom(on: Boolean)
//   private fun updateBottomGame()
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    private var bottomGame: BottomGameScreen? = null
    private lateinit var displayManager: DisplayManager
    private var dockedToDisplay = false
    private var drawerLayerOpen = false
    private var ended = false
    private var gamePanelApplied = false
    private var glassesScreen: GlassesScreen? = null
    internal lateinit var loading: LoadingState
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    private var started = false
    private var typingReturnMode: SecondScreenMode? = null
    private val inputWindowDisplays = mutableListOf<Int>()

    /**
     * Keeps the second-screen display list and the selected display in step with
     * the displays the system reports, and opens or closes the panel to match.
     */
    private fun refreshSecondScreenDisplays() {
        // Refresh can run before displayManager is set up; it does nothing until then.
        if (!::displayManager.isInitialized) return
        val primaryId = shownOnDisplayId
        val displays = SecondScreenDisplays.available(displayManager, primaryId)
            .filter { glassesScreen == null || it.id != glasses.displayId }
        // The old ids and selection are read before the list is replaced, so the display-gone
        // check and the change check compare old with new.
        val previousIds = secondScreenDisplays.map { it.id }.toSet()
        val previousTarget = selectedSecondScreenDisplay
        secondScreenDisplays = displays
        // This runs while selectedSecondScreenDisplay still holds the previous choice.
        reconcileDock(primaryId)
        val ids = displays.map { it.id }.toSet()

        // The selected display has gone: close the panel.
        if (secondScreenMode != SecondScreenMode.NONE && previousIds.isNotEmpty() &&
            selectedSecondScreenDisplay !in ids
        ) {
            // The selected display is gone, so only an existing bottom game keeps the swap
            // offered.
            bottomSwapAvailable = bottomGame != null
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false

            // Returning skips reselection and the keyboard-route update.
            return
        }
        selectedSecondScreenDisplay = SecondScreenDisplays.selection(
            selectedSecondScreenDisplay, displays.map { it.id }, gameOnBottom
        ) { SessionState.secondScreenDisplay = it }
        // The bottom game is moved only when the selection actually changed.
        if (selectedSecondScreenDisplay != previousTarget) updateBottomGame()
        bottomSwapAvailable = bottomGame != null || bottomGameDisplay() != null
        if (secondScreenMode != SecondScreenMode.NONE && displays.isEmpty()) {
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false
        } else if (started && secondScreenMode != SecondScreenMode.NONE && secondScreenPresentation == null) {
            showSecondScreen(secondScreenMode)
        } else if (started && !ended && ::loading.isInitialized && !loading.visible) {
            openDualScreenControls()
        }
        updateKeyboardRoute()
    }

    /** Closes the second screen when a dock change leaves the bottom screen, and records the new dock state. */
    private fun reconcileDock(primaryId: Int) {
        val docked = DualScreen.dockedToDisplay(displayManager, primaryId)
        // Counts only an automatically opened panel that sits on a built-in display.
        val automaticOnBuiltIn = if (automaticPanel && secondScreenMode != SecondScreenMode.NONE) {
            val display = displayManager.getDisplay(selectedSecondScreenDisplay)
            display != null && DualScreen.builtIn(display)
        } else {
            false
        }
        if (DualScreen.leavesBottomOnDock(dockedToDisplay, docked,
                SessionPrefs.dualScreenSessionMode(this), automaticOnBuiltIn)
        ) {
            closeSecondScreen(reset = true)
            SessionState.secondScreenAutoOpened = false
        }
        // Stored last, so the next call compares against this dock state.
        dockedToDisplay = docked
    }

    /** Opens the dual-screen controls on the session display once, if the preference allows it. */
    private fun openDualScreenControls() {
        if (SessionState.secondScreenAutoOpened) return
        if (secondScreenMode != SecondScreenMode.NONE) return
        if (pipUi) return
        // The game holds a selected display that is no longer listed; the controls stay closed.
        if (gameOnBottom && selectedSecondScreenDisplay >= 0 &&
            secondScreenDisplays.none { it.id == selectedSecondScreenDisplay }
        ) return
        if (SessionPrefs.dualScreenSessionControls(this).not()) return
        val target = DualScreen.sessionDisplay(this, displayManager, shownOnDisplayId) ?: return
        if (secondScreenDisplays.none { it.id == target.displayId }) return
        val gameDisplay = bottomGame?.display
        val bottomGameDisplayId = when {
            bottomGame != null && gameDisplay != null -> gameDisplay.displayId
            SessionState.gameOnBottom -> bottomGameDisplay()?.displayId
            else -> null
        }
        // Set before anything is shown, so this runs once even if the panel fails to open.
        SessionState.secondScreenAutoOpened = true
        if (bottomGameDisplayId != null && bottomGameDisplayId != target.displayId &&
            secondScreenDisplays.any { it.id == bottomGameDisplayId }
        ) {
            // The game is on another second screen: leave it there and only set the panel mode.
            panelMode(openingSurface())
        } else {
            val changed = selectedSecondScreenDisplay != target.displayId
            selectedSecondScreenDisplay = target.displayId
            SessionState.secondScreenDisplay = target.displayId
            if (changed) updateBottomGame()
            selectSecondScreenMode(openingPanel())
        }
        // True only if a panel mode was actually set.
        automaticPanel = secondScreenMode != SecondScreenMode.NONE
        // Opened during loading, the controls are provisional; settleDualScreenControls swaps in
        // the opening panel afterwards.
        dualControlsProvisional = ::loading.isInitialized && loading.visible
    }

    /** Whether this is the LXQt desktop session. */
    private val desktopSession
        get() = loadingMode() == "lxqt"

    /** Re-selects the panel when Deck Controls is shown but no deck pad is available. */
    private fun leaveDeckPanel() {
        if (secondScreenMode == SecondScreenMode.DECK_CONTROLS && !SessionState.deckPad) {
            selectSecondScreenMode(secondScreenMode)
        }
    }

    /**
     * The panel the second screen opens with: the game's saved panel if there is one,
     * otherwise the saved panel for this kind of session.
     */
    private fun openingPanel(): SecondScreenMode {
        // Reading the game's saved panel also marks it as applied.
        val p = bottomGameKey()?.let { SessionPrefs.gameSecondScreenPanel(this, it) }?.also { gamePanelApplied = true }
        return SecondScreenMode.opening(
            p ?: SessionPrefs.secondScreenPanel(this, desktopSession), SessionState.deckPad,
            bottomPages().isNotEmpty(), BottomDesktop.available(),
            SessionState.mode == "steam"
        )
    }

    /** The opening panel, with the menu replaced by the keyboard and trackpad. */
    private fun openingSurface(): SecondScreenMode =
        openingPanel().takeIf { it != SecondScreenMode.MENU } ?: SecondScreenMode.KEYBOARD_TRACKPAD

    /** Saves the menu as the second-screen panel for this session and game, and opens the drawer. */
    fun pickMenuMode() {
        typingReturnMode = null
        automaticPanel = false
        SessionPrefs.setSecondScreenPanel(this, desktopSession, SecondScreenMode.MENU.id)
        bottomGameKey()?.let { SessionPrefs.setGameSecondScreenPanel(this, it, SecondScreenMode.MENU.id) }
        // The game-level choice was saved only when a game key exists.
        gamePanelApplied = bottomGameKey() != null
        drawerOpen = true
    }

    /** The game a session-scoped panel choice belongs to. */
    fun bottomGameKey(): String? =
        if (SessionState.mode == "run") {
            // In run mode a non-blank game id wins, e.g. id "42" gives "game:42"; a blank or null
            // id falls back to gestureGame.
            SessionState.gameId?.takeIf { it.isNotBlank() }?.let { "game:$it" } ?: gestureGame
        } else {
            gestureGame
        }

    private fun menuShownOnBottom() = drawerDocked && (drawerOpen || drawerPinned)

    /** Docks the menu drawer on the bottom screen and pins it there. */
    private fun pinDockedMenu() {
        if (!dockDrawer()) return
        // Cleared once docking succeeds, even if opening the docked menu then fails.
        drawerLayerOpen = false

        // If the menu cannot open, it stays docked but none of the flags below change.
        if (!openDockedMenu()) return

        drawerDocked = true
        drawerOpenState = false
        drawerPinned = true
        updateKeyboardRoute()
    }

    /** Shows a panel on the second screen and pins the menu beside it. */
    private fun showMenuMode() {
        dualControlsProvisional = false
        // Keeps the current panel, or falls back to the keyboard and trackpad when none is open.
        selectSecondScreenMode(
            secondScreenMode.takeIf { it != SecondScreenMode.NONE } ?: SecondScreenMode.KEYBOARD_TRACKPAD
        )
        // The menu is pinned only when a panel mode is set.
        if (secondScreenMode != SecondScreenMode.NONE) pinDockedMenu()
    }

    /** Once loading is over, replaces provisionally opened controls with the opening panel. */
    private fun settleDualScreenControls() {
        if (!dualControlsProvisional || pipUi || !started) return
        if (::loading.isInitialized && loading.visible) return
        dualControlsProvisional = false
        if (secondScreenMode == SecondScreenMode.NONE) return
        val mode = openingPanel()
        if (mode == SecondScreenMode.MENU) {
            // A menu already shown on the bottom screen is kept; only the terminal is retried.
            if (!menuShownOnBottom()) selectSecondScreenMode(mode)
            else secondScreenPresentation?.retryTerminal()
        } else if (mode != secondScreenMode) {
            selectSecondScreenMode(mode)
        } else {
            secondScreenPresentation?.retryTerminal()
        }
    }

    fun chooseDualScreenSessionMode(mode: String) {
        if (mode !in DualScreen.modes || mode == dualScreenSessionMode) return
        SessionPrefs.setDualScreenSessionMode(this, mode)
        dualScreenSessionMode = mode
        // Cleared so the refresh below can open the controls again under the new mode.
        SessionState.secondScreenAutoOpened = false
        // Drawer state is read before the game swap or close below can change it.
        val dockedMenu = drawerDocked
        val floatingMenu = drawerOpenState && !drawerDocked
        if (mode == "swapped") {
            putGameOnBottom(on = true)
        } else if (gameOnBottom && mode != "off") {
            putGameOnBottom(on = false)
        }
        if (mode == "off") {
            if (gameOnBottom) putGameOnBottom(on = false)
            if (secondScreenMode != SecondScreenMode.NONE || dockedMenu) closeSecondScreen(reset = true)
            // A menu that was docked reopens as the drawer once the second screen closes.
            if (dockedMenu) drawerOpen = true
        } else if (floatingMenu) {
            // A floating menu moves to the bottom screen and is pinned there.
            SessionState.secondScreenAutoOpened = true
            refreshSecondScreenDisplays()
            pinDockedMenu()

            return
        }
        refreshSecondScreenDisplays()
    }

    /** Moves the second-screen panel to the given display, if it is one of the available displays. */
    fun selectSecondScreenDisplay(displayId: Int) {
        // Ids not in the current list are ignored.
        if (secondScreenDisplays.none { it.id == displayId }) return
        selectedSecondScreenDisplay = displayId
        SessionState.secondScreenDisplay = displayId
        updateBottomGame()
        if (secondScreenMode != SecondScreenMode.NONE) showSecondScreen(secondScreenMode)
    }

    fun closeBottomPanel() {
        // When the drawer can dock, the menu takes the bottom screen instead of closing it.
        if (dockDrawer()) drawerOpen = true
        else selectSecondScreenMode(SecondScreenMode.NONE)
    }

    private fun selectSecondScreenMode(mode: SecondScreenMode) {
        dualControlsProvisional = false
        when (mode) {
            SecondScreenMode.NONE -> closeSecondScreen(reset = true)
            else -> {
                // The menu picks a concrete panel itself.
                if (mode == SecondScreenMode.MENU) {
                    showMenuMode()
                    return
                }
                if (secondScreenDisplays.isEmpty()) {
                    // With no second-screen display, the panel mode is set to NONE.
                    panelMode(SecondScreenMode.NONE)
                    return
                }
                if (secondScreenDisplays.map { it.id }.none { it == selectedSecondScreenDisplay }) {
                    // The game holds an unlisted display; the selection stays and only the mode is
                    // set.
                    if (gameOnBottom && selectedSecondScreenDisplay >= 0) {
                        panelMode(mode)

                        return
                    }
                    // Otherwise the first listed display takes over.
                    selectedSecondScreenDisplay = secondScreenDisplays.first().id
                }
                showSecondScreen(mode)
            }
        }
    }

    /** Shows the requested panel on the selected second-screen display. */
    private fun showSecondScreen(requested: SecondScreenMode) {
        // Does nothing in picture-in-picture or before start.
        if (pipUi || !started) return

        val mode = if (requested == SecondScreenMode.MENU)
            // The menu is not a panel of its own; it shows the current panel, or the keyboard and
            // trackpad.
            secondScreenMode.takeUnless { it == SecondScreenMode.NONE || it == SecondScreenMode.MENU }
                ?: SecondScreenMode.KEYBOARD_TRACKPAD
        else if (requested == SecondScreenMode.DECK_CONTROLS && !SessionState.deckPad) openingSurface()
        else requested
        val target = displayManager.getDisplay(selectedSecondScreenDisplay)
            ?.takeIf { it.isValid && (it.flags and Display.FLAG_PRESENTATION) != 0 }
        if (target == null) {
            // reset = false closes the panel without the full reset.
            closeSecondScreen(reset = false)

            return
        }
        // The display is taken or holds the bottom game: only set the panel mode.
        if (DualScreen.taken(target.displayId) || bottomGame?.display?.displayId == target.displayId) {
            if (secondScreenPresentation != null) closeSecondScreen(reset = false)
            panelMode(mode)

            return
        }
        // A presentation is reused only when it is already on the target display.
        var presentation = secondScreenPresentation?.takeIf { it.display?.displayId == target.displayId }
        if (presentation == null) {
            // An input window is on that display: only set the panel mode.
            if (target.displayId in inputWindowDisplays) {
                panelMode(mode)

                return
            }
            // The docked drawer and the old controls are removed before a presentation is made for
            // the new display.
            dropDockedDrawer()
            secondScreenPresentation?.closeControls()
            presentation = secondScreenPresentation(target)
            secondScreenPresentation = presentation
        }
        try {
            // show() is called only once per presentation.
            if (!presentation.isShowing) presentation.show()
            presentation.showMode(mode)
            panelMode(mode)
            SessionState.secondScreenDisplay = selectedSecondScreenDisplay
            updateKeyboardRoute()
        } catch (exception: Exception) {
            Log.w("SessionActivity", "could not show second-screen controls on ${target.name}", exception)
            closeSecondScreen(reset = true)
        }
    }

}
