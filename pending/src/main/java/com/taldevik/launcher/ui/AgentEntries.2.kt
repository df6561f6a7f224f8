package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost

/** One button per option; tapping one sends it to the agent. */
@Composable
private fun AgentChoices(options: List<String>, processing: Boolean, onCall: () -> Unit) {
    val context = LocalContext.current
    FlowRow(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach {
            SecondaryButton(
                it,
                processing,
                enabled = true,
                modifier = Modifier.testTag("agent-choice"),
                onClick = { AgentHost.send(context, it); onCall() },
            )
        }
    }
}

/** Buttons to approve the agent's plan or send it back for revision. */
@Composable
private fun AgentPlanActions(onRevise: () -> Unit, onCall: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val proceed = stringResource(R.string.agent_plan_go_message)
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrimaryButton(
            stringResource(R.string.agent_plan_go),
            enabled = true,
            modifier = Modifier.testTag("agent-plan-go"),
            onClick = {
                AgentHost.choosePlan(context, false)
                AgentHost.send(context, proceed)
                onCall()
            },
        )
        SecondaryButton(
            stringResource(R.string.agent_plan_revise),
            enabled = true,
            modifier = Modifier.testTag("agent-plan-revise"),
            onClick = {
                AgentHost.choosePlan(context, true)
                onRevise()
            },
        )
        Text(
            stringResource(R.string.agent_plan_untouched),
            color = palette.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

// Counts the files and lines edited since the last Asked entry before [end].
fun turnChanges(entries: List<AgentHost.Entry>, end: Int): Changes? {
    // If no Asked entry precedes end, indexOfLast gives -1, so the turn starts at index 0. The
    // entry at end itself is never included.
    val prevPrompt = entries.subList(0, end)
        .indexOfLast { it is AgentHost.Entry.Asked }
    val edits = turnEdits(entries.subList(prevPrompt + 1, end))
    if (edits.isEmpty()) return null
    // Files are counted by distinct path. Two edits to one file count as 1 file, but both edits'
    // added and removed lines are summed.
    return Changes(edits.map { it.path }.distinct().size, edits.sumOf { it.added }, edits.sumOf { it.removed })
}

fun turnEdits(turn: List<AgentHost.Entry>): List<Diff> = turn.filterIsInstance<AgentHost.Entry.Used>()
    // Failed tool calls are not counted.
    .filter { !it.failed }
    .mapNotNull { diffOf(it) }
    // Files under /.claude/plans/ are not counted as edits.
    .filter { !it.path.contains("/.claude/plans/") }

fun turnReply(turn: List<AgentHost.Entry>): String = turn
    .filterIsInstance<AgentHost.Entry.Said>()
    .joinToString("\n\n") { it.text }

fun diffOf(entry: AgentHost.Entry.Used): Diff? {
    // Only Edit and Write calls carry a diff.
    if (entry.tool != "Edit" && entry.tool != "Write") return null
    // lines() always yields at least one element, so first() cannot throw, even on empty input.
    val lines = entry.input.lines()
    // Empty lines are dropped here, so the it[0] checks below never index an empty string.
    val body = lines.drop(1).filter { it.isNotEmpty() }
    // The first line is the path; every other non-empty line must be a diff line.
    if (lines.first().isBlank() || body.isEmpty() || body.any { it[0] != ' ' && it[0] != '-' && it[0] != '+' }) return null
    // A body of only context lines changes nothing.
    body.any { it[0] != ' ' } || return null
    return Diff(lines.first(), body)
}
