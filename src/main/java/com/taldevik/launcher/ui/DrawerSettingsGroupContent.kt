/*
 * Puts the share-logs button into the settings side panel as a single titled row with a hint.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

/** Report-problem row with the share-logs button, for the SettingsGroup side panel. */
internal class DrawerSettingsGroupContent(
    private val track: (String) -> Modifier,
    private val host: MenuHost,
    private val actions: DrawerActions,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(stringResource(R.string.report_problem),
            stringResource(R.string.report_problem_hint)) {
            // A fresh content object is built on each composition and invoked at once as the row's
            // content.
            DrawerShareLogsContent(track, host, actions)()
        }
    }
}
