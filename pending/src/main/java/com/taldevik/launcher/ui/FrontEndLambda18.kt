/*
 * Wraps a one-argument Boolean callback that forwards its captured actions, state, change callback
 * and three mutable states to frontEndAction18.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

internal class FrontEndLambda18(private val actions: FrontEndActions, private val state: FrontEndState, private val onChange: (Int?) -> Unit, private val pending: MutableState<FrontEndPendingAdd?>, private val expanded: MutableState<Boolean>, private val dismissed: MutableState<Int?>) : Function1<Boolean, Unit> {
    /**
     * The Boolean argument p1 goes last, after every captured value.
     */
    override operator fun invoke(p1: Boolean) = frontEndAction18(actions, state, onChange, pending, expanded, dismissed, p1)
}
