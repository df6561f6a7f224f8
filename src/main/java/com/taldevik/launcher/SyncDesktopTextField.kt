/*
 * Pushes the guest agent's current desktop text-field state into the activity.
 */
package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

fun syncDesktopTextField(activity: SessionActivity) {
    activity.onDesktopTextField(AgentGuest.desktopTextField)
}
