package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import com.taldevik.launcher.frontend.SoundtrackIndex

/**
 * Stateful key-handling lambda for one tile: DPAD up/down get the
 * focus-move / not-installed-toggle handling, everything else falls through to
 * the default focus traversal.
 */
class NavigationKeyHandler(
    private val visible: List<LibraryEntry>,
    private val listMode: Boolean,
    private val split: Int,
    private val toggleAt: ToggleAt,
    private val moveFocus: (token: String, index: Int, current: Int, dy: Int) -> Unit,
    private val toggleIndex: Int,
    private val itemIndex: (Int) -> Int,
    private val trackHits: List<SoundtrackIndex.Hit>,
    private val entry: LibraryEntry,
    private val columns: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean = handleKey(it.nativeKeyEvent)

    /**
     * Routes keys on one tile: DPAD up/down get the move handling, everything else
     * falls through to the default focus traversal. The nav decision comes from the
     * shared storeGridNeighbor.
     *
     * The focus act (toggle move, or grid move) fires on ACTION_DOWN; the handled
     * flag is returned on BOTH actions.
     */
    fun handleKey(ke: android.view.KeyEvent): Boolean {
        val dir = when (ke.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val i = visible.indexOfFirst { it.key == entry.key }
        // List mode is a single column, so the neighbour is simply the previous or next entry.
        val dest = storeGridNeighbor(i, visible.size, if (listMode) 1 else columns.intValue, dir, split)
        val atEdge = i >= 0 && when (toggleAt) {
            ToggleAt.BOTTOM -> dest == null && dir > 0
            ToggleAt.TOP    -> dest == null && dir < 0
            // For SPLIT, the toggle sits between the two groups, so any move that crosses split
            // goes through it.
            ToggleAt.SPLIT  -> dest != null && (i < split) != (dest < split)
            ToggleAt.NONE   -> false
        }
        return when {
            // For non-DPAD keys, or an entry not in visible, false leaves the key to default
            // traversal.
            dir == 0 || i < 0 -> false
            atEdge -> {
                // The move fires only on ACTION_DOWN so one press moves once. Returning true on
                // ACTION_UP too keeps the paired release from reaching other handlers.
                if (ke.action == android.view.KeyEvent.ACTION_DOWN)
                    moveFocus("library-not-installed", toggleIndex, itemIndex(i), dir)
                true
            }
            // No neighbour: Down is swallowed unless soundtrack hits are shown; Up falls through.
            dest == null -> dir > 0 && trackHits.isEmpty()
            else -> {
                if (ke.action == android.view.KeyEvent.ACTION_DOWN) {
                    val to = dest; val f = i
                    // Both the destination and the origin are converted with itemIndex before
                    // moving focus.
                    moveFocus("card:${visible[to].key}", itemIndex(to), itemIndex(f), dir)
                }
                true
            }
        }
    }
}
