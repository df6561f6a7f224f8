/*
 * Lays out the phantom-process side panel: StatusGroup for the current status is always shown,
 * then, only outside side-quest mode, OtherWays with the developer-options, wireless-debugging and
 * copy-command actions.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.core.PhantomProcessStatus

@Composable
internal fun ColumnScope.PhantomProcessSideContent(
    status: PhantomProcessStatus,
    compact: Boolean,
    sideQuest: Boolean,
    hasToggle: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    onCopyCommand: () -> Unit,
) {
    StatusGroup(status = status, compact = compact)
    // In side-quest mode the alternative fixes are left out, so the panel shows the status alone.
    if (!sideQuest) {
        OtherWays(
            hasToggle = hasToggle,
            compact = compact,
            onOpenDeveloperOptions = onOpenDeveloperOptions,
            onFixWithWirelessDebugging = onFixWithWirelessDebugging,
            onCopyCommand = onCopyCommand,
        )
    }
}
