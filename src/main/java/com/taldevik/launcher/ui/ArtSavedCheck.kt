package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.AddedGameArt

import kotlinx.coroutines.CoroutineScope

/** Block that writes [option] into [slot] of [target]; yields whether it was saved. */
internal fun saveArtBlock(
    target: ArtTarget,
    app: Context?,
    slot: AddedGameArt.Slot,
    option: AddedGameArt.Option,
): suspend CoroutineScope.() -> Boolean = {
    target.set(app!!, slot, option)
}
