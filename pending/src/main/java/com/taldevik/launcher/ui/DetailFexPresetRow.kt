package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * Settings row with the FEX preset title and the preset chip as its value.
 */
internal class DetailFexPresetRow(
    private val generalFexPreset: String?,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(settingsGroup: ColumnScope, composer: Composer, i: Int) {
        var i: Int = i
        // Skipping needs bit 4 set and bit 0 clear; the settingsGroup receiver itself is never
        // compared.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1231943258,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:727)"
                )
            }
            // The title goes through stringResource on every run, so it follows configuration
            // changes. The chip's key -486903553 equals the trace key in
            // DetailFexPresetChipContent, and composableLambda returns the lambda kept for that
            // key with the new captures.
            SettingsRow(
                stringResource(R.string.fex_preset_title, composer, 0),
                null,
                false,
                null,
                false,
                false,
                false,
                composableLambda(
                    composer,
                    -486903553,
                    true,
                    DetailFexPresetChipContent(
                        generalFexPreset,
                        onGeneralFexPreset,
                        fexMenu
                    )
                ),
                composer,
                12582960,
                124
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
