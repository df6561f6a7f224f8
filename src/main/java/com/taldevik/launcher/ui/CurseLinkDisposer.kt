package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Closes the linked [CurseLink], if any, when the effect leaves composition. */
class CurseLinkDisposer(
    private val link: CurseLink?, private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // A null link means nothing was opened, so there is nothing to close.
        link?.close(context)
    }
}
