/*
 * Renders an always-enabled secondary button with the sync_open label that calls onAdvanced on
 * each click.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SyncFailedOpenButton(onAdvanced: () -> Unit) {
    SecondaryButton(stringResource(R.string.sync_open), enabled = true, onClick = onAdvanced)
}
