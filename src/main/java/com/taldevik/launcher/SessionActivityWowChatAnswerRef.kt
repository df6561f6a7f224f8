package com.taldevik.launcher

import com.taldevik.launcher.ui.WowChat

import kotlin.Unit

/**
 * Holds a WowChat, not the activity; a null answer dismisses the choice.
 */
internal class SessionActivityWowChatAnswerRef(@JvmField val chat: WowChat) : Function1<String?, Unit> {
    override fun invoke(answer: String?) {
        // A null answer closes the question; an answer is used for this line only.
        if (answer == null) chat.dismissChoice() else chat.pick(answer, false)
    }
}
