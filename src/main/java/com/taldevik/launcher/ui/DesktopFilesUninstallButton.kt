/*
 * Gives UninstallDesktop the negation of runtimeActionsBlocked as its first argument, and
 * onRemoveDesktop as its action.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

@Composable
internal fun DesktopFilesUninstallButton(state: FrontEndState, actions: FrontEndActions) {
    UninstallDesktop(!state.runtimeActionsBlocked, actions.onRemoveDesktop)
}
