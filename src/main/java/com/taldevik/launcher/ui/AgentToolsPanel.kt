package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The agent's tools: a form to add a skill, the installed skills (each deletable, with a second
 * tap to confirm) and the configured servers (each removable the same way). One action runs at a
 * time; its message shows under the form.
 */
@Composable
fun AgentToolsPanel(modifier: Modifier) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    val scope = rememberCoroutineScope()
    val name = rememberSaveable { mutableStateOf("") }
    val target = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Bumped after every action, so both lists are read again.
    val version = remember { mutableIntStateOf(0) }
    val servers by produceState(emptyList<AgentTools.Server>(), version.intValue) {
        value = withContext(Dispatchers.IO, ServersLoader(context))
    }
    val skills by produceState(emptyList<AgentTools.Skill>(), version.intValue) {
        value = withContext(Dispatchers.IO, SkillsLoader(context))
    }
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { with(AgentToolsFormItem(colors, pal, name, target, scope, context, busy, message, version)) { Content() } }
        if (skills.isEmpty()) {
            item { with(AgentToolsNoSkillsItem(pal)) { Content() } }
        } else {
            val list = skills
            items(list.size, key = { "skill-" + list[it].name }) { index ->
                SkillItem(list, scope, context, name, target, busy, message, version)(this, index)
            }
        }
        if (servers.isEmpty()) {
            item { with(AgentToolsNoServersItem(pal)) { Content() } }
        } else {
            val list = servers
            items(list.size, key = { "server-" + list[it].name }) { index ->
                ServerItem(list, scope, context, name, target, busy, message, version)(this, index)
            }
        }
    }
}

/** One skill or server: its name over a detail line, with its actions to the right. */
@Composable
internal fun ToolsRow(title: String, detail: String, actions: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotEmpty()) {
                Text(detail, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(Modifier.weight(0.4f)) { actions() }
    }
}

/** A one-line field of the add form. */
@Composable
internal fun ToolsField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/** A server's remove button: the first tap arms it, the second removes the server. */
@Composable
internal fun ServerActions(
    server: AgentTools.Server,
    armed: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    context: Context,
    nameState: MutableState<String>,
    targetState: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    version: MutableIntState,
) {
    SecondaryButton(
        label = stringResource(if (armed.value) R.string.agent_storage_confirm else R.string.agent_tools_remove),
        enabled = !busy.value,
        fillWidth = true,
        onClick = {
            if (!armed.value) {
                armed.value = true
            } else {
                agentToolsAct(coroutineScope, busy, message, context, nameState, targetState, version) {
                    AgentTools.remove(context, server.name)
                }
            }
        },
    )
}

/**
 * Runs one tools [action] off the main thread while [busy] holds, then shows its message, clears
 * the form when asked ([clearForm]) and it worked, and bumps [version] so the lists are read again.
 */
internal fun agentToolsAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    context: Context,
    name: MutableState<String>,
    target: MutableState<String>,
    version: MutableIntState,
    clearForm: Boolean = false,
    action: suspend () -> AgentTools.Result,
) {
    busy.value = true
    scope.launch {
        val result = withContext(Dispatchers.IO, AgentToolsActResult(action))
        message.value = result.message
        if (result.ok && clearForm) {
            name.value = ""
            target.value = ""
        }
        busy.value = false
        version.intValue += 1
    }
}
