/*
 * Renders the add-skill form as one lazy-list item whose values all live in state holders the
 * caller passes in, so any other code holding the same objects sees the changes. Typing writes
 * straight into name and target. The add button passes those holders, together with busy, message,
 * version and an install call, to agentToolsAct. Whatever text is in message afterwards is shown
 * under the form on the next recomposition.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

// Form item for adding a skill: name and target fields, a hint and an add button,
// followed by the last status message, if any.
internal class AgentToolsFormItem(
    private val colors: ColorScheme,
    private val pal: Palette,
    private val name: MutableState<String>,
    private val target: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val version: MutableIntState,
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called from inside a lazy list's
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
            // Clip comes before background so the surface colour is cut to Shape14's corners.
            // Padding comes last so it insets the fields inside the border.
            Column(
                Modifier.fillMaxWidth().clip(Shape14).background(colors.surface)
                    .border(1.dp, pal.line, Shape14).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each keystroke updates the caller's state, which recomposes this item and
                // re-checks whether the add button is enabled.
                ToolsField(name.value, { name.value = it }, stringResource(R.string.agent_tools_name), "agent-tools-name")
                ToolsField(target.value, { target.value = it }, stringResource(R.string.agent_tools_target), "agent-tools-target")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the hint only the width the button leaves free, so a long
                    // hint wraps instead of crowding the button.
                    Text(stringResource(R.string.agent_tools_add_hint),
                        color = pal.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The button is enabled only when busy is false and both fields contain a
                    // non-whitespace character. For example, a name of "  " keeps it disabled
                    // whatever the target is.
                    PrimaryButton(stringResource(R.string.agent_tools_add),
                        enabled = !busy.value && name.value.isNotBlank() && target.value.isNotBlank(),
                        compact = true,
                    ) { agentToolsAct(scope, busy, message, context, name, target, version, true) {
                        // Both values are trimmed before the install, so " foo " is installed as
                        // "foo".
                        AgentTools.installSkill(context, name.value.trim(), target.value.trim())
                    } }
                }
                // Nothing is drawn while message is null.
                message.value?.let {
                    Text(it, color = attentionAmber, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
    }
}
