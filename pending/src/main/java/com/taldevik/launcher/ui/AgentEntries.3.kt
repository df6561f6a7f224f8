package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import java.util.Locale

// Footer of an agent turn: a changed-files chip that expands into the turn's diffs, the
// stopped/failed or usage line (duration, cost and tokens), and a button to copy the reply.
@Composable
private fun AgentTurnEnd(
    finished: AgentHost.Entry.Finished,
    changes: Changes?,
    group: List<AgentHost.Entry>,
) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    var showChanges by rememberSaveable { mutableStateOf(false) }
    val reply = turnReply(group)
    // Precedence matters: a stopped turn shows "stopped" even if it also has an error, and usage
    // is shown only when neither applies. With no usage the summary is null.
    val summary = when {
        finished.stopped -> stringResource(R.string.agent_stopped)
        finished.error != null -> stringResource(R.string.agent_failed, finished.error)
        else -> finished.usage?.let { u ->
            buildList {
                // Integer division truncates to whole seconds, so 1999 ms shows as 1 s.
                if (u.durationMs > 0) add(clock(u.durationMs / 1000))
                // Costs under half a cent would print as "$0.00", so they are left out. Locale.US
                // keeps the dot separator whatever the device locale.
                if (u.costUsd >= 0.005) add("$" + String.format(Locale.US, "%.2f", u.costUsd))
                if (u.inputTokens > 0 || u.outputTokens > 0)
                    add(stringResource(R.string.agent_tokens, tokens(u.inputTokens), tokens(u.outputTokens)))
            }.joinToString(" · ")
        }
    }
    // If there is nothing to show, the whole footer row is skipped.
    if (summary.isNullOrEmpty() && changes == null && reply.isEmpty()) return
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (changes != null) {
            Row(
                modifier = Modifier
                    .clip(Shape12)
                    .background(if (showChanges) p.primary.copy(alpha = 0.2f) else p.surfaceVariant)
                    .clickable { showChanges = !showChanges }
                    .padding(horizontal = 9.dp, vertical = 4.dp)
                    .testTag("agent-changes"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.agent_files_changed, changes.files, changes.files),
                    fontSize = 12.sp, color = p.onSurfaceVariant,
                )
                Text("+${changes.added}", fontSize = 12.sp, color = p.good, fontFamily = FontFamily.Monospace)
                // U+2212 is the typographic minus sign, so it lines up with the plus in monospace.
                Text("\u2212${changes.removed}", fontSize = 12.sp, color = c.error, fontFamily = FontFamily.Monospace)
                Icon(
                    if (showChanges) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    null, Modifier.size(16.dp), tint = p.onSurfaceVariant,
                )
            }
        }
        if (!summary.isNullOrEmpty()) {
            // Colour follows the same precedence as the summary, so a stopped turn is never shown
            // in the error colour.
            Text(
                summary, color = if (finished.error != null && !finished.stopped) c.error else p.onSurfaceVariant,
                fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (reply.isNotEmpty()) CopyButton(reply, stringResource(R.string.agent_copy_reply))
    }
    // changes is checked again because showChanges is saved and can stay true after changes
    // becomes null.
    if (showChanges && changes != null) {
        Column(
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            turnEdits(group).forEach { d ->
                Text(
                    d.path, fontSize = 11.5.sp, color = p.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                DiffBox(d)
            }
        }
    }
}
