package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.choices

/**
 * Draws one entry according to its kind. The no-reply notice and the plan footer appear only when
 * latestTurn is true, and the no-reply check wins over the plan footer.
 */
@Composable
fun AgentEntry(
    entry: AgentHost.Entry, expanded: Boolean,
    /** This is the finished entry of the newest turn, the one still able to carry a plan footer. */
    latestTurn: Boolean = false,
    /** The files the finished turn changed. */
    changes: Changes? = null,
    sending: Boolean = false,
    toolCalls: List<AgentHost.Entry.Used> = emptyList(),
    turnEntries: List<AgentHost.Entry> = emptyList(),
    onApprove: () -> Unit = {},
    onReply: () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    when (entry) {
        is AgentHost.Entry.Asked -> Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            // User messages sit right-aligned in a bubble.
            horizontalAlignment = Alignment.End
        ) {
            // Attached files sit above the bubble.
            if (entry.files.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) { entry.files.forEach { AttachmentChip(it, null) } }
            // A message with only attachments shows its chips and no empty bubble.
            if (entry.text.isNotEmpty()) SelectionContainer {
                Text(
                    entry.text,
                    modifier = Modifier.widthIn(max = 560.dp).clip(Shape16).background(palette.primary)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = palette.onPrimary, fontSize = 15.sp
                )
            }
        }

        is AgentHost.Entry.Said -> {
            // Parsing runs again only when the text changes, not on every recomposition.
            val reply = remember(entry.text) { choices(entry.text) }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blank parsed text draws no bubble, so the options can stand on their own.
                if (reply.text.isNotBlank()) SelectionContainer {
                    AgentReply(reply.text, Modifier.widthIn(max = 760.dp).padding(horizontal = 4.dp))
                }
                // The sending flag goes to the choices so they can reflect a send in progress.
                if (reply.options.isNotEmpty()) AgentChoices(reply.options, sending, onReply)
            }
        }

        is AgentHost.Entry.Notice -> Text(entry.text, Modifier.padding(horizontal = 4.dp), color = colors.error)
        is AgentHost.Entry.Thought -> AgentThought(entry.text, false)
        is AgentHost.Entry.Used -> if (entry.tool == "TodoWrite") AgentTodos(entry.input)
            else AgentToolCall(entry, expanded, toolCalls)
        // Tool results have no rendering of their own.
        is AgentHost.Entry.Result -> Unit
        is AgentHost.Entry.Finished -> if (latestTurn && AgentHost.answerless(AgentHost.entries)) AgentNoReply()
            else if (latestTurn && entry.planned) Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Plan actions go under the turn summary only on the newest turn; earlier planned
            // turns show the summary alone.
            AgentTurnEnd(entry, changes, turnEntries)
            AgentPlanActions(onApprove, onReply)
        }
        else AgentTurnEnd(entry, changes, turnEntries)
    }
}
