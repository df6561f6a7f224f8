/*
 * When Compose disposes the owning effect, dispose removes the view from KeyWindows.
 */
package com.taldevik.launcher.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class TrackKeyWindowDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        KeyWindows.remove(view)
    }
}
