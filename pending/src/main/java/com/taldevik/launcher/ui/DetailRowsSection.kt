package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda

/**
 * Row group for key `k`: the title comes from [availableTitle], the body
 * from [availableRows].
 */
internal class DetailRowsSection(
    private val availableTitle: Function3<String, Composer, Int, String>,
    private val availableRows: Function4<ColumnScope, String, Composer, Int, Unit>
) : Function3<String, Composer, Int, Unit> {
    override fun invoke(k: String, composer: Composer, i: Int) {
        var i: Int = i
        // When k's state bits are empty, compare k with the previous composition: 4 marks it
        // changed, 2 unchanged.
        if ((i and 6) == 0) {
            i = i or (if (composer.changed(k)) 4 else 2)
        }
        // Mask 19 must read 18: k unchanged, bit 4 set and not forced.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1205417614,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:721)"
                )
            }
            // The title is computed from k's bits alone before RowGroup runs. 48 marks the second
            // argument static, and the body lambda is keyed -593367989, the key
            // DetailRowsGroupContent traces under.
            RowGroup(
                availableTitle(k, composer, i and 14),
                composableLambda(
                    composer,
                    -593367989,
                    true,
                    DetailRowsGroupContent(
                        availableRows,
                        k
                    )
                ),
                composer,
                48
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
