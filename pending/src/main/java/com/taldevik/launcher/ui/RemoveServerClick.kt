/*
 * Handles taps on the remove button as a plain function object, so it can be passed directly as
 * onClick. armedState is shared with RemoveServerButton, which reads it to pick its label.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.agent.AgentTools
import kotlinx.coroutines.CoroutineScope

// First tap arms, second tap removes.
internal class RemoveServerClick(
    private val armedState: MutableState<Boolean>,
    private val context: Context,
    private val server: AgentTools.Server,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val targetState: MutableState<String>,
    private val versionState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (armedState.value) {
            // The lambda is passed without being run, and RemoveServerAction is only built and
            // invoked when act calls it.
            act(
                scope, busyState, messageState, context, nameState, targetState, versionState,
            ) { RemoveServerAction(context, server)() }
        } else {
            // This is the only write to armedState in this class, and the armed branch leaves it
            // true.
            armedState.value = true
        }
    }
}
