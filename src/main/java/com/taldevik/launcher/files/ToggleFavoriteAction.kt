/*
 * Flips a file's favorite status in FavoritesStore, bumps favTick, closes the row menu and shows a
 * short toast naming the file.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import java.io.File

private class ToggleFavoriteAction(
    private val context: Context,
    private val file: File,
    private val favTick: MutableIntState,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // toggle returns the new status, which chooses between the added and removed messages
        // below.
        val isFav = FavoritesStore.toggle(context, file.absolutePath)
        // favTick holds no meaningful count, and any increment only changes the state so readers
        // of it see an update.
        favTick.intValue += 1
        showMenuFor.value = null
        Toast.makeText(
            context,
            if (isFav) context.getString(R.string.fm_favorite_added, file.name)
            else context.getString(R.string.fm_favorite_removed, file.name),
            Toast.LENGTH_SHORT
        ).show()
    }

}
