package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

/** Closes the second-screen field keyboard when the agent reports a new dismissal. */
internal class SessionKeyboardDismissalCloser(
  private val keyboardDismissalsSeen: IntArray,
  private val activity: SessionActivity,
) {
  /**
   * Index 0 of keyboardDismissalsSeen is the last dismissal count handled.
   */
  fun run() {
    val dismissals: Int = AgentGuest.keyboardDismissals
    if (dismissals != keyboardDismissalsSeen[0]) {
      keyboardDismissalsSeen[0] = AgentGuest.keyboardDismissals
      // With no second-screen presentation the count is still recorded, so that dismissal is not
      // replayed.
      activity.secondScreenPresentation?.closeFieldKeyboard()
    }
  }
}
