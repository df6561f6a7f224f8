/*
 * Draws the controller section of a settings menu as two toggle rows and one dead-zone choice row,
 * all bound to one settings snapshot. Each row shows a value from the controller snapshot. Each
 * change goes to a ControllerPrefs setter and then calls onChanged. The rows read only the
 * snapshot passed in, so a change shows up on screen only when the caller supplies a new snapshot.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.ControllerPrefs

/**
 * Controller options.
 */
internal class ControllerSettingsContent(
    private val host: MenuHost,
    private val context: Context,
    private val controller: ControllerPrefs.Settings,
    private val onChanged: () -> Unit,
) {

    /**
     * Being a ColumnScope extension, the rows are added to whatever column the caller is currently
     * composing.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The remember keys are only context and onChanged, so the callback is rebuilt only when
        // those change, not when the rumble value changes.
        ToggleRow(host, "controller-rumble",
            stringResource(R.string.ctrl_rumble), null, controller.rumble,
            onChange = remember(context, onChanged) {
                { enabled: Boolean ->
                    ControllerPrefs.setRumble(context, enabled)
                    // onChanged runs only after the setter returns, so the caller is told about
                    // the change after it has been handed to ControllerPrefs.
                    onChanged()
                }
            })
        // Each dead-zone value is paired with its percent label, and selected must equal one of
        // these values for a choice to show as picked.
        ChoiceRow(host, "controller-dead-zone", stringResource(R.string.ctrl_dead_zone), null,
            options = ControllerPrefs.deadZones.map { it to stringResource(R.string.ctrl_percent, it) },
            selected = controller.deadZone,
            onChange = remember(context, onChanged) {
                { percent: Int ->
                    ControllerPrefs.setDeadZone(context, percent)
                    // This follows the same order as the rumble toggle: save first, then notify.
                    onChanged()
                }
            })
        // This row is the only one with a hint line under its title.
        ToggleRow(host, "controller-joycon-vr",
            stringResource(R.string.ctrl_joycon_vr), stringResource(R.string.ctrl_joycon_vr_hint),
            controller.joyConVr,
            onChange = remember(context, onChanged) {
                { enabled: Boolean ->
                    ControllerPrefs.setJoyConVr(context, enabled)
                    onChanged()
                }
            })
    }

}
