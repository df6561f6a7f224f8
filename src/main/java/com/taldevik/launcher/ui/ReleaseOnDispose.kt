/*
 * Wraps a release callback as a Compose DisposableEffectResult, calling it on dispose.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

private class ReleaseOnDispose(private val release: () -> Unit) : DisposableEffectResult {
    override fun dispose() = release()
}
