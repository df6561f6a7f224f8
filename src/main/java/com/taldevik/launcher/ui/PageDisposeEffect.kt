/*
 * Calls StoresMotion.release with the page when Compose disposes this effect.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class PageDisposeEffect(private val page: Any) : DisposableEffectResult {
    override fun dispose() {
        StoresMotion.release(page)
    }
}
