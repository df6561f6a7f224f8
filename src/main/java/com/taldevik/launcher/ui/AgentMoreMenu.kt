package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost

/** The agent page's more menu: a new chat, and the history, processes and tools panels. */
@Composable
internal fun AgentMoreMenu(open: MutableState<Boolean>, panel: MutableState<AgentPanel>) {
    val context = LocalContext.current
    Box {
        IconButton(onClick = { open.value = !open.value }, modifier = Modifier.testTag("agent-more")) {
            Icon(Icons.Outlined.MoreVert, stringResource(R.string.agent_more))
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            val item: @Composable (Int, () -> Unit) -> Unit = { label, action ->
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { open.value = false; action() })
            }
            // A new chat starts with the next message; nothing is deleted.
            item(R.string.agent_new) { AgentHost.forget(context); panel.value = AgentPanel.NONE }
            item(R.string.agent_history) { panel.value = AgentPanel.HISTORY }
            item(R.string.agent_processes) { panel.value = AgentPanel.PROCESSES }
            item(R.string.agent_tools) { panel.value = AgentPanel.TOOLS }
        }
    }
}
