/*
 * Holds a composable lambda and runs it when the wrapper is called like a function.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

private class StoresPageContentWrapper(private val content: @Composable () -> Unit) {
    @Composable operator fun invoke() = content()
}
