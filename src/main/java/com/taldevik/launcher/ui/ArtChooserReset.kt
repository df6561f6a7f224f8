/*
 * Binds a target, context and slot so that ArtChooserApply can run the reset later on the IO
 * dispatcher.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt

internal class ArtChooserReset(
    private val target: ArtTarget,
    private val app: Context,
    private val slot: AddedGameArt.Slot,
) {
    fun perform() = target.reset(app, slot)
}
