/*
 * Resets the target's art slot on the IO dispatcher, then calls the change and back callbacks in
 * that order.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ArtChooserApply(
    private val onChanged: () -> Unit,
    private val back: () -> Unit,
    private val target: ArtTarget,
    private val app: Context,
    private val slot: AddedGameArt.Slot,
) {
    suspend fun commit() {
        // If the reset throws, neither callback runs.
        withContext(Dispatchers.IO) { ArtChooserReset(target, app, slot).perform() }
        onChanged()
        back()
    }
}
