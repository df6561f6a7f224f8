package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

// Focus targets shared by the front end's panes; null outside the front end.
val LocalFrontFocus = staticCompositionLocalOf<FrontFocus?> { null }

/**
 * Focus targets of the front end: one requester per rail entry, the pane's items by id, the
 * pane's entry point ([primary]) and its first tile.
 */

class FrontFocus {
    /** Requesters of the pane items, by id; kept after an item leaves so it gets the same one back. */
    val items: MutableMap<String, FocusRequester> = HashMap()

    /** How many items with each id are attached now; an id is present only while attached. */
    val attached: MutableMap<String, Int> = HashMap()

    /** Id of the pane item that last held focus. */
    var last: String? = null

    /** The rail entry that holds focus, or null while focus is elsewhere. */
    var focusedRail: String? = null

    /** The pane's entry point, and how many elements carry it (snapshot state, so effects can wait for one). */
    val primary = FocusRequester()
    var primaryAttached: Int by mutableIntStateOf(0)

    /** The first tile of a grid, and how many tiles carry it. */
    val firstTile = FocusRequester()
    var firstTileAttached: Int by mutableIntStateOf(0)

    private val rails = HashMap<String, FocusRequester>()

    /** The requester of the rail entry [key]. */
    fun railFor(key: String): FocusRequester = rails.getOrPut(key) { FocusRequester() }

    /**
     * Where focus enters the pane: its entry point while one is attached, else the item focused
     * last while it is still attached, else the default search.
     */
    fun paneEntry(): FocusRequester = when {
        primaryAttached > 0 -> primary
        else -> last?.takeIf { it in attached }?.let { items[it] } ?: FocusRequester.Default
    }
}
