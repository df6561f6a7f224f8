/*
 * Gives a window with no activity the lifecycle and saved-state owners that Compose needs. On
 * construction it restores an empty registry and moves straight to RESUMED. It stays there until
 * destroy sets DESTROYED.
 */
package com.taldevik.launcher.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/** One lifecycle + save-state registry bundled so a window can host Compose. */
internal class OverlayOwner : LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)

    init {
        // Restoring runs before the state change below, while the lifecycle is still INITIALIZED.
        // Null means there is no prior saved state.
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    fun destroy() { registry.currentState = Lifecycle.State.DESTROYED }
}
