package com.taldevik.launcher.hud

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that suspends until [TaldeVikHudView.periodDone] delivers the next signal. */
internal fun TaldeVikHudView.awaitPeriodDone(): suspend CoroutineScope.() -> Unit = { periodDone.receive() }

/**
 * Coroutine body building one refresh's [HudMetrics.Snapshot] together with the frame-time
 * [FrameStats.Lows] at [now]; empty lows when [stats] is missing or has none.
 */
internal fun TaldeVikHudView.collectSnapshot(stats: FrameStats?, now: Long): suspend CoroutineScope.() -> Pair<HudMetrics.Snapshot, FrameStats.Lows> =
    {
        metrics.snapshot() to (stats?.lows(now) ?: FrameStats.Lows.EMPTY)
    }
