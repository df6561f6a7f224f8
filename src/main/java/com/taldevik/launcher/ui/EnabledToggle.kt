package com.taldevik.launcher.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

class EnabledToggle(
    private val enabled: SnapshotStateMap<String, Boolean>,
    private val key: String,
) : (Boolean) -> Unit {
    // Flips the stored flag; a missing entry counts as disabled.
    override fun invoke(checked: Boolean) {
        // The checked argument is not read; the new value comes from the map.
        enabled[key] = enabled[key] != true
    }
}
