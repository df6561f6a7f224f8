package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.FlatpakUsage

/** Uninstall button of a desktop app row; it only opens the confirmation for [app]. */
@Composable
internal fun DesktopViewUninstallButton(busy: Boolean, app: FlatpakUsage, confirm: MutableState<FlatpakUsage?>) {
    // The handler is remembered per app, so a recycled row never opens the confirmation for an app
    // it showed earlier.
    SecondaryButton(
        stringResource(R.string.storage_uninstall),
        enabled = !busy,
        compact = true,
        onClick = remember(app) { { confirm.value = app } },
    )
}
