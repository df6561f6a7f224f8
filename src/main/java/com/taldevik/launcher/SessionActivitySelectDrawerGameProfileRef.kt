/*
 * Forwards a nullable Long, null included, unchanged to the activity's selectDrawerGameProfile.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySelectDrawerGameProfileRef(@JvmField val activity: SessionActivity) :
    Function1<Long?, Unit> {
    override fun invoke(p1: Long?) {
        activity.selectDrawerGameProfile(p1)
    }
}
