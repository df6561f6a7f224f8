/*
 * Click action that kills the process tree rooted at the proc's pid. It then adds one to a shared
 * refresh counter, so code that reads the counter can react.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableIntState
import com.taldevik.launcher.agent.AgentProcesses

internal class AgentProcessKill(
    private val proc: AgentProcesses.Proc,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        AgentProcesses.killTree(proc.pid)
        refresh.intValue = refresh.intValue + 1
    }
}
