package com.taldevik.launcher

/** Sends the Steam button tap action. */
internal class SessionTapSteamButton(private val activity: SessionActivity) : () -> Unit {
  /**
   * Each invocation sends exactly one tap through the activity.
   */
  override fun invoke() {
    activity.tapSteamButton()
  }
}
