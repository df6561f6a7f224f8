/*
 * Wraps a no-argument callback as an object that keeps its context, callbacks, front-end state and
 * three mutable states, and forwards each call to frontEndAction17.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class FrontEndLambda17(private val context: Context, private val onAction: () -> Unit, private val state: FrontEndState, private val onPick: (String?) -> Unit, private val pending: MutableState<FrontEndPendingAdd?>, private val expanded: MutableState<Boolean>, private val dismissed: MutableState<Int?>) : Function0<Unit> {
    /**
     * The mutable states are passed as holders, not as their current values.
     */
    override operator fun invoke() = frontEndAction17(context, onAction, state, onPick, pending, expanded, dismissed)
}
