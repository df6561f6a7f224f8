/*
 * Wraps installAddon so every progress fraction it reports lands in a shared snapshot map under
 * one key.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns installAddon's pair unchanged; each fraction starts its own coroutine on scope instead
 * of writing progress directly.
 */
internal fun installMessage(
    context: Context, addon: WowAddonCatalog.Addon, target: WowAddons.Target,
    scope: CoroutineScope, progress: SnapshotStateMap<String, Int>, key: String,
): Pair<String, String> = installAddon(context, addon, target) { fraction ->
    // Progress is published back on the UI scope.
    scope.launch { progress[key] = fraction }
}
