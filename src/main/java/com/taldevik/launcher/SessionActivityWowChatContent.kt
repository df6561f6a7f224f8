/*
 * Provides a composable that renders WowChatPanel using the activity's wowChat value.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable
import com.taldevik.launcher.ui.WowChatPanel

internal class SessionActivityWowChatContent(val activity: SessionActivity) {
    @Composable
    fun Content() = WowChatPanel(activity.wowChat)
}
