package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Column-scoped group body that renders the available rows for [k].
 */
internal class DetailRowsGroupContent(
    private val availableRows: Function4<ColumnScope, String, Composer, Int, Unit>,
    private val k: String
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(rowGroup: ColumnScope, composer: Composer, i: Int) {
        var i: Int = i
        // Bits 1–3 carry rowGroup's state. When they are zero (uncertain), ask the composer and
        // record 4 for changed or 2 for unchanged.
        if ((i and 6) == 0) {
            i = i or (if (composer.changed(rowGroup)) 4 else 2)
        }
        // Skip only when mask 19 reads 18: rowGroup unchanged, bit 4 set and bit 0 (force) clear.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -593367989,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:721)"
                )
            }
            // Only rowGroup's three state bits (mask 14) are forwarded; 384 is OR-ed in as a fixed
            // state.
            availableRows(
                rowGroup,
                k,
                composer,
                i and 14 or 384
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
