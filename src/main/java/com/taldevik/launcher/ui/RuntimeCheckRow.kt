/*
 * Shows the runtime status row of the setup screen. A CheckRow takes its state, detail text and
 * action button from FrontEndState. While work is running, a progress band appears beneath the
 * row. The last flag passed to invoke decides where the bottom divider is drawn.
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

/** The runtime CheckRow with its progress band. */
internal class RuntimeCheckRow(
    private val s: FrontEndState,
    private val p: Palette,
    private val runtime: String,
    private val a: FrontEndActions,
    private val cs: ColorScheme,
) {

    @Composable
    operator fun invoke(last: Boolean) {
        // The busy check comes first, so a runtime that is both ready and busy shows BUSY. The
        // action button is enabled only when the runtime is not busy, its actions are not blocked
        // and no session is running.
        CheckRow(
            state = when {
                s.busy -> CheckState.BUSY
                s.ready -> CheckState.OK
                else -> CheckState.WARN
            },
            title = stringResource(R.string.setup_runtime),
            detail = when {
                s.busy -> null
                s.removalPending -> stringResource(R.string.runtime_removal_incomplete)
                !s.ready -> stringResource(R.string.setup_runtime_missing)
                s.available != null && s.available != s.installed ->
                    stringResource(R.string.setup_runtime_update, s.installed ?: stringResource(R.string.setup_installed))
                else -> stringResource(R.string.setup_runtime_current, s.installed ?: stringResource(R.string.setup_installed))
            },
            showDivider = last && !s.busy,
            action = {
                SecondaryButton(
                    runtime, !s.busy && !s.runtimeActionsBlocked && !s.sessionRunning, true,
                    onClick = a.onRuntime
                )
            },
        )
        // While busy, the CheckRow hides its divider, and this band stands in beneath it.
        if (s.busy) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
            ) {
                // A negative percent means there is no known progress, so only the stage text is
                // shown.
                Text(
                    if (s.percent >= 0) stringResource(R.string.setup_runtime_progress, s.stage, s.percent)
                    else s.stage,
                    color = cs.onSurfaceVariant, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 5.dp)
                )
                // A known percent drives a determinate bar, for example 45 gives 0.45; otherwise
                // the bar is indeterminate.
                if (s.percent >= 0) LinearProgressIndicator(
                    progress = { s.percent / 100f },
                    modifier = Modifier.fillMaxWidth().height(4.dp)
                )
                else LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp))
            }
            // When this is the last row, a 1dp line in the palette's line colour replaces the
            // divider the CheckRow suppressed while busy.
            if (last) Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(p.line)
            )
        }
    }
}
