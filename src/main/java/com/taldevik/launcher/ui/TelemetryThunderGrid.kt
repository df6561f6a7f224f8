/*
 * Renders label-value pairs held in state through ValueGrid.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Pair

// Shows at most the first 12 entries.
@Composable
private fun TelemetryThunderGrid(thunderState: MutableState<List<Pair<String, String>>>) {
    // Reading thunderState.value subscribes this composable to recomposition.
    val entries = thunderState.value.take(12)
    ValueGrid(entries)
}
