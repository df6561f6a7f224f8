/*
 * Wraps a composable lambda in a class whose invoke simply calls it.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

internal class LibraryPageBody(private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() = content()
}
