/*
 * Makes deletion a two-step function object. The armed holder records the first click, and any
 * later invoke hands the deletion to agentToolsAct with the same set of holders AgentToolsFormItem
 * takes.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

// The first click only arms the delete; the next one removes the skill.
internal class SkillDeleteClick(
    private val armed: MutableState<Boolean>,
    private val context: Context,
    private val skill: AgentTools.Skill,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val name: MutableState<String>,
    private val target: MutableState<String>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Nothing here sets armed back to false, so once it is armed every further click deletes.
        if (!armed.value) { armed.value = true; return }
        agentToolsAct(scope, busy, message, context, name, target, version) {
            // deleteSkill's return value becomes the Result's first argument, with an empty second
            // one. Unlike the install call, no trailing flag is passed.
            AgentTools.Result(AgentTools.deleteSkill(context, skill.name), "")
        }
    }
}
