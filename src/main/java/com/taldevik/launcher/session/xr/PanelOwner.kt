/*
 * Gives a view tree that has no hosting Activity the owners that AndroidX view-tree lookups
 * expect. The constructor restores an empty saved state and moves the lifecycle straight to
 * RESUMED, so the tree sees an active owner as soon as own has run. Use it in this order:
 * construct, own, then destroy.
 */
package com.taldevik.launcher.session.xr

import android.view.View
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Lifecycle, saved-state, ViewModel and back-dispatcher owners for a view that
 * is not attached to an Activity; [own] installs them on a view tree.
 */
internal class PanelOwner :
    LifecycleOwner,
    SavedStateRegistryOwner,
    ViewModelStoreOwner,
    OnBackPressedDispatcherOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()
    override val onBackPressedDispatcher = OnBackPressedDispatcher()

    init {
        // Restores with no saved bundle, so the registry starts empty. This must run while the
        // lifecycle is still INITIALIZED, because the registry rejects a restore once the owner is
        // started; swapping it with the next line would throw.
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry get() = savedStateController.savedStateRegistry

    /**
     * The view-tree lookups walk up the parent chain, so calling this on the root view covers
     * every descendant.
     */
    fun own(view: View) {
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setViewTreeViewModelStoreOwner(this)
        view.setViewTreeOnBackPressedDispatcherOwner(this)
    }

    /**
     * DESTROYED is final for the registry, and clear empties the store after calling onCleared on
     * each ViewModel.
     */
    fun destroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }
}
