/*
 * Lays out the expanded body of the phantom-process limit check: instruction text, a turn-on
 * button, a progress bar while a change runs, and an optional message. limitBlocks picks the gate
 * instructions over the ordinary ones, and both are built from the current phantomProcessStatus.
 * The busy and message MutableStates are read here and handed to the button, so writes to them
 * elsewhere redraw this column.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.core.PhantomProcessLimit

internal class FrontEndSetupLimitCheckContent(
    private val limitBlocks: Boolean,
    private val ctx: Context,
    private val state: FrontEndState,
    private val colors: ColorScheme,
    private val setProcessLimit: (Boolean) -> Unit,
    private val processLimitBusy: MutableState<Boolean>,
    private val processLimitMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 56.dp,
                    top = 4.dp,
                    end = 14.dp,
                    bottom = 10.dp
                )
        ) {
            Text(
                if (limitBlocks) {
                    PhantomProcessLimit.gateInstructions(ctx, state.phantomProcessStatus)
                } else {
                    PhantomProcessLimit.instructions(ctx, state.phantomProcessStatus)
                },
                Modifier.padding(vertical = 4.dp),
                color = colors.onSurfaceVariant,
                fontSize = 14.sp
            )
            Actions {
                // The button object is built and invoked in one expression, so each recomposition
                // creates it anew with the current state.
                FrontEndSetupProcessLimitButton(state, setProcessLimit, processLimitBusy)()
            }
            // The bar is shown only while processLimitBusy is true and disappears once it is set
            // back to false.
            if (processLimitBusy.value) {
                LinearProgressIndicator(Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp))
            }
            // Reading the value once into a local gives the null check and the Text the same
            // snapshot. A null message draws nothing.
            val message = processLimitMessage.value
            message?.let {
                Text(it, Modifier.padding(vertical = 4.dp), color = colors.onSurfaceVariant, fontSize = 14.sp)
            }
        }
    }
}
