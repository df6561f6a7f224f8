/*
 * When the Compose effect that returned it leaves, source is released back to glide.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class GlideBorderDisposable(private val glide: FocusGlide, private val source: GlideSource) : DisposableEffectResult {
    override fun dispose() = glide.release(source)
}
