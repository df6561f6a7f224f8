/*
 * Draws the share-logs outline button, using a resource label, the tracked modifier keyed
 * "share-logs", SessionLogShare's progress and a click action.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionLogShare

internal class DrawerShareLogsContent(
    private val track: (String) -> Modifier,
    private val host: MenuHost,
    private val actions: DrawerActions,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val label = stringResource(R.string.drawer_share_logs)
        val mod = track("share-logs")
        val progress = SessionLogShare.progress
        // Clicking first clears host.open, closing any open menu, then starts the share. The
        // lambda is remembered per host and actions pair.
        val onClick = remember(host, actions) { { host.open = null; actions.onShareLogs() } }
        DrawerOutlineButton(label, mod, progress, onClick)
    }
}
