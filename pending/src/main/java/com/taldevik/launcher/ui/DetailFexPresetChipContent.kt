package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Chip for the general FEX preset: toggles and dismisses [fexMenu] and
 * forwards non-null picks to [onGeneralFexPreset].
 */
internal class DetailFexPresetChipContent(
    private val generalFexPreset: String?,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, i: Int) {
        var i: Int = i
        // With no parameters, skipping needs bit 1 set and bit 0 (force) clear.
        if (((i and 3) == 2 && composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -486903553,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:728)"
                )
            }
            val value = generalFexPreset
            val open = fexMenuOpen(fexMenu)
            // Remembered menu toggle
            composer.startReplaceableGroup(607643927)
            var toggle = composer.rememberedValue()
            // This is created once for the slot and then kept. It reads fexMenu when clicked, so
            // it flips the current value, not the one seen at composition.
            if (toggle === Composer.Empty) {
                toggle = { setFexMenuOpen(fexMenu, !fexMenuOpen(fexMenu)) }
                composer.updateRememberedValue(toggle)
            }
            composer.endReplaceableGroup()
            // Remembered menu dismiss
            composer.startReplaceableGroup(607646100)
            var dismiss = composer.rememberedValue()
            if (dismiss === Composer.Empty) {
                // This always closes and never toggles, so repeated dismiss calls leave the menu
                // closed.
                dismiss = { setFexMenuOpen(fexMenu, false) }
                composer.updateRememberedValue(dismiss)
            }
            composer.endReplaceableGroup()
            // Pick handler, re-created when the callback changes
            composer.startReplaceableGroup(607648096)
            // Keyed on the callback so the handler never calls an onGeneralFexPreset that has been
            // replaced.
            val changed = composer.changed(onGeneralFexPreset)
            var pick = composer.rememberedValue()
            if (changed || pick === Composer.Empty) {
                pick = { preset: String? ->
                    if (preset != null) {
                        onGeneralFexPreset(preset)
                    }
                }
                composer.updateRememberedValue(pick)
            }
            composer.endReplaceableGroup()
            FexPresetChip(
                value,
                false,
                open,
                true,
                toggle as () -> Unit,
                dismiss as () -> Unit,
                pick as (String?) -> Unit,
                false,
                null,
                null,
                composer,
                224304,
                896
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
