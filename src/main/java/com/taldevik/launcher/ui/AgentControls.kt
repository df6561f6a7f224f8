package com.taldevik.launcher.ui

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.agent.AgentHost

/** The usage of the newest finished reply, or null before the first one. */
private fun latestUsage(): AgentHost.Usage? =
    AgentHost.entries.asReversed().firstNotNullOfOrNull { (it as? AgentHost.Entry.Finished)?.usage }

/**
 * The agent page's composer: the [inlineControls], the attach button and its photo tray, the
 * draft field ([input]) with dictation, and stop (while a reply runs), the mic and send
 * ([AgentEditorActions]). Sending hands the draft and the pending attachments to the agent and
 * scrolls the transcript to the latest message ([toLatest]). [state] tracks the field's focus,
 * the tray and the requests for focus; nothing is sent while not [enabled].
 */
@Composable
internal fun AgentComposer(
    state: ComposerState,
    input: MutableState<String>,
    enabled: Boolean,
    inlineControls: @Composable () -> Unit,
    onPanel: (AgentPanel) -> Unit,
    toLatest: () -> Unit,
    menuOpen: Boolean,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val field = remember { FocusRequester() }
    val focused = remember { mutableStateOf(false) }
    val voiceSetup = remember { mutableStateOf(false) }
    val voice = remember { AgentVoice(context) { input.value = it } }
    VoiceSettleEffect(voice)
    // The tray's copies and copies in flight outlive a closed tray.
    val copies = remember { mutableStateMapOf<Uri, String>() }
    val copying = remember { mutableStateMapOf<Uri, Any>() }
    // Picked files are copied into the chat's attachments; registered here so a result still
    // lands after the tray has closed.
    val picker = if (LocalActivityResultRegistryOwner.current != null)
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
            AgentAttachments.picking = false
            attachUris(context, it)
        } else null
    val working = AgentHost.state == AgentHost.State.WORKING
    LaunchedEffect(state.focusRequests, enabled) {
        if (enabled && state.hasUnconsumedFocusRequest()) runCatching { field.requestFocus() }
    }
    val send: () -> Unit = {
        val files = AgentAttachments.pending.toList()
        if (enabled && (input.value.isNotBlank() || files.isNotEmpty())) {
            AgentHost.send(context, input.value, files)
            AgentAttachments.pending.clear()
            input.value = ""
            onPanel(AgentPanel.NONE)
            toLatest()
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!menuOpen) inlineControls()
            AttachButton(state.tray) { state.tray = !state.tray }
            AgentEditorTextContent(voice, working, palette, field, state, colors, send, input, focused)(Modifier.weight(1f))
            AgentEditorActions(working, palette, colors, context, voice, input, send, send, voiceSetup)()
        }
        if (state.tray) {
            AgentPhotoTray(
                240.dp, copies, copying,
                picker?.let { { AgentAttachments.pick { it.launch(arrayOf("*/*")) } } },
            )
        }
    }
}

/** The models the agent offers; picking one makes it the model of the next turns. */
@Composable
internal fun AgentModelPicker() {
    val context = LocalContext.current
    val models = remember(AgentHost.harness) { AgentHost.models(context) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        MenuItem(
            stringResource(R.string.agent_model_default),
            selected = AgentHost.model == null,
            modifier = Modifier.testTag("agent-model-default"),
            onClick = { AgentHost.chooseModel(context, null) },
        )
        models.forEach { m ->
            MenuItem(
                m.label,
                selected = AgentHost.model == m.id,
                modifier = Modifier.testTag("agent-model-${m.id}"),
                onClick = { AgentHost.chooseModel(context, m.id) },
            )
        }
    }
}

/** The context and token use of the conversation, from its newest reply. */
@Composable
internal fun AgentUsage() {
    val colors = MaterialTheme.colorScheme
    val usage = latestUsage()
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (usage == null) {
            Text(stringResource(R.string.agent_usage_unknown), color = colors.onSurfaceVariant, fontSize = 13.sp)
            return@Column
        }
        Text(stringResource(R.string.agent_usage_context), color = colors.onBackground, fontSize = 14.sp)
        Text(
            if (usage.window > 0) "${usage.context} ${stringResource(R.string.agent_usage_of)} ${usage.window}" else "${usage.context}",
            color = colors.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Text(stringResource(R.string.agent_usage_conversation), color = colors.onBackground, fontSize = 14.sp)
        Text(
            stringResource(R.string.agent_tokens, usage.inputTokens.toString(), usage.outputTokens.toString()),
            color = colors.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/**
 * The chip naming the agent's model (the harness's default when none is chosen); it opens and
 * closes the model panel ([onToggle]). [panel] is the panel open now; [inline] makes it smaller.
 */
@Composable
internal fun ModelChip(panel: AgentPanel, onToggle: (AgentPanel) -> Unit, modifier: Modifier = Modifier, inline: Boolean = false) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val id = AgentHost.model
    val label = id?.let { m -> remember(AgentHost.harness, m) { AgentHost.models(context).firstOrNull { it.id == m }?.label ?: m } }
        ?: stringResource(R.string.agent_model_default)
    val open = panel == AgentPanel.MODEL
    Text(
        label,
        color = if (open) colors.primary else colors.onSurfaceVariant,
        fontSize = if (inline) 12.sp else 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .focusGlide(CircleShape)
            .clickable { onToggle(AgentPanel.MODEL) }
            .testTag("agent-model")
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** A ring filled as far as the conversation fills the model's context window; a tap runs [onClick]. */
@Composable
internal fun ContextRing(tag: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val usage = latestUsage()
    val fraction = if (usage != null && usage.window > 0) (usage.context.toFloat() / usage.window).coerceIn(0f, 1f) else 0f
    Box(
        Modifier.size(32.dp).focusGlide(CircleShape).clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(18.dp)) {
            val stroke = 2.5.dp.toPx()
            val inset = stroke / 2
            val arc = Size(size.width - stroke, size.height - stroke)
            drawArc(colors.onSurfaceVariant.copy(alpha = 0.3f), 0f, 360f, false, Offset(inset, inset), arc, style = Stroke(stroke))
            drawArc(colors.primary, -90f, 360f * fraction, false, Offset(inset, inset), arc, style = Stroke(stroke, cap = StrokeCap.Round))
        }
    }
}
