package com.taldevik.launcher.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost

// Draws one agent tool call as an expandable card, with its input, output,
// diff and sub-steps.
@Composable private fun AgentToolCall(used: AgentHost.Entry.Used, running: Boolean, steps: List<AgentHost.Entry.Used> = emptyList()) {
    val palette = MaterialTheme.colorScheme
    val dp = LocalPalette.current
    // The expanded flag survives recreation and resets when the call's id changes, or its detail
    // when the id is empty.
    var expanded by rememberSaveable(used.id.ifEmpty { used.detail }) { mutableStateOf(false) }
    // Recomputed only when the input text changes.
    val diff = remember(used.input) { diffOf(used) }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp).clip(shape12).background(dp.surfaceVariant).animateContentSize(),
    ) {
        // Always the same single-line, status-classed row; the body below carries
        // the distinct states.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded }
                .testTag("agent-tool")
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                // Order matters: a running call shows the spinner even if it is already marked
                // failed, and a call that is neither running nor failed but has no output gets the
                // close icon.
                when {
                    running -> CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp, color = dp.primary)
                    used.failed -> Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(16.dp), tint = palette.error)
                    used.output != null -> Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp), tint = dp.good)
                    else -> Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = dp.onSurfaceVariant)
                }
            }
            Text(used.tool, Modifier.padding(start = 8.dp), color = dp.primary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            // With a diff, only the file name after the last '/' fits here; the full path appears
            // in the expanded body.
            Text(
                diff?.path?.substringAfterLast('/') ?: used.detail,
                Modifier.weight(1f).padding(start = 8.dp),
                color = dp.onSurfaceVariant, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (diff != null) {
                Text("+${diff.added}", Modifier.padding(start = 8.dp), color = dp.good, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                // Uses the typographic minus sign rather than a hyphen, to pair visually with the
                // plus.
                Text("\u2212${diff.removed}", Modifier.padding(start = 6.dp, end = 4.dp), color = palette.error, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, Modifier.size(18.dp), tint = dp.onSurfaceVariant,
            )
        }
        // Collapsed peek: the nested (sub-agent) steps under this call, one calm
        // summary line. Expanding lists each step (a single level deep).
        if (steps.isNotEmpty()) {
            val last = steps.last()
            // The count is passed twice, once to pick the plural form and once as the format
            // argument. For example, 3 steps whose last is tool "read" with detail "a.kt" give
            // "<3-step text> · read a.kt".
            val summary = pluralStringResource(R.plurals.agent_subagent_steps, steps.size, steps.size) +
                " · " + last.tool + " " + last.detail
            Text(
                summary,
                Modifier.padding(start = 34.dp, end = 10.dp, bottom = 8.dp),
                color = dp.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (expanded && steps.isNotEmpty()) {
            Column(Modifier.padding(start = 10.dp, end = 4.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Nested calls get no steps of their own, so nesting stops at one level. A step
                // spins only while the parent runs and the step has no output yet.
                steps.forEach { AgentToolCall(it, running = running && it.output == null) }
            }
        }
        // Expanded body: the diff when there is one, otherwise the input and output.
        if (expanded) {
            when {
                diff != null -> Column(
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A path without '/' is already shown whole in the header, so it is not
                    // repeated.
                    if (diff.path.contains('/')) Text(
                        diff.path, color = dp.onSurfaceVariant, fontSize = 11.5.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    DiffBox(diff)
                    // With a diff, the output is shown only for a failed call with non-blank
                    // output; successful output is hidden.
                    if (used.failed && !used.output.isNullOrBlank())
                        CodeBox(stringResource(R.string.agent_tool_output), used.output, palette.error)
                }
                else -> Column(
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Blank input is left out rather than shown as an empty box.
                    if (used.input.isNotBlank()) CodeBox(stringResource(R.string.agent_tool_input), used.input, palette.onSurface)
                    when {
                        // A null output means either still running or never answered. Blank and
                        // non-blank output are told apart only after that, and both branches rely
                        // on output being non-null.
                        used.output == null && running ->
                            Text(stringResource(R.string.agent_tool_running), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        used.output == null ->
                            Text(stringResource(R.string.agent_tool_no_result), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        used.output.isBlank() ->
                            Text(stringResource(R.string.agent_tool_empty), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        else -> CodeBox(
                            stringResource(R.string.agent_tool_output), used.output,
                            if (used.failed) palette.error else palette.onSurface,
                        )
                    }
                }
            }
        }
    }
}
