/*
 * Forwards a Long and a Boolean, in that order, unchanged to the activity's setDrawerGameNoSteam.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySetDrawerGameNoSteamRef(@JvmField val activity: SessionActivity) :
    Function2<Long, Boolean, Unit> {
    override fun invoke(p1: Long, p2: Boolean) {
        activity.setDrawerGameNoSteam(p1, p2)
    }
}
