package com.taldevik.launcher

import kotlin.Unit

/**
 * Bound reference to refreshDrawerGameProfile, which takes no arguments here.
 */
internal class SessionActivitySessionMenu25Ref1(@JvmField val activity: SessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.refreshDrawerGameProfile()
    }
}
