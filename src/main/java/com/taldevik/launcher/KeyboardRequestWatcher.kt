/*
 * Opens the bottom keyboard whenever the agent's keyboard request counter differs from the count
 * stored in slot 0 of the caller's array.
 */
package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

suspend fun watchKeyboardRequests(
    keyboardRequestsSeen: IntArray,
    activity: SessionActivity
) {
    val requests = AgentGuest.keyboardRequests
    if (requests != keyboardRequestsSeen[0]) {
        keyboardRequestsSeen[0] = AgentGuest.keyboardRequests
        activity.openBottomKeyboard()
    }
}
