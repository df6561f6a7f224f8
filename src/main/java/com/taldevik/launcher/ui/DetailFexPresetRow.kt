package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * Settings row with the FEX preset title and the preset chip as its value.
 */
internal class DetailFexPresetRow(
    private val generalFexPreset: String?,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        // The title goes through stringResource on every run, so it follows configuration
        // changes; the chip is DetailFexPresetChipContent.
        SettingsRow(stringResource(R.string.fex_preset_title), null) {
            DetailFexPresetChipContent(generalFexPreset, onGeneralFexPreset, fexMenu)()
        }
    }
}
