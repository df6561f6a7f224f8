/*
 * Maps a lazy-list index to the key of the chat at that index, using the supplied function.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentChats

internal class AgentHistoryKeyOf(
    private val key: (AgentChats.Chat) -> Any,
    private val items: List<AgentChats.Chat>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
