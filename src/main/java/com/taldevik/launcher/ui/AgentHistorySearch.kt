/*
 * Runs AgentChats.search on the current chats and query. Each state's value is read once, at call
 * time, so later changes need another call.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldevik.launcher.agent.AgentChats

internal suspend fun agentHistorySearch(
    context: Context,
    chats: State<List<AgentChats.Chat>>,
    query: MutableState<String>,
): List<AgentChats.Chat> {
    return AgentChats.search(context, chats.value, query.value)
}
