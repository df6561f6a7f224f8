package com.taldevik.launcher

import androidx.compose.runtime.Composable
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.WowChatSheet

/**
 * Wraps the chat sheet in TaldeVikTheme so its content uses the app theme.
 */
internal class SessionActivityWowChatSheet(
    private val activity: SessionActivity,
) {
    @Composable
    operator fun invoke() {
        TaldeVikTheme {
            WowChatSheet(
                activity.wowChat,
                onSend = { text, erase -> activity.sendWowChat(text, erase) },
                onCancel = { activity.cancelWowChat() },
            )
        }
    }
}
