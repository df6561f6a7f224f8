package com.taldevik.launcher

import androidx.compose.runtime.DisposableEffectResult

import com.taldevik.launcher.glasses.GlassesMenuMirror

/** Clears the mirrored session menu visibility flag on dispose. */
internal class SessionMenuVisibilityEffect(
  private val activity: SessionActivity,
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition, so the mirror stops reporting the menu.
   */
  override fun dispose() {
    GlassesMenuMirror.setSessionMenuVisible(activity, false)
  }
}
