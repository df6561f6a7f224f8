/*
 * Shows the general FEX preset as a settings row whose chip opens and closes a menu through the
 * caller-owned fexMenu flag, passing chosen presets back through onGeneralFexPreset.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** The general FEX preset row, picked through a chip. */
@Composable
private fun ColumnScope.FexPresetSettingsRow(
    generalFexPreset: String,
    onGeneralFexPreset: (String) -> Unit,
    fexMenu: MutableState<Boolean>,
) = SettingsRow(stringResource(R.string.fex_preset_title), null) {
    // One callback flips fexMenu and the other clears it; a null pick is ignored, so the preset
    // changes only on a real choice.
    FexPresetChip(
        generalFexPreset,
        false,
        fexMenu.value,
        true,
        { fexMenu.value = !fexMenu.value },
        { fexMenu.value = false },
    ) { if (it != null) onGeneralFexPreset(it) }
}
