/*
 * Renders one row of the agent conversation list. It maps a list position through shown to an
 * index in AgentHost.entries and passes that entry, with derived flags, to AgentEntry. For a
 * Finished entry it also gathers the turn's changes and entries.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.AgentHost.Entry.Asked
import com.taldevik.launcher.agent.AgentHost.Entry.Used

internal class AgentConversationItem(
    private val shown: List<Int>,
    private val working: Boolean,
    private val start: Int,
    private val onRevise: () -> Unit,
    private val onSent: () -> Unit
)
{
    @Composable
    operator fun invoke(
        items: LazyItemScope,
        position: Int,
    )
    {
        val index = shown[position]
        val entry = AgentHost.entries[index]
        // Streams only while working, after start, for a Used entry whose output is still null.
        val streaming = working && index > start && entry is Used && entry.output == null
        val last = !working && index == AgentHost.entries.lastIndex
        // Delegates are Used entries whose parent equals this entry's id; an empty id yields none.
        val delegates = if (entry is Used) AgentHost.entries.filterIsInstance<Used>().filter { it.parent == entry.id && entry.id.isNotEmpty() } else emptyList()
        val changes = if (entry is AgentHost.Entry.Finished) turnChanges(AgentHost.entries, index) else null
        // Entries of the finished turn: everything after the last question before it
        val turn = if (entry is AgentHost.Entry.Finished)
        {
            val entries = AgentHost.entries
            val list = entries.subList(0, index)
            // E.g. [Asked, Used, Asked, Used, Used, Finished] with Finished at 5 gives indices
            // 3..4; with no Asked, indexOfLast returns -1, so the turn starts at 0.
            entries.subList(list.indexOfLast { it is Asked } + 1, index)
        } else emptyList()
        // The fifth flag holds only when idle, past start, with an empty queue.
        AgentEntry(entry, streaming, last, changes, !working && index > start && AgentHost.queue.isEmpty(), delegates, turn, onRevise, onSent)
    }
}
