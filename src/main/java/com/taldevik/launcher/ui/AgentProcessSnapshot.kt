/*
 * Suspending wrapper that takes a process snapshot for AgentHost.turnPid, read when called.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.AgentProcesses

internal suspend fun agentProcessSnapshot(): List<AgentProcesses.Proc> {
    return AgentProcesses.snapshot(AgentHost.turnPid)
}
