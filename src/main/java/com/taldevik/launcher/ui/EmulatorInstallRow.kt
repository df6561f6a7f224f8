/*
 * Renders one emulator's install button, then at most one disabled chip giving a reason it cannot
 * install.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

// Install button for one emulator's package, with a chip explaining why it is disabled.
internal class EmulatorInstallRow(
    private val state: FrontEndState,
    private val pkg: PackageRow,
    private val emulator: Library.Emulator,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        // Disabled whenever any package is busy, so while this package installs the button shows
        // the installing label but cannot be pressed again.
        PrimaryButton(
            if (state.packageBusyId == pkg.id) {
                stringResource(R.string.store_installing)
            } else {
                stringResource(R.string.content_install_named, emulator.name)
            },
            enabled = !state.busy && state.packageBusyId == null && state.ready &&
                !state.packageCatalogLoading && !state.sessionRunning,
            onClick = { actions.onInstallPackage(pkg.id) },
        )
        // A running session takes precedence: with sessionRunning true and ready false only the
        // stop-to-install chip shows.
        if (state.sessionRunning) {
            ActionChip(stringResource(R.string.content_stop_to_install), enabled = false)
        } else if (!state.ready) {
            ActionChip(stringResource(R.string.content_runtime_required), enabled = false)
        }
    }
}
