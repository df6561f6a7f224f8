package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback that forwards the captured series values to [drawStatsHudSeries]. */
class StatsHudSeriesDraw(
    val values: List<Double>,
    val width: Float,
    val height: Float,
    val colorA: Long,
    val colorB: Long
) : Function1<DrawScope, Any> {
    /**
     * Typed Any to satisfy Function1<DrawScope, Any>; it returns whatever drawStatsHudSeries
     * returns.
     */
    override fun invoke(drawScope: DrawScope): Any = drawStatsHudSeries(values, width, height, colorA, colorB, drawScope)
}
