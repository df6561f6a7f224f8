/*
 * When disposed, clears the popup view's generic motion listener by setting it to null.
 */
package com.taldevik.launcher.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class PassTriggerMotionEffect(private val popup: View) : DisposableEffectResult {
    override fun dispose() {
        popup.setOnGenericMotionListener(null)
    }
}
