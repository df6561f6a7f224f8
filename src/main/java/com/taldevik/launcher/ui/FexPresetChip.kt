package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** The preset a game runs under when nothing else is chosen (SessionPrefs' default). */
private const val DEFAULT_FEX_PRESET = "PERFORMANCE_TSO"

/**
 * A chip naming the FEX preset [value], opening a menu of the presets to pick ([onPick]); with
 * [allowInherit] the menu also offers following the general preset (a null pick).
 */
@Composable
fun FexPresetChip(
    value: String?,
    allowInherit: Boolean,
    open: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    val general = stringResource(R.string.fex_preset_title)
    // The presets known here: the default and the one in use.
    val presets = listOfNotNull(DEFAULT_FEX_PRESET, value).distinct()
    Box {
        ValueChip(value ?: general, open, enabled = enabled, onClick = onToggle)
        AnchoredMenu(expanded = open, onDismiss = onDismiss, title = general) { first ->
            if (allowInherit) {
                MenuItem(general, selected = value == null, focusRequester = first, onClick = { onPick(null); onDismiss() })
            }
            presets.forEachIndexed { i, preset ->
                MenuItem(
                    preset,
                    selected = preset == value,
                    focusRequester = if (!allowInherit && i == 0) first else null,
                    onClick = { onPick(preset); onDismiss() },
                )
            }
        }
    }
}
