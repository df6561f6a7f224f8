package com.taldevik.launcher.ui

import com.taldevik.launcher.hud.HudMetrics

/** Null when taking the snapshot fails. */
internal fun snapshotOrNull(metrics: HudMetrics): HudMetrics.Snapshot? =
    runCatching { metrics.snapshot() }.getOrNull()
