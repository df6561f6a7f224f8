package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Settings group content: the Proton options. */
internal class DetailSettingsGroup(
    private val protonOptions: Function2<Composer, Int, Unit>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when bit 0x10 is set, bit 0x01 is clear and the composer is skipping; the
        // scope is never read.
        if (changed and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    371145011,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:685)"
                )
            }
            // Passes 0, so protonOptions gets no change information from this caller.
            protonOptions(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
