/*
 * Adapts a suspending action to the suspend (CoroutineScope) -> Result shape, ignoring the scope
 * and returning the action's result unchanged.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

internal class AgentToolsActResult(
    private val action: suspend () -> AgentTools.Result,
) : suspend (CoroutineScope) -> AgentTools.Result {

    override suspend fun invoke(scope: CoroutineScope): AgentTools.Result {
        return action()
    }
}
