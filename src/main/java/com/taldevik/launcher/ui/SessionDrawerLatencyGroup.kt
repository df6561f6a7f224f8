/*
 * Builds a drawer settings group with two toggles, for low latency and the evdev mouse. Each
 * toggle reads its state from DrawerActions and reports changes through that object's callback.
 * Each row registers with DrawerFocus under its own key on the given page.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** A settings group of the in-game drawer with the low-latency and
 *  evdev-mouse toggles. */
internal class SessionDrawerLatencyGroup(
    private val host: MenuHost,
    private val actions: DrawerActions,
    private val focus: DrawerFocus,
    private val page: SessionDrawerPage,
) {
    /**
     * Rows are emitted in source order, so low latency always sits above the evdev mouse toggle.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Only this row passes a hint string. The evdev row below passes null.
        ToggleRow(
            host = host, key = "low-latency",
            label = stringResource(R.string.drawer_low_latency),
            hint = stringResource(R.string.drawer_low_latency_hint),
            checked = actions.lowLatency,
            modifier = focus.track(page, "low-latency"),
            onChange = actions.onLowLatency,
        )
        // The row key and the focus key are the same string, as in the row above.
        ToggleRow(
            host = host, key = "evdev-mouse",
            label = stringResource(R.string.drawer_evdev_mouse), hint = null,
            checked = actions.evdevMouse,
            modifier = focus.track(page, "evdev-mouse"),
            onChange = actions.onEvdevMouse,
        )
    }
}
