/*
 * Renders a library section by passing its captured front-end state, actions, selection, store,
 * layout sizes and dismiss and open callbacks to librarySection. The Composer and the Int it is
 * invoked with are appended after them, and no value is checked or changed on the way.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer

import com.taldevik.launcher.stores.Store

class LibrarySectionContent(
    val state: FrontEndState,
    val actions: FrontEndActions,
    val selectedIndex: Int,
    val enabled: Boolean,
    val compact: Boolean,
    val selected: Boolean?,
    val onSelect: (Boolean?) -> Unit,
    val store: Store,
    val gameJolt: Boolean,
    val onDismiss: () -> Unit,
    val onOpen: () -> Unit,
    val query: String,
    val columns: Int,
    val spanCount: Int,
    val itemCount: Int
) : Function2<Composer?, Int?, Unit?> {
  override fun invoke(p1: Composer?, p2: Int?) {
    librarySection(
      state,
      actions,
      selectedIndex,
      enabled,
      compact,
      selected,
      onSelect,
      store,
      gameJolt,
      onDismiss,
      onOpen,
      query,
      columns,
      spanCount,
      itemCount,
      p1,
      p2,
    )
  }
}
