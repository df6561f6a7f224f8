/*
 * Wraps AgentTools.add as a suspending function object that returns its Result.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.agent.AgentTools

// Adds a server from the entered name and target.
internal class AddServerAction(
    private val context: Context,
    private val nameState: MutableState<String>,
    private val targetState: MutableState<String>,
) : suspend () -> AgentTools.Result {
    /**
     * Both states are read at call time, so the latest typed text is used, with no trimming or
     * empty check here.
     */
    override suspend fun invoke(): AgentTools.Result =
        AgentTools.add(context, nameState.value, targetState.value)
}
