package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

/** Passes the agent's desktop text-field state to the activity. */
internal class SessionDesktopTextFieldSync(private val activity: SessionActivity) {
  /**
   * Reads the agent's value on every call; nothing is cached here.
   */
  fun run() {
    activity.onDesktopTextField(AgentGuest.desktopTextField)
  }
}
