/*
 * When the disposable effect is disposed, releases src through glide.release.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class GlideReleaseEffect(
    private val glide: FocusGlide,
    private val src: GlideSource,
) : DisposableEffectResult { override fun dispose() { glide.release(src) } }
