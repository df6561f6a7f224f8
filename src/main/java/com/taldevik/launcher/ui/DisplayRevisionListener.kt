package com.taldevik.launcher.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableIntState

// Bumps the revision whenever a display appears or disappears so dependent state recomposes.
class DisplayRevisionListener(
    private val revision: MutableIntState,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(id: Int) {
        revision.intValue = revision.intValue + 1
    }

    override fun onDisplayRemoved(id: Int) {
        revision.intValue = revision.intValue + 1
    }

    /**
     * Changes to an existing display never bump the revision; only additions and removals do.
     */
    override fun onDisplayChanged(id: Int) = Unit
}
