/*
 * Forwards a Long and a nullable String, in that order, to setDrawerGameProton; null passes
 * through.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySetDrawerGameProtonRef(@JvmField val activity: SessionActivity) :
    Function2<Long, String?, Unit> {
    override fun invoke(p1: Long, p2: String?) {
        activity.setDrawerGameProton(p1, p2)
    }
}
