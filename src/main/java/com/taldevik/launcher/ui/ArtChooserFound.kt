/*
 * Looks up art choices for one slot, and turns any failure of the lookup into null.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt

private class ArtChooserFound(
    private val target: ArtTarget,
    private val app: Context,
    private val slot: AddedGameArt.Slot,
) {
    fun choose(): AddedGameArt.Choices? =
        runCatching { target.choices(app, slot) }.getOrNull()
}
