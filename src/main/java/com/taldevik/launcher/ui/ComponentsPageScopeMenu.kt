/*
 * Renders the rows of the scope menu inside a column: one row for the general profile and one per
 * game. Each row writes the chosen key into selectedGameKey and closes the menu by setting
 * scopeMenu to false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

import java.util.Locale

// Scope picker: the general profile first, then every game sorted by name.
@Composable
internal fun ColumnScope.ComponentsPageScopeMenu(
    selectedGame: Library.SteamGame?,
    selectedGameKey: MutableState<String?>,
    games: List<Library.SteamGame>,
    scopeMenu: MutableState<Boolean>,
    first: FocusRequester,
) {
    val generalLabel = stringResource(R.string.comp_scope_general)
    // The general row is marked from selectedGame, while game rows compare selectedGameKey with
    // profileKey.
    val isGeneral = selectedGame == null
    val generalDetail = stringResource(R.string.comp_scope_general_detail)
    MenuItem(
        generalLabel,
        isGeneral,
        detail = generalDetail,
        focusRequester = first,
        onClick = {
            selectedGameKey.value = null
            scopeMenu.value = false
        },
    )
    // Lowercasing with Locale.ROOT makes the order case-insensitive and independent of the device
    // language, so "alpha" comes before "Beta".
    val sortedGames = games
        .sortedBy<Library.SteamGame, String> { it.name.lowercase(Locale.ROOT) }
    for (game in sortedGames) {
        val name = game.name
        val selected = selectedGameKey.value == game.profileKey
        MenuItem(
            name,
            selected,
            onClick = {
                selectedGameKey.value = game.profileKey
                scopeMenu.value = false
            },
        )
    }
}
