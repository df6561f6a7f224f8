/*
 * Places the controller settings in the setup column by handing the given preferences to
 * ControllerSettingsContent.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.taldevik.launcher.input.ControllerPrefs

@Composable
internal fun ColumnScope.SetupControllerGroup(
    host: MenuHost,
    state: FrontEndState,
    controller: ControllerPrefs.Settings,
    actions: FrontEndActions,
) {
    ControllerRows(host, state.oscMode, controller, actions.controller)
}

/** The controller rows; each change is stored by [ControllerSettingsContent] itself. */
@Composable
private fun ColumnScope.ControllerRows(
    host: MenuHost,
    oscMode: String,
    controller: ControllerPrefs.Settings,
    actions: ControllerActions?,
) {
    val context = LocalContext.current
    // ControllerSettingsContent gets an empty callback, and its result is invoked inside this
    // column scope, so nothing in this file is told about changes.
    with(ControllerSettingsContent(host, context, controller) {}) { invoke() }
}
