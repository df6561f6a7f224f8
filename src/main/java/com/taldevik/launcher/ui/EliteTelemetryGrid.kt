/*
 * Builds label-value pairs from an Elite status object, formatting each present value, and passes
 * the list to ValueGrid for display.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.session.GameStatusFiles

// Only values present in the status are shown; pips need exactly three entries.
@Composable
internal fun EliteTelemetryGrid(elite: GameStatusFiles.Elite) {
    val entries = listOfNotNull(
        elite.fuelMain?.let {
            stringResource(R.string.bottom_telemetry_fuel) to "%.1f t".format(it)
        },
        elite.cargo?.let { stringResource(R.string.bottom_telemetry_cargo) to "%.0f t".format(it) },
        elite.pips?.takeIf { it.size == 3 }?.let {
            // Each pip is halved and shown to one decimal, e.g. [4, 2, 6] becomes "2.0 · 1.0 ·
            // 3.0".
            stringResource(R.string.bottom_telemetry_pips) to it.joinToString(" · ") { pip -> "%.1f".format(pip / 2f) }
        },
        elite.legal?.let { stringResource(R.string.bottom_telemetry_legal) to it },
        elite.balance?.let {
            // Balance gets grouping separators, e.g. 1234567 becomes "1,234,567 CR" in an English
            // locale.
            stringResource(R.string.bottom_telemetry_balance) to "%,d CR".format(it)
        },
    )
    ValueGrid(entries)
}
