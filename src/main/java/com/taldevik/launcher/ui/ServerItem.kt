/*
 * Renders one server row for a lazy list. The server at the given index becomes a ToolsRow titled
 * by its name, and its action area is handed to ServerActions along with the shared screen state:
 * the name, target, busy, message and version holders.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

internal class ServerItem(
    private val items: List<AgentTools.Server>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val nameState: MutableState<String>,
    private val targetState: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val version: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val server = items.get(index)
        // Keyed on the server name, so the per-row flag starts false again whenever a different
        // name lands at this index.
        val state = remember(server.name) { mutableStateOf(false) }
        ToolsRow(
            title = server.name,
            detail = server.target + " · " + server.status,
        ) {
            ServerActions(
                server = server,
                armed = state,
                coroutineScope = coroutineScope,
                context = context,
                nameState = nameState,
                targetState = targetState,
                busy = busy,
                message = message,
                version = version,
            )
        }
    }
}
