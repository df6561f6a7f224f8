/*
 * Renders a filter step inside a StepOutScope, showing the title and then a list built from the
 * uninstalled toggle state, offset and callback.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable

private class LibraryFilterButtonContent(
    private val title: String,
    private val showUninstalled: Boolean?,
    private val xbox: Boolean,
    private val offset: Int,
    private val onShowUninstalled: (Boolean) -> Unit,
    private val ctx: Context,
) {
    @Composable
    fun StepOutScope.invoke() {
        StepTitle(title)
        // Unqualified this here is the StepOutScope receiver, not the outer class instance.
        StepList(LibraryFilterButtonListContent(showUninstalled, xbox, this, offset, onShowUninstalled, ctx))
    }
}
