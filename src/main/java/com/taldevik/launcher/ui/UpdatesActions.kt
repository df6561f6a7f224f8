package com.taldevik.launcher.ui

import com.taldevik.launcher.update.AppUpdates

// Callbacks for the Updates page; every one defaults to a no-op.
class UpdatesActions(
    val onCheck: () -> Unit = {},
    val onFollow: (AppUpdates.Follow) -> Unit = {},
    val onInstall: (AppUpdates.Release) -> Unit = {},
    val onAllowInstalls: () -> Unit = {},
    val onDismissPermission: () -> Unit = {},
    val onSeen: (AppUpdates.Release) -> Unit = {},
)
