package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Chip for the general FEX preset: toggles and dismisses [fexMenu] and
 * forwards non-null picks to [onGeneralFexPreset].
 */
internal class DetailFexPresetChipContent(
    private val generalFexPreset: String?,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val value = generalFexPreset
        val open = fexMenu.value
        // Remembered menu toggle
        // This is created once for the slot and then kept. It reads fexMenu when clicked, so
        // it flips the current value, not the one seen at composition.
        val toggle = remember { { fexMenu.value = !fexMenu.value } }
        // Remembered menu dismiss
        // This always closes and never toggles, so repeated dismiss calls leave the menu
        // closed.
        val dismiss = remember { { fexMenu.value = false } }
        // Pick handler, re-created when the callback changes
        // Keyed on the callback so the handler never calls an onGeneralFexPreset that has been
        // replaced.
        val pick = remember(onGeneralFexPreset) {
            { preset: String? ->
                if (preset != null) {
                    onGeneralFexPreset(preset)
                }
            }
        }
        FexPresetChip(
            value,
            false,
            open,
            true,
            toggle,
            dismiss,
            pick,
        )
    }
}
