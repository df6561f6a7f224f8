/*
 * Shows two compact toggle buttons in a FlowRow with 8 dp gaps, so they wrap onto a new line when
 * width runs out. Callers hold the state and actions on the instance and render it by calling the
 * instance as a composable.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R

internal class GpuCheckContent(
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.Top,
        ) {
            // The label follows the current flag, and a click sends its negation. For example,
            // with venus true it shows the "on" text and calls onVenus(false). Both toggles stay
            // disabled while a session is running.
            SecondaryButton(
                stringResource(if (state.venus) R.string.setup_gpu_venus_on else R.string.setup_gpu_venus_off),
                enabled = !state.sessionRunning,
                compact = true,
                onClick = { actions.onVenus(!state.venus) },
            )
            SecondaryButton(
                stringResource(if (state.vkBridge) R.string.setup_gpu_bridge_on else R.string.setup_gpu_bridge_off),
                enabled = !state.sessionRunning,
                compact = true,
                onClick = { actions.onVkBridge(!state.vkBridge) },
            )
        }
    }
}
