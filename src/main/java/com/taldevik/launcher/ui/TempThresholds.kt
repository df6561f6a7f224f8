package com.taldevik.launcher.ui

import com.taldevik.launcher.hud.HudMetrics

/**
 * Thresholds for every sensor kind. Any sensor whose threshold
 * resolution throws is omitted from the map.
 */
internal fun tempThresholds(
    metrics: HudMetrics,
    display: HudMetrics.TempDisplay,
): Map<HudMetrics.TempSensor, HudMetrics.Thresholds> =
    HudMetrics.TempSensor.entries.mapNotNull { kind ->
        runCatching { kind to metrics.resolveThresholds(kind, display) }.getOrNull()
    }.toMap()
