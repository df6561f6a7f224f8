/*
 * Renders one library grid item by passing a Composer and an Int, together with its captured
 * front-end state, grid state, groups, query, selection and callbacks, to libraryGridItem. Here
 * focusedIndex, scrollIndex, headerIndex and rowIndex are plain Ints fixed when the object is
 * built, unlike the mutable states in LibraryGridBuilder. A later change therefore reaches this
 * item only through a newly built instance.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

import com.taldevik.launcher.stores.Store

class LibraryGridItem(
    val state: FrontEndState,
    val actions: FrontEndActions,
    val gridState: LazyGridState,
    val entries: List<LibraryEntry>,
    val spanCount: Int,
    val itemCount: Int,
    val groups: List<LibraryGroup>,
    val query: String,
    val enabled: Boolean,
    val sections: List<Boolean>,
    val selected: Boolean?,
    val onSelect: (Boolean?) -> Unit,
    val columns: Int,
    val onRowClick: ((Int) -> Unit)?,
    val onHeaderClick: ((Int) -> Unit)?,
    val onFooterClick: ((Int) -> Unit)?,
    val onToggle: ((Int) -> Unit)?,
    val compact: Boolean,
    val gameJolt: Boolean,
    val selectedIndex: Int,
    val onDismiss: () -> Unit,
    val onOpen: () -> Unit,
    val items: List<StoreIdentity>,
    val onItemClick: ((StoreIdentity) -> Unit)?,
    val store: Store,
    val onClear: () -> Unit,
    val focusedIndex: Int,
    val scrollIndex: Int,
    val headerIndex: Int,
    val rowIndex: Int
) : Function2<Composer?, Int?, Unit?> {
  /**
   * The composer and the Int follow the captured values and are forwarded unchanged. The nullable
   * row, header, footer, toggle and item callbacks are also passed through as they are, so a null
   * disables nothing here.
   */
  override fun invoke(p1: Composer?, p2: Int?) {
    libraryGridItem(
      state,
      actions,
      gridState,
      entries,
      spanCount,
      itemCount,
      groups,
      query,
      enabled,
      sections,
      selected,
      onSelect,
      columns,
      onRowClick,
      onHeaderClick,
      onFooterClick,
      onToggle,
      compact,
      gameJolt,
      selectedIndex,
      onDismiss,
      onOpen,
      items,
      onItemClick,
      store,
      onClear,
      focusedIndex,
      scrollIndex,
      headerIndex,
      rowIndex,
      p1,
      p2,
    )
  }
}
