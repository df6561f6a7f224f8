package com.taldevik.launcher

/** Notifies the activity that the bottom keyboard closed. */
internal class SessionBottomKeyboardClosedHandler(private val activity: SessionActivity) :
  () -> Unit {
  /**
   * Only reports the close; any follow-up is left to the activity.
   */
  override fun invoke() {
    activity.bottomKeyboardClosed()
  }
}
