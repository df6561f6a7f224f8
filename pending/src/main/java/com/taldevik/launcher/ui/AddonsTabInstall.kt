/*
 * Installs a plan of addons one entry after another, each naming its folders, a catalog addon and
 * an optional CurseForge pair. Progress goes to every folder of the entry, and finished folders
 * leave the owned set.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun installAddons(
    plan: List<Triple<List<String>, WowAddonCatalog.Addon, Pair<CurseForgeApp.Project, CurseLink>?>>,
    owned: MutableSet<String>,
    context: Context,
    target: WowAddons.Target,
    scope: CoroutineScope,
    progress: SnapshotStateMap<String, Int>
    ) {
    try {
        for ((folders, addon, curse) in plan) {
            // An entry with an empty folder list throws NoSuchElementException here.
            val name = folders.first()
            val done = AtomicBoolean(false)
            // The catalog addon is passed only when there is no CurseForge pair.
            val (result, ok) = updateAddon(context, name, addon.takeIf { curse == null }, target, curse) { pct ->
                scope.launch { if (!done.get()) folders.forEach { progress[it] = pct } }
            }
            done.set(true)
            folders.forEach { progress.remove(it) }
            owned.removeAll(folders.toSet())
            if (!ok && result != null) Toast.makeText(context, result, Toast.LENGTH_LONG).show()
        }
    } finally {
        // Folders of an entry that threw or was cancelled remain owned and are cleared here.
        owned.forEach { progress.remove(it) }
    }
}
