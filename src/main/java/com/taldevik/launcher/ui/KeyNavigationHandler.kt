/*
 * Handles D-pad Up and Down on a catalog card by finding the neighbouring card from the current
 * column count. It then focuses that card directly, or scrolls its row in through
 * FocusNavigationLaunch and focuses it once it is present. Other keys, and items missing from the
 * visible list, are left unhandled.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.Density
import com.taldevik.launcher.stores.CatalogItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyNavigationHandler(
    private val visible: List<CatalogItem>,
    private val headerItems: Int,
    private val grid: LazyGridState,
    private val focus: FrontFocus,
    private val scope: CoroutineScope,
    private val item: CatalogItem,
    private val columns: MutableIntState,
    private val density: Density,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val direction = when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val index = visible.indexOfFirst { it.key == item.key }
        val target = storeGridNeighbor(index, visible.size, columns.intValue, direction)
        // Returning false lets the event reach other handlers.
        if (direction == 0 || index < 0) return false
        if (target != null) {
            // Only ACTION_DOWN acts, but other actions for a valid move are still consumed.
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return true
            val targetKey = "card:${visible[target].key}"
            // Cards follow the header items in the grid, so list position 5 with 2 header items is
            // grid index 7.
            val targetIndex = headerItems + target
            val materialized = grid.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
            // Move focus directly when the target card is already laid out and attached.
            if (materialized && (focus.attached[targetKey] ?: 0) != 0) {
                // A failed request falls through to the scroll path instead of throwing.
                val moved = runCatching { focus.items.getValue(targetKey).requestFocus() }
                if (moved.isSuccess) return true
            }
            // Otherwise scroll to it and focus it once it appears.
            scope.launch {
                FocusNavigationLaunch(
                    grid = grid,
                    headerItems = headerItems,
                    index = index,
                    targetIndex = targetIndex,
                    direction = direction,
                    density = density,
                    focus = focus,
                    target = targetKey,
                )(this)
            }
            return true
        }
        // With no neighbour, Down is consumed and Up is returned unhandled.
        return direction > 0
    }
}
