package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** AnimatedContent body: renders the bar for the current key. */
internal class DetailContent(
    private val bar: Function3<String, Composer, Int, Unit>,
) : Function4<AnimatedContentScope, String, Composer, Int, Unit> {

    override fun invoke(
        scope: AnimatedContentScope,
        key: String,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1840078666,
                changed,
                -1,
                "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:679)"
            )
        }
        // Moves the key's bits into bits 1–3 and sets bits 4 and 5. For example, a changed value
        // of 0x20 gives 0x04 or 0x30, which is 0x34.
        bar(key, composer, changed shr 3 and 14 or 48)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
