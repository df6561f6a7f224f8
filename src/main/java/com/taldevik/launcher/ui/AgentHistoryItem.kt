/*
 * Renders the agent history row at a lazy-list index. It is a callable item lambda, and the index
 * must be within items. Each row gets the same working flag and open callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.taldevik.launcher.agent.AgentChats

internal class AgentHistoryItem(
    private val items: List<AgentChats.Chat>,
    private val working: Boolean,
    private val onOpened: () -> Unit,
    private val version: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        AgentHistoryRow(
            chat = items[index],
            working = working,
            onOpened = onOpened,
            onChanged = remember { { version.intValue = version.intValue + 1 } },
        )
    }
}
