package com.taldevik.launcher

/** Sends the Quick Access Menu tap action. */
internal class SessionTapQam(private val activity: SessionActivity) : () -> Unit {
  /**
   * Each invocation sends exactly one tap through the activity.
   */
  override fun invoke() {
    activity.tapQam()
  }
}
