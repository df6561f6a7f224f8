package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

/** Opens the bottom keyboard when the agent reports a new request. */
internal class SessionBottomKeyboardOpener(
  private val keyboardRequestsSeen: IntArray,
  private val activity: SessionActivity,
) {
  /**
   * Index 0 of keyboardRequestsSeen is the last request count acted on, shared with the caller.
   */
  fun run() {
    val requests: Int = AgentGuest.keyboardRequests
    // Any difference counts, so repeat runs without a new request open nothing.
    if (requests != keyboardRequestsSeen[0]) {
      keyboardRequestsSeen[0] = AgentGuest.keyboardRequests
      activity.openBottomKeyboard()
    }
  }
}
