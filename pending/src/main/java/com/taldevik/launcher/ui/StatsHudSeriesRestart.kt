package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that forwards the captured arguments to [restartStatsHudSeries]. */
class StatsHudSeriesRestart(
    val items: List<Pair<String, Double>>,
    val width: Float,
    val height: Float,
    val colorA: Long,
    val modifier: Modifier,
    val colorB: Long,
    val changedFlags: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The captured changedFlags and defaults pass through unchanged, with this call's composer and
     * changed appended last.
     */
    override fun invoke(composer: Composer, changed: Int) {
        restartStatsHudSeries(items, width, height, colorA, modifier, colorB, changedFlags, defaults, composer, changed)
    }
}
