/*
 * Holds the desired state, the developer-options callback and the busy state, then calls
 * FallbackOrder with them, reading the busy value on each invocation.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FallbackOrderRoutes(private val desiredEnabled: Boolean, private val onOpenDeveloperOptions: () -> Unit, private val busyState: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        FallbackOrder(desiredEnabled, busyState.value, onOpenDeveloperOptions)
    }
}
