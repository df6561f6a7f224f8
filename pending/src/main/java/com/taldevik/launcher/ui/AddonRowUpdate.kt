/*
 * Runs one addon update for a single row, mirroring its percent into a shared map keyed by the row
 * name. Any message the update returns is shown as a long toast.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun addonRowUpdate(
    context: Context,
    name: String,
    update: WowAddonCatalog.Addon,
    target: WowAddons.Target,
    curse: Pair<CurseForgeApp.Project, CurseLink>,
    progresses: MutableMap<String, Int>,
    scope: CoroutineScope,
    ) {
    // Once the update ends, late progress coroutines see this flag and stop writing a percent back
    // for the row.
    var finished = false
    try {
        val result = updateAddon(context, name, update, target, curse) { pct ->
            scope.launch { if (!finished) progresses[name] = pct }
        }
        result.first?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    } finally {
        // Clears the row's progress on success, failure or cancellation alike.
        finished = true
        progresses.remove(name)
    }
}
