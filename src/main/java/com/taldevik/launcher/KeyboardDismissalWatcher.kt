/*
 * Polls the agent's keyboard dismissal counter; when it changes, it closes the field keyboard on
 * the second screen, if present, and on the main one.
 */
package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

suspend fun watchKeyboardDismissals(
    keyboardDismissalsSeen: IntArray,
    activity: SessionActivity
) {
    val dismissals = AgentGuest.keyboardDismissals
    // Slot 0 is state owned by the caller and kept across polls.
    if (dismissals != keyboardDismissalsSeen[0]) {
        keyboardDismissalsSeen[0] = AgentGuest.keyboardDismissals
        activity.secondScreenPresentation?.closeFieldKeyboard()
        activity.dismissFieldKeyboard()
    }
}
