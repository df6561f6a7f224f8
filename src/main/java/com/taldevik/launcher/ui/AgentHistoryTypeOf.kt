/*
 * Maps a lazy-list index to the content type of the chat there, using the supplied function.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentChats

internal class AgentHistoryTypeOf(
    private val contentType: (AgentChats.Chat) -> Any?,
    private val items: List<AgentChats.Chat>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
