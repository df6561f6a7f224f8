/*
 * Picks which phantom-process fix controls to show: with sideQuest set, SideQuestGroup offering
 * only the copy-command action; otherwise FixGroup driving the wireless debugging flow. Reading
 * the stage and environment values here makes this composable recompose when either State changes.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.taldevik.launcher.core.WirelessAdbPairingService

@Composable
internal fun ColumnScope.PhantomProcessFixContent(
    sideQuest: Boolean,
    compact: Boolean,
    onCopyCommand: () -> Unit,
    hasToggle: Boolean,
    applyingSavedPairing: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    context: Context,
    stage: State<WirelessAdbPairingService.Stage>,
    environment: State<GateEnvironment>,
) {
    if (sideQuest) {
        SideQuestGroup(compact = compact, onCopyCommand = onCopyCommand)
    } else {
        // Remembered per context, so FixGroup gets the same cancel callback across recompositions
        // until the context changes.
        val onCancel = remember(context) {
            {
                WirelessAdbPairingService.cancel(context)
                // Ending with Unit keeps the lambda typed as () -> Unit whatever cancel returns.
                Unit
            }
        }
        FixGroup(
            hasToggle = hasToggle,
            stage = stage.value,
            environment = environment.value,
            compact = compact,
            applyingSavedPairing = applyingSavedPairing,
            onOpenDeveloperOptions = onOpenDeveloperOptions,
            onFixWithWirelessDebugging = onFixWithWirelessDebugging,
            onCancel = onCancel,
        )
    }
}
