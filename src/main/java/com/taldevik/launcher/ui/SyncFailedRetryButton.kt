/*
 * Renders an always-enabled secondary button with the retry label that calls onRetry on each
 * click.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SyncFailedRetryButton(onRetry: () -> Unit) {
    SecondaryButton(stringResource(R.string.sync_failed_retry), enabled = true, onClick = onRetry)
}
