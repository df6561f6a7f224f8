/*
 * Builds the runtime row of the setup panel from one FrontEndState snapshot: a check state and
 * detail text picked from the busy, ready, removal and version fields, then the row's action
 * button inside it, and while busy a stage label and progress bar beneath it. RuntimeCheckDetails
 * supplies that button, which calls actions.onRuntime. When this is the panel's last row, the
 * closing divider moves from the row to below the progress block during busy periods.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

// The runtime row of the setup panel, with its progress block while busy.
internal class RuntimeCheckSlot(
    private val state: FrontEndState,
    private val palette: Palette,
    private val runtime: String,
    private val actions: FrontEndActions,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(last: Boolean) {
        val busy = state.busy
        // Busy wins over every other field, so a runtime that is both busy and not ready shows as
        // BUSY, not WARN.
        val runtimeCheck = when {
            busy -> CheckState.BUSY
            !state.ready -> CheckState.WARN
            else -> CheckState.OK
        }
        val runtimeTitle = stringResource(R.string.setup_runtime)
        // Branch order matters: busy gives no detail at all, and a pending removal is reported
        // before the ready check, so an unfinished removal shows its own message even when the
        // runtime is not ready.
        val runtimeDesc = when {
            busy -> null
            state.removalPending -> stringResource(R.string.runtime_removal_incomplete)
            !state.ready -> stringResource(R.string.setup_runtime_missing)
            // An update is offered only when an available version is known and differs from the
            // installed one; with installed null the text falls back to the setup_installed string
            // in both this and the current-version branch.
            state.available != null && state.available != state.installed ->
                stringResource(R.string.setup_runtime_update, state.installed ?: stringResource(R.string.setup_installed))
            else -> stringResource(R.string.setup_runtime_current, state.installed ?: stringResource(R.string.setup_installed))
        }
        // While busy the row's own divider is left off; the progress block below draws it.
        CheckRow(
            state = runtimeCheck,
            title = runtimeTitle,
            detail = runtimeDesc,
            showDivider = last && !busy,
        ) {
            RuntimeCheckDetails(
                runtime = runtime,
                state = state,
                actions = actions,
            )()
        }
        // While busy, show the current stage and a progress bar under the row;
        // the bar is indeterminate when no percentage is known.
        if (busy) {
            val progressState = state
            val progressColors = colors
            Column(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
                // A negative percent means no figure is known, so the label is just the stage;
                // with percent 40 the label is formatted from the stage and 40.
                val label = if (progressState.percent >= 0) {
                    stringResource(R.string.setup_runtime_progress, progressState.stage, progressState.percent)
                } else {
                    progressState.stage
                }
                Text(label, color = progressColors.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(bottom = 5.dp))
                if (progressState.percent >= 0) {
                    // Dividing by 100f maps 0–100 onto the indicator's 0–1 range, so 40 draws the
                    // bar 0.4 full.
                    LinearProgressIndicator(
                        progress = { progressState.percent / 100f },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(4.dp))
                }
            }
            // Divider after the progress block, in place of the row's own.
            if (last) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
        }
    }
}

/** The runtime row's action: install, update or repair, while nothing else runs. */
private class RuntimeCheckDetails(
    private val runtime: String,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only when no task is busy, runtime actions are not blocked and no
        // session is running; any one of these disables it.
        SecondaryButton(
            runtime, !state.busy && !state.runtimeActionsBlocked && !state.sessionRunning, true,
            onClick = actions.onRuntime,
        )
    }
}
