/*
 * Loads servers by calling AgentTools.servers with the held context, as a suspending function
 * whose scope argument is not used.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

internal class ServersLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> List<AgentTools.Server> {

    override suspend fun invoke(scope: CoroutineScope): List<AgentTools.Server> {
        return AgentTools.servers(context)
    }
}
