/*
 * Shows a share-logs button whose spinner follows SessionLogShare.progress. A click resets
 * host.open to null and then calls a.onShareLogs.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionLogShare

/** Logs section: the share-logs trigger carrying its progress spinner. */
@Composable
internal fun ColumnScope.SessionDrawerLogsRow(
    focus: DrawerFocus,
    page: SessionDrawerPage,
    host: MenuHost,
    a: DrawerActions,
) {
    SettingsRow(
        title = stringResource(R.string.drawer_logs),
        hint = stringResource(R.string.drawer_logs_hint),
    ) {
        // The progress value comes from SessionLogShare rather than from DrawerActions, so the
        // spinner reflects that object's state whichever drawer instance shows it.
        val logSharing = SessionLogShare.progress
        DrawerOutlineButton(
            text = stringResource(R.string.drawer_share_logs),
            modifier = focus.track(page, "share-logs"),
            progress = logSharing,
            onClick = remember(host, a) {
                {
                    host.open = null
                    a.onShareLogs()
                }
            },
        )
    }
}
