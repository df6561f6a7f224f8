package com.taldevik.launcher.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Updates the live install-progress map for one addon.
 *
 * Only an existing entry is updated: a late callback after the entry is gone
 * must be a no-op rather than recreate it.
 */
suspend fun updateInstallProgress(installing: SnapshotStateMap<String, Int>, key: String, pct: Int) {
    // pct is stored as given. Nothing here clamps it to 0..100.
    if (installing.containsKey(key)) installing[key] = pct
}
