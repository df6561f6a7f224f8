package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Density
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Renders one catalog card and decides whether it counts as first; firstPlaced is shared across
 * all cards of one grid pass.
 */
private class StorefrontCardContent(
    private val searching: Boolean,
    private val visible: List<CatalogItem>,
    private val firstPlaced: Ref.BooleanRef,
    private val focus: FrontFocus?,
    private val headerItems: Int,
    private val grid: LazyGridState,
    private val scope: CoroutineScope,
    private val density: Density,
    private val store: Store,
    private val installedKeys: Set<String>,
    private val onOpen: (String) -> Unit,
    private val columns: MutableIntState,
) {
    @Composable
    operator fun invoke(item: CatalogItem) {
        // the first card: the first hit while searching, otherwise the
        // first card placed
        val first = if (searching) item.key == visible.firstOrNull()?.key
                    else !firstPlaced.element
        // Must come after first is computed, otherwise no card would ever see it unset.
        firstPlaced.element = true
        // while searching, each card handles its own key navigation
        val cardMod = if (searching && focus != null) Modifier
            .onPreviewKeyEvent(remember(visible, item, headerItems, grid, focus, scope, density) {
                cardNavigation(visible, headerItems, grid, focus, scope, item, columns, density)
            })
        else Modifier
        GameCard(item, store, installedKeys, onOpen, first, cardMod)
    }
}
