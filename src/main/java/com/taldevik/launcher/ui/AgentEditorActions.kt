/*
 * Lays out the editor's action buttons from the working flag, draft text, pending attachments and
 * voice state. A stop button appears while working. The voice and send buttons trade places
 * depending on whether there is content and on whether voice is listening, locked or finishing.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.agent.AgentHost

internal class AgentEditorActions(
    private val working: Boolean,
    private val pal: Palette,
    private val colors: ColorScheme,
    private val context: Context,
    private val voice: AgentVoice,
    private val draft: MutableState<String>,
    private val send: () -> Unit,
    private val sendNow: () -> Unit,
    private val voiceSetup: MutableState<Boolean>
)
{
    @Composable
    operator fun invoke()
    {
        if (working) RoundButton(Icons.Outlined.Stop, stringResource(R.string.agent_stop), pal.error.copy(alpha = 0.22f), colors.error, "agent-stop", onClick = { AgentHost.stop(context) })
        val hasContent = draft.value.isNotBlank() || AgentAttachments.pending.isNotEmpty()
        // Voice shows when nothing is typed or attached, or while listening, but never once voice
        // is finishing.
        if (!hasContent || voice.listening) { if (!voice.finishing) VoiceButton(voice, { voice.start(draft.value) }, { send() }, { voiceSetup.value = true }) }
        // E.g. typed text with voice idle shows send and no voice button; while working the same
        // button is labelled as queueing.
        if (voice.finishing || voice.listening && voice.locked || hasContent && !voice.listening) RoundButton(Icons.AutoMirrored.Outlined.Send, stringResource(if (working) R.string.agent_queue else R.string.agent_send), pal.primary, pal.onPrimary, "agent-send", !voice.finishing, { sendNow() })
    }
}
