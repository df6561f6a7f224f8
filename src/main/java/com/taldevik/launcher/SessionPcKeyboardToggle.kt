package com.taldevik.launcher

/** Toggles the PC keyboard. */
internal class SessionPcKeyboardToggle(private val activity: SessionActivity) : () -> Unit {
  /**
   * Each call flips state in the activity; this class keeps none.
   */
  override fun invoke() {
    activity.togglePcKeyboard()
  }
}
