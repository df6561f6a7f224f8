/*
 * Draws the remove control for one server in the list and wires its tap to a RemoveServerClick
 * built from the same shared states. The label shows the confirm string while armedState is true,
 * and the button is disabled while busyState is true. The name, target, message and version states
 * are not read here and are only passed on to the click handler.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

// Account servers get no remove button.
internal class RemoveServerButton(
    private val server: AgentTools.Server,
    private val armedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val nameState: MutableState<String>,
    private val targetState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val versionState: MutableIntState,
) {
    @Composable
    fun Content() {
        if (!server.account) {
            // A new RemoveServerClick is built on each recomposition, but it holds the state
            // objects rather than their values, so a tap sees the current armed and busy flags.
            SecondaryButton(
                label = stringResource(if (armedState.value) R.string.agent_storage_confirm else R.string.agent_tools_remove),
                enabled = !busyState.value,
                true,
                onClick = RemoveServerClick(
                    armedState, context, server, scope, busyState, messageState,
                    nameState, targetState, versionState
                ),
            )
        }
    }
}
