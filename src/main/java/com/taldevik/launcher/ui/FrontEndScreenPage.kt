package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Content that renders [FrontEndScreenBody] for the given state, actions and page. */
internal class FrontEndScreenPage(private val state: FrontEndState, private val actions: FrontEndActions, private val page: @Composable () -> Unit, private val frontFocus: FrontFocus) : @Composable () -> Unit {
    /**
     * Forwards the captured state, actions, page and focus unchanged to FrontEndScreenBody on each
     * composition.
     */
    @Composable
    override fun invoke() = FrontEndScreenBody(state, actions, page, frontFocus)
}
