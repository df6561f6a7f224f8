package com.taldevik.launcher

import com.taldevik.launcher.ui.WowChat

import kotlin.Unit

/**
 * Holds a WowChat, not the activity; a null p0 reaches choose.
 */
internal class SessionActivitySessionMenu9Ref1(@JvmField val chat: WowChat) : Function1<String?, Unit> {
    override fun invoke(p0: String?) {
        chat.choose(p0)
    }
}
