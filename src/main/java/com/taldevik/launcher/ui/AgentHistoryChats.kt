/*
 * Suspending wrapper that returns AgentChats.list for the given context, unchanged.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.agent.AgentChats

internal suspend fun agentHistoryChats(context: Context): List<AgentChats.Chat> {
    return AgentChats.list(context)
}
