/*
 * Maps a lazy-list index to the key of the process at that index, using the supplied function.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentProcesses

internal class AgentProcessKeyOf(
    private val key: (AgentProcesses.Proc) -> Any,
    private val items: List<AgentProcesses.Proc>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
