/*
 * Holds one set of series arguments so that a composable call can be replayed later; invoking it
 * calls restartStatsHudSeries with exactly those stored values.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposition callback that forwards the captured arguments to [restartStatsHudSeries]. */
class StatsHudSeriesRestart(
    val items: List<Pair<String, Double>>,
    val width: Float,
    val height: Float,
    val colorA: Long,
    val modifier: Modifier,
    val colorB: Long,
) {
    @Composable
    operator fun invoke() {
        // Arguments pass in constructor order, with the modifier between the two colors, so any
        // reordering of the properties must be mirrored here.
        restartStatsHudSeries(items, width, height, colorA, modifier, colorB)
    }
}
