/*
 * Renders one checklist row per setup step, reading each step's status and detail from AgentSetup
 * and the current harness and lab from AgentHost while composing. For each step it works out a
 * detail text, a check state and at most one action, and for an interactive sign-in step it may
 * show a key panel below the row. Whether that panel is open is saved per harness id, so switching
 * harness starts with it closed. Clicks call back into AgentSetup, AgentHost or the pairing helper
 * rather than changing row state directly.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHarness
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.AgentSetup
import com.taldevik.launcher.session.QuestExperimental
import kotlin.enums.EnumEntries

@Composable
internal fun AgentSetupRowContent(
    steps: EnumEntries<AgentSetup.Step>,
    pal: Palette,
    ctx: Context,
) {
    steps.forEachIndexed { idx, step ->
        val status = AgentSetup.status[step] ?: AgentSetup.Status.UNKNOWN
        val h = AgentHost.harness
        // A sign-in step whose harness has no providers is not interactive and falls through to
        // the generic run button.
        val interactive = step == AgentSetup.Step.SIGN_IN && h.providers.isNotEmpty()
        // The paste panel is purely local UI, reset when the harness changes.
        val expanded = rememberSaveable(h.id) { mutableStateOf(false) }
        val (title, hint) = labels(step, h.name, interactive)
        // The lab counts only while it is both preparing and running; otherwise the prepare step
        // shows its stored detail or hint.
        val lab = AgentHost.lab?.takeIf { it.prepare && it.running }
        val runningShown = (step == AgentSetup.Step.CONNECTION &&
            status != AgentSetup.Status.DONE && QuestExperimental.isSupported)
        // The first matching branch wins, so live progress and the provider summary come before
        // stored detail. Example: permille 425 gives 42 percent by integer division, and a
        // negative eta is clamped to zero before formatting.
        val detail = when {
            step == AgentSetup.Step.PREPARE && lab != null ->
                stringResource(
                    R.string.agent_prepare_progress,
                    lab.permille / 10, clock(lab.etaSeconds.coerceAtLeast(0).toLong()),
                )
            // For a finished sign-in with no stored detail, this lists the names of providers
            // whose id is in AgentSetup.keys, joined by a middle dot, or shows the free-models
            // text when none match.
            interactive && status == AgentSetup.Status.DONE && AgentSetup.detail[step] == null ->
                h.providers.filter { it.id in AgentSetup.keys }
                    .joinToString(" \u00b7 ") { it.name }
                    .ifEmpty { stringResource(R.string.agent_step_free_models) }
            // A live status stacks on the hint instead of replacing it.
            runningShown -> AgentSetup.detail[step]?.let { "$it\n$hint" } ?: hint
            step == AgentSetup.Step.CONNECTION && QuestExperimental.isSupported ->
                AgentSetup.detail[step] ?: stringResource(R.string.agent_step_connection_hint)
            else -> AgentSetup.detail[step] ?: hint
        }
        // A pending or failed step after a finished install keeps the key panel open.
        val breathing = (status == AgentSetup.Status.TODO || status == AgentSetup.Status.FAILED) &&
            AgentSetup.status[AgentSetup.Step.INSTALL] == AgentSetup.Status.DONE
        // While the step is WORKING the panel stays hidden even if the user opened it, and it
        // reappears afterwards.
        val panelUp = interactive && (expanded.value || breathing) &&
            status != AgentSetup.Status.WORKING
        CheckRow(
            state = when (status) {
                AgentSetup.Status.DONE -> CheckState.OK
                AgentSetup.Status.WORKING, AgentSetup.Status.UNKNOWN -> CheckState.BUSY
                AgentSetup.Status.TODO, AgentSetup.Status.FAILED -> CheckState.WARN
            },
            title = title, detail = detail,
            // The divider sits under the row, not under an open panel.
            showDivider = idx < steps.lastIndex && !panelUp,
            detailLines = if (runningShown) Int.MAX_VALUE else 2,
        ) {
            // Order matters here: the DONE checks come first, so a finished sign-in offers the
            // "another" link instead of the add-key button.
            when {
                status == AgentSetup.Status.DONE && interactive ->
                    TextButton(onClick = { expanded.value = true }) { Text(stringResource(R.string.agent_step_another)) }
                status == AgentSetup.Status.DONE ->
                    OutlinedButton(onClick = { AgentSetup.runOne(ctx, step) }) { Text(stringResource(R.string.agent_rescan)) }
                interactive ->
                    OutlinedButton(onClick = { expanded.value = true }) {
                        Text(stringResource(
                            if (breathing) R.string.agent_buy_powers else R.string.agent_step_add_key,
                        ))
                    }
                // A prepare step still to do offers no action.
                step == AgentSetup.Step.PREPARE && status == AgentSetup.Status.TODO -> Unit
                step == AgentSetup.Step.CONNECTION && QuestExperimental.isSupported -> {
                    // Read during composition, so the button always flips the state it displays.
                    // The Quest connection runs while its on-device pairing is WORKING.
                    val running = status == AgentSetup.Status.WORKING
                    OutlinedButton(
                        onClick = { setQuestConnection(ctx, !running) },
                    ) { Text(stringResource(
                        if (running) R.string.agent_connection_stop else R.string.agent_connection_start,
                    )) }
                }
                // A finished load has nothing left to cancel.
                step == AgentSetup.Step.PREPARE && status == AgentSetup.Status.DONE ->
                    OutlinedButton(
                        onClick = {},
                        enabled = false,
                    ) { Text(stringResource(R.string.agent_step_prepare)) }
                // Prepare in any other status, such as WORKING, FAILED or UNKNOWN, offers to
                // cancel the lab build.
                step == AgentSetup.Step.PREPARE ->
                    OutlinedButton(
                        onClick = {
                            AgentHost.cancelLabBuild(ctx)
                        },
                    ) { Text(stringResource(R.string.patch_cancel)) }
                // A finished install offers nothing more to run.
                step == AgentSetup.Step.INSTALL && status == AgentSetup.Status.DONE -> Unit
                else -> Button({ AgentSetup.runOne(ctx, step) }) {
                    // Both labels run the same single step again through AgentSetup.runOne.
                    Text(stringResource(if (status == AgentSetup.Status.FAILED) R.string.agent_retry else R.string.agent_step_run))
                }
            }
        }
        if (panelUp) {
            // The close callback is remembered per state holder, so KeyPanel gets the same lambda
            // across recompositions.
            val close = remember(expanded) { { expanded.value = false } }
            KeyPanel(h, close)
            // This line replaces the row divider that was suppressed while the panel is open, and
            // like that divider it is left off after the last step.
            if (idx < steps.lastIndex) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(pal.line))
            }
        }
    }
}

/**
 * Starts the Quest connection: wireless ADB is paired on the device itself. A pairing already
 * under way has nothing to stop; it ends on its own with DONE or FAILED.
 */
private fun setQuestConnection(ctx: Context, on: Boolean) {
    if (on) pair(ctx)
}
