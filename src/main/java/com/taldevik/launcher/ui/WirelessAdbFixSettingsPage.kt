/*
 * Builds the split content of the wireless ADB fix page from its captured arguments and places it
 * in a full-width BoxWithConstraints, so that content can lay itself out against the available
 * width.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class WirelessAdbFixSettingsPage(private val compactSplit: Boolean, private val stepState: MutableState<Int>, private val onBack: () -> Unit, private val desiredEnabled: Boolean, private val busyState: MutableState<Boolean>, private val form: @Composable () -> Unit, private val editingState: MutableState<Boolean>, private val onOpenDeveloperOptions: () -> Unit) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The content is created anew on each recomposition, with every captured argument passed
        // in the same order.
        val content = WirelessAdbFixSplitContent(compactSplit, stepState, onBack, desiredEnabled, busyState, form, editingState, onOpenDeveloperOptions)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Calls the content's extension invoke with the box scope as receiver, which gives it
            // the box's constraints.
            with(content) { this@BoxWithConstraints.invoke() }
        }
    }
}
