/*
 * Describes the contents of a library lazy grid as a function of a LazyGridScope. The constructor
 * captures the header flag, entries, groups, store, selection, callbacks and index state, and
 * invoke hands all of them to buildLibraryGrid along with the scope it receives. focusedIndex and
 * scrollIndex are MutableIntState objects rather than plain numbers, so the grid builder and
 * whoever created this object read and write the same focus and scroll positions.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density

import com.taldevik.launcher.stores.Store

class LibraryGridBuilder(
    val showHeader: Boolean,
    val density: Density,
    val compact: Boolean,
    val entries: List<LibraryEntry>,
    val hasSelection: Boolean,
    val columns: Int,
    val gameJolt: Boolean,
    val store: Store,
    val selectedIndex: Int,
    val toggle: ToggleAt,
    val groups: List<LibraryGroup>,
    val headerContent: @Composable LazyGridItemScope.() -> Unit,
    val sections: List<Boolean>,
    val state: FrontEndState,
    val actions: FrontEndActions,
    val spanCount: Int,
    val itemCount: Int,
    val enabled: Boolean,
    val query: String,
    val selected: Boolean?,
    val onSelect: (Boolean?) -> Unit,
    val onDismiss: () -> Unit,
    val onOpen: () -> Unit,
    val items: List<StoreIdentity>,
    val onItemClick: ((StoreIdentity) -> Unit)?,
    val isEmpty: Boolean,
    val focusedIndex: MutableIntState,
    val scrollIndex: MutableIntState,
    val onClear: () -> Unit,
    val itemKey: (Int, LibraryGroup) -> String,
    val itemContent: (LibraryGroup) -> Unit
) : Function1<androidx.compose.foundation.lazy.grid.LazyGridScope, Unit> {
  /**
   * The grid scope comes last, after every captured value. Each call therefore builds into
   * whichever scope the lazy grid provides at that moment, and an instance can be reused across
   * calls.
   */
  override fun invoke(p1: LazyGridScope) {
    buildLibraryGrid(
      showHeader, density, compact, entries, hasSelection, columns, gameJolt, store, selectedIndex,
      toggle, groups, headerContent, sections, state, actions, spanCount, itemCount, enabled, query,
      selected, onSelect, onDismiss, onOpen, items, onItemClick, isEmpty, focusedIndex, scrollIndex,
      onClear, itemKey, itemContent, p1,
    )
  }
}
