package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

// Wraps the shown content as a composable lambda.
private class ShownWrapper(
    private val shown: @Composable () -> Unit,
) : @Composable () -> Unit {
    /**
     * shown is called on each invocation, so its content composes wherever this wrapper is
     * invoked.
     */
    @Composable
    override fun invoke() = shown()
}
