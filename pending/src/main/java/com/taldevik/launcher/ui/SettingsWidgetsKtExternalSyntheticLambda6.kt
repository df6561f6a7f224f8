package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlin.ranges.IntRange

// Holds the captured values of a semantics block and applies it to the given receiver.
class SettingsWidgetsKtExternalSyntheticLambda6(
    val label: String,
    val value: Int,
    val range: IntRange,
    val stateDescription: String,
    val enabled: Boolean,
    val state: State<*>,
    val steps: Int
) : Function1<Any?, Any?> {

    /**
     * Any receiver but a SemanticsPropertyReceiver throws ClassCastException.
     */
    override fun invoke(receiver: Any?): Any? {
        // Value and steps are both Int, so their order must match the callee's.
        return settingsWidgetsSemantics6(label, value, range, stateDescription, enabled, state, steps, receiver as SemanticsPropertyReceiver)
    }
}
