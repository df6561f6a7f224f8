/*
 * Declares a menu host: composable menu content plus callbacks for open state, immersive changes,
 * key presses, typed text and back.
 */
package com.taldevik.launcher.session.xr

import androidx.compose.runtime.Composable

interface XrMenuHost {
    @Composable
    fun XrMenuContent()

    fun xrSetMenuOpen(open: Boolean)

    fun xrImmersiveChanged(active: Boolean)

    fun xrSendKey(code: Int, down: Boolean)

    fun xrTypeText(text: String)

    fun xrTapKey(keyCode: Int)

    fun xrMenuBack()
}
