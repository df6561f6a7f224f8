/*
 * Holds the arguments for one choice row and renders them as a ChoiceChip when invoked, so a row
 * can be built up front and composed later.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ChoiceRowContent<T>(
    private val host: MenuHost,
    private val key: String,
    private val label: String,
    private val options: List<T>,
    private val selected: T,
    private val enabled: Boolean,
    private val note: String?,
    private val chipModifier: Modifier,
    private val onPick: (T) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Every field passes straight through, with chipModifier becoming the chip's modifier.
        ChoiceChip(
            host = host,
            key = key,
            label = label,
            options = options,
            selected = selected,
            enabled = enabled,
            note = note,
            modifier = chipModifier,
            onPick = onPick,
        )
    }
}
