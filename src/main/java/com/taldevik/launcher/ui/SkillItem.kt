/*
 * Renders one skill row for a lazy list. The skill at the given index becomes a ToolsRow with its
 * name and description, holding a full-width button whose click handler is a SkillDeleteClick
 * built from the row flag, the skill and the shared screen state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

internal class SkillItem(
    private val items: List<AgentTools.Skill>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val nameState: MutableState<String>,
    private val targetState: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val version: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val skill = items.get(index)
        // Keyed on the skill name, so the flag resets to false when a different skill appears at
        // this index.
        val state = remember(skill.name) { mutableStateOf(false) }
        ToolsRow(title = skill.name, detail = skill.description) {
            SecondaryButton(
                label = stringResource(
                    if (state.value) R.string.agent_storage_confirm else R.string.agent_history_delete,
                ),
                enabled = !busy.value,
                fillWidth = true,
                onClick = SkillDeleteClick(
                    state, context, skill, coroutineScope, busy, message, nameState, targetState, version,
                ),
            )
        }
    }
}
