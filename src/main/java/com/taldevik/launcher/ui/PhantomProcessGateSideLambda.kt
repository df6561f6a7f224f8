/*
 * Lays out the gate's side column: the status group for the given status first, then the
 * alternative ways to fix, in that order inside the caller's column.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.core.PhantomProcessStatus

@Composable
internal fun ColumnScope.PhantomProcessGateSideColumn(
    status: PhantomProcessStatus,
    compact: Boolean,
    hasToggle: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    onEnterAddressManually: () -> Unit,
    onCopyCommand: () -> Unit
) {
    StatusGroup(status, compact)
    // The four callbacks pass through unchanged, and only OtherWays receives them.
    OtherWays(hasToggle, compact, onOpenDeveloperOptions, onFixWithWirelessDebugging, onEnterAddressManually, onCopyCommand)
}
