package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

/**
 * Body of the secondary colour cube in [GradientColorRows]; clicking it starts picking the
 * secondary colour (picking state 2).
 */
internal class GradientColorRowsContent(
    private val secondary: Int,
    private val secondaryLabel: String,
    private val pickingDelegate: MutableIntState,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // This body reads no changeable parameter. It is skipped when bits 0x3 read 2 (nothing
        // forced) and the composer is skipping.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    607741577,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.GradientColorRows.<anonymous> (FrontEndSetup.kt:1414)"
                )
            }
            // The Int is taken as a packed ARGB value.
            val color = Color(secondary)
            composer.startReplaceableGroup(-1458070152)
            // Built once on first composition and then reused. Writing 2 to pickingDelegate
            // switches picking to the secondary colour.
            var onPick = composer.rememberedValue()
            if (onPick === Composer.Empty) {
                onPick = { pickingDelegate.intValue = 2 }
                composer.updateRememberedValue(onPick)
            }
            composer.endReplaceableGroup()
            ColorCube(
                color,
                secondaryLabel,
                null,
                onPick as () -> Unit,
                composer,
                3072,
                4,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
