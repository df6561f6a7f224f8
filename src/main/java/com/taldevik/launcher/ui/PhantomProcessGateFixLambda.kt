/*
 * Reads the current pairing stage and gate environment out of their State holders and hands them,
 * with the layout flags and navigation callbacks, to FixGroup. Because the values are read here, a
 * change in either state recomposes this column.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.taldevik.launcher.core.WirelessAdbPairingService

/**
 * Fix column of the phantom-process gate. Its cancel action stops wireless pairing for [context].
 */
@Composable
internal fun ColumnScope.PhantomProcessGateFixColumn(
    hasToggle: Boolean,
    compact: Boolean,
    applyingSavedPairing: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    context: Context,
    stage: State<WirelessAdbPairingService.Stage>,
    environment: State<GateEnvironment>
) {
    // The cancel lambda is remembered with context as its key, so FixGroup gets the same instance
    // across recompositions until context changes.
    FixGroup(
        hasToggle,
        stage.value,
        environment.value,
        compact,
        applyingSavedPairing,
        onOpenDeveloperOptions,
        onFixWithWirelessDebugging,
        onOpenNotificationSettings,
        remember(context) { { WirelessAdbPairingService.cancel(context) } }
    )
}
