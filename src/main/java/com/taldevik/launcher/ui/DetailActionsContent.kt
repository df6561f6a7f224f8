package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders the [actions] for key `k`.
 */
internal class DetailActionsContent(
    private val actions: Function3<String, Composer, Int, Unit>
) : Function3<String, Composer, Int, Unit> {
    override fun invoke(k: String, composer: Composer, i: Int) {
        var i: Int = i
        // Uncertain k state is resolved against the composer: 4 for changed, 2 for unchanged.
        if ((i and 6) == 0) {
            i = i or (if (composer.changed(k)) 4 else 2)
        }
        // Skipped only when k is unchanged and no force bit is set.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1846580067,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:723)"
                )
            }
            // k's bits (mask 14) pass through as they are; 48 is added as a fixed state for the
            // next slot.
            actions(k, composer, i and 14 or 48)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
