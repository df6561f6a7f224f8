package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Animated content for key `k`, delegating to [body].
 */
internal class DetailSlideContent(
    private val body: Function3<String, Composer, Int, Unit>
) : Function4<AnimatedContentScope, String, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, k: String, composer: Composer, i: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                1892288337,
                i,
                -1,
                "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:698)"
            )
        }
        // k's state sits in bits 4–6, after the scope's bits. Shifting right by 3 moves it into
        // body's first slot. Example: Different (32) becomes 4.
        body(k, composer, (i shr 3) and 14)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
