/*
 * Closes a game frame feed when its Compose disposable effect ends.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

import com.taldevik.launcher.hud.GameFrameFeed

private class FrameFeedDisposable(private val frames: GameFrameFeed) : DisposableEffectResult {
    override fun dispose() = frames.close()
}
