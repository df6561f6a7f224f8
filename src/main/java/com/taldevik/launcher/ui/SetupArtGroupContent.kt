/*
 * Adds two rows to the caller's column: a toggle for art on added games, and an action row that
 * raises the shared editSgdbKey flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ColumnScope.SetupArtGroupContent(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    editSgdbKey: MutableState<Boolean>,
) {
    // Keyed on actions, the callback is rebuilt only when a new actions object arrives, so
    // ToggleRow does not get a fresh lambda on every recomposition.
    ToggleRow(
        host = host,
        key = "added-art",
        label = stringResource(R.string.mode_added_art),
        hint = stringResource(R.string.mode_added_art_hint),
        checked = state.addedGamesArt,
        onChange = remember(actions) { { checked: Boolean -> actions.onAddedGamesArt(checked) } },
    )
    // Without a user key the hint is null. Setting the flag is the whole action, and the caller
    // reacts when editSgdbKey turns true.
    ActionRow(
        title = stringResource(R.string.mode_sgdb_key),
        hint = if (state.sgdbUserKey) stringResource(R.string.mode_sgdb_key_yours) else null,
        actionLabel = stringResource(R.string.mode_sgdb_edit),
        onClick = remember { { editSgdbKey.value = true } },
    )
}
