/*
 * Packs the arguments for agentConversationPage into a no-argument function object, so the page
 * can be opened later by simply invoking it.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState

private class AgentPageAction(
    private val context: Context,
    private val callback: (Any?) -> Unit,
    private val composerState: ComposerState,
    private val onDone: () -> Unit,
    private val state: MutableState<*>
) : () -> Unit
{
    override fun invoke()
    {
        agentConversationPage(
            context,
            callback,
            composerState,
            onDone,
            state
        )
    }
}
