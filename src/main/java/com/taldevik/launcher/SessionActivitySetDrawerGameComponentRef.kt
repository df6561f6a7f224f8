package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySetDrawerGameComponentRef(@JvmField val activity: SessionActivity) :
    Function3<Long, String, String?, Unit> {
    /**
     * p1 must be non-null, while p2 may be null; both pass through.
     */
    override fun invoke(p0: Long, p1: String, p2: String?) {
        activity.setDrawerGameComponent(p0, p1, p2)
    }
}
