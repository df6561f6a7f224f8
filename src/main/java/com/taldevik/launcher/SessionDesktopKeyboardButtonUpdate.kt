package com.taldevik.launcher

/** Updates the desktop keyboard button state. */
internal class SessionDesktopKeyboardButtonUpdate(private val activity: SessionActivity) {
  /**
   * Holds no state; each call leaves the whole update to the activity.
   */
  fun run() {
    activity.updateDesktopKeyboardButton()
  }
}
