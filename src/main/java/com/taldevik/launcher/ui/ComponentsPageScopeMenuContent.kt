/*
 * Fills a Column with scope choices, backed by two shared states. Picking the general entry sets
 * selectedGameKey to null, and picking a game sets it to that game's profileKey. Every entry also
 * closes the menu by setting scopeMenu to false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

/** The scope menu as a content composable: a general entry, then one row per game. */
internal class ComponentsPageScopeMenuContent(
  private val selectedGame: Library.SteamGame?,
  private val selectedGameKey: MutableState<String?>,
  private val scopeMenu: MutableState<Boolean>,
  private val games: List<Library.SteamGame>,
) {
  @Composable
  fun ColumnScope.invoke(scopeFirstRef: FocusRequester) {
    // Only this entry takes scopeFirstRef, so a focus request through that reference lands on the
    // general entry.
    MenuItem(
      stringResource(R.string.comp_scope_general),
      selected = selectedGame == null,
      detail = stringResource(R.string.comp_scope_general_detail),
      focusRequester = scopeFirstRef,
    ) {
      selectedGameKey.value = null
      scopeMenu.value = false
    }
    // sortedBy builds a new list ordered by name and leaves games untouched. Because the sort is
    // stable, games with equal names keep their input order.
    games.sortedBy { it.name }.forEach { g ->
      MenuItem(g.name, selected = selectedGameKey.value == g.profileKey) {
        selectedGameKey.value = g.profileKey
        scopeMenu.value = false
      }
    }
  }
}
