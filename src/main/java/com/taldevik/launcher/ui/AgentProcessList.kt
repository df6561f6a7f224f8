package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.agent.AgentProcesses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** How often the process list is read again. */
private const val PROCESS_POLL_MS = 2_000L

/**
 * The guest's processes, read every two seconds: name, CPU, memory and run time, the command line
 * (tap to see all of it) and a button that kills the process and its children.
 */
@Composable
fun AgentProcessList(modifier: Modifier) {
    val pal = LocalPalette.current
    // Bumped by a kill, so the list is read again at once.
    val refresh = remember { mutableIntStateOf(0) }
    var procs by remember { mutableStateOf(emptyList<AgentProcesses.Proc>()) }
    LaunchedEffect(refresh.intValue) {
        while (isActive) {
            procs = withContext(Dispatchers.IO) { agentProcessSnapshot() }
            delay(PROCESS_POLL_MS)
        }
    }
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val items = procs
        items(
            items.size,
            key = AgentProcessKeyOf({ it.pid }, items),
            contentType = AgentProcessTypeOf(AgentProcessNoKey, items),
        ) { index ->
            val proc = items[index]
            val open = remember(proc.pid) { mutableStateOf(false) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(pal.surface)
                    .clickable(onClick = AgentProcessToggle(open))
                    .testTag("agent-process-${proc.pid}")
                    .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "${proc.name}  ·  ${proc.pid}",
                        color = if (proc.agent) pal.primary else pal.onBackground,
                        fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${proc.cpuPercent}% · ${proc.rssKb / 1024} MB · ${proc.seconds} s",
                        color = pal.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
                    )
                    AgentProcessArgs(proc, pal, open)()
                }
                IconButton(onClick = AgentProcessKill(proc, refresh)) {
                    Icon(Icons.Outlined.Close, null, tint = pal.error)
                }
            }
        }
    }
}
