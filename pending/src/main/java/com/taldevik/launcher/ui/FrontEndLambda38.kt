/*
 * Wraps a no-argument callback that forwards its captured state, context, change callback, actions
 * and pending-add holder to frontEndAction38.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class FrontEndLambda38(private val state: FrontEndState, private val context: Context, private val onChange: (Int?) -> Unit, private val actions: FrontEndActions, private val pending: MutableState<FrontEndPendingAdd?>) : Function0<Unit> {
    override operator fun invoke() = frontEndAction38(state, context, onChange, actions, pending)
}
