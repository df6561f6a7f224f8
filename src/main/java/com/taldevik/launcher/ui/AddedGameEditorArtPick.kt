package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt
import kotlinx.coroutines.CoroutineScope

/**
 * Option-pick lambda for the art picker. It captures the [slot] the picker was
 * opened for, so the picked [AddedGameArt.Option] is applied to that slot.
 */
internal class AddedGameEditorArtPick(
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val onChanged: () -> Unit,
    private val target: ArtTarget,
    private val app: Context,
    private val slot: AddedGameArt.Slot,
) : (AddedGameArt.Option) -> Unit {
    /**
     * The slot is fixed when the handler is built, so every option picked through this instance
     * goes to that slot only.
     */
    override fun invoke(option: AddedGameArt.Option) =
        pickArtOption(scope, onDismiss, onChanged, target, app, slot, option)
}
