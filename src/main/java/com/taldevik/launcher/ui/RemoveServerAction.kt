/*
 * Wraps AgentTools.remove as a suspending function object, passing only the server's name.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.agent.AgentTools

// Removes the server by its name.
internal class RemoveServerAction(private val context: Context, private val server: AgentTools.Server)
    : suspend () -> AgentTools.Result {
    override suspend fun invoke(): AgentTools.Result = AgentTools.remove(context, server.name)
}
