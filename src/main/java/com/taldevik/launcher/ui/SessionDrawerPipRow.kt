/*
 * Renders one ToggleRow bound to a.pipAutoEnter under the key "pip-auto", forwarding changes to
 * a.onPipAutoEnter; it is not passed through focus.track.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** PiP section: the Picture-in-Picture auto-enter toggle row. */
@Composable
internal fun ColumnScope.SessionDrawerPipRow(
    host: MenuHost,
    a: DrawerActions,
) {
    ToggleRow(
        label = stringResource(R.string.pip_auto),
        hint = null,
        checked = a.pipAutoEnter,
        host = host,
        key = "pip-auto",
        onChange = a.onPipAutoEnter,
    )
}
