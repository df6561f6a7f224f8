/*
 * Teardown handle that calls Steps.drop when its disposable effect is disposed.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class ComponentsPageDisposeResult() : DisposableEffectResult {
    override fun dispose() {
        Steps.drop()
    }
}
