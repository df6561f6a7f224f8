/*
 * Maps a lazy-list index to the content type of the process there, using the supplied function.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentProcesses

internal class AgentProcessTypeOf(
    private val contentType: (AgentProcesses.Proc) -> Any?,
    private val items: List<AgentProcesses.Proc>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
