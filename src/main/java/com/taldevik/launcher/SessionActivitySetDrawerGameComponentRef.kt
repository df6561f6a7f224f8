package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySetDrawerGameComponentRef(@JvmField val activity: SessionActivity) :
    Function3<Long, String, String?, Unit> {
    /**
     * comp must be non-null, while fileName may be null; both pass through.
     */
    override fun invoke(appId: Long, comp: String, fileName: String?) {
        activity.setDrawerGameComponent(appId, comp, fileName)
    }
}
