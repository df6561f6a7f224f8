/*
 * Adds the artwork rows to a settings column: a toggle that passes added-games art changes to
 * actions, and a key row whose button only raises editSgdbKey.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

internal class ArtSettingsContent(
    private val host: MenuHost,
    private val frontEndState: FrontEndState,
    private val actions: FrontEndActions,
    private val editSgdbKey: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so callers reach it through with(...) inside a column
     * scope, as ArtSettingsGroup does.
     */
    @Composable
    fun ColumnScope.invoke() {
        ToggleRow(
            host, "added-art",
            stringResource(R.string.mode_added_art),
            stringResource(R.string.mode_added_art_hint),
            frontEndState.addedGamesArt,
            onChange = { actions.onAddedGamesArt(it) },
        )
        // The key row shows its hint only when sgdbUserKey is true and passes null otherwise.
        // Tapping only sets editSgdbKey to true, and whatever observes that flag does the editing.
        ActionRow(
            stringResource(R.string.mode_sgdb_key),
            if (frontEndState.sgdbUserKey) stringResource(R.string.mode_sgdb_key_yours) else null,
            stringResource(R.string.mode_sgdb_edit),
            { editSgdbKey.value = true },
        )
    }
}
