/*
 * Loads skills by calling AgentTools.skills with the held context, as a suspending function whose
 * scope argument is not used.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

internal class SkillsLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> List<AgentTools.Skill> {

    override suspend fun invoke(scope: CoroutineScope): List<AgentTools.Skill> {
        return AgentTools.skills(context)
    }
}
