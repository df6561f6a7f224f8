/*
 * Pushes the guest agent's current game text-field state into the activity.
 */
package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest

fun syncGameTextField(activity: SessionActivity) {
    activity.onGameTextField(AgentGuest.gameTextField)
}
