package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Body of the secondary colour cube in [GradientColorRows]; clicking it starts picking the
 * secondary colour (picking state 2).
 */
internal class GradientColorRowsContent(
    private val secondary: Int,
    private val secondaryLabel: String,
    private val pickingDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // The Int is taken as a packed ARGB value.
        val color = Color(secondary)
        // Built once on first composition and then reused. Writing 2 to pickingDelegate
        // switches picking to the secondary colour.
        val onPick = remember { { pickingDelegate.intValue = 2 } }
        ColorCube(
            color,
            secondaryLabel,
            null,
            onPick,
        )
    }

}
