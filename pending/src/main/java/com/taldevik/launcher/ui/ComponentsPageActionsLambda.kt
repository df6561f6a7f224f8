/*
 * Bundles everything one proton action needs into an object that can be called with no arguments,
 * so it can be passed around as a single `() -> Any?` value. Calling it forwards all twelve
 * fields, in order, to applyProtonAction and returns that result.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.taldevik.launcher.session.ComponentsManager

// Declare ActionsLambda as a top-level class
// Captures the action's state and forwards it to the action handler when invoked
class ActionsLambda(
    val actionId: String,
    val ctx: Context,
    val profileKey: String,
    val proton: ComponentsManager.Proton,
    val onResult: Function1<*, *>,
    val selectedId: String,
    val pendingChanges: HashMap<*, *>,
    val componentStates: SnapshotStateMap<*, *>,
    val protonStates: SnapshotStateMap<*, *>,
    val envStates: SnapshotStateMap<*, *>,
    val colorScheme: ColorScheme,
    val palette: Palette
) : () -> Any? {
    override fun invoke(): Any? {
        // The fields hold references, so applyProtonAction sees the maps and pendingChanges as
        // they are when invoke runs, not as they were at construction.
        return applyProtonAction(
            actionId, ctx, profileKey, proton, onResult, selectedId,
            pendingChanges, componentStates, protonStates, envStates, colorScheme, palette
        )
    }
}
