/*
 * Renders the open button for an installed emulator, a busy chip, the ROMs button, and, when a
 * package row is given, a remove or hide button.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

// Open an installed emulator, plus the ROMs action and, for a known
// package, the remove/hide action.
internal class EmulatorOpenRow(
    private val emulator: Library.Emulator,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val pkg: PackageRow?,
) {
    @Composable
    operator fun invoke() {
        // Enabled unless the state is busy.
        PrimaryButton(
            stringResource(R.string.content_open_named, emulator.name),
            enabled = !state.busy,
            true,
            onClick = { actions.onEmulator(emulator) },
        )
        BusyChip(state)
        SecondaryButton(
            stringResource(R.string.setup_tool_roms),
            onClick = actions.onRoms,
        )
        // Both labels call onRemovePackage with the package id; kind "appimage" gets the remove
        // label, any other kind gets hide, and the button needs no busy package and no running
        // session.
        pkg?.let { pkg ->
            SecondaryButton(
                if (pkg.kind == "appimage") {
                    stringResource(R.string.store_remove)
                } else {
                    stringResource(R.string.common_hide)
                },
                enabled = !state.busy && state.packageBusyId == null && !state.sessionRunning,
                onClick = { actions.onRemovePackage(pkg.id) },
            )
        }
    }
}
