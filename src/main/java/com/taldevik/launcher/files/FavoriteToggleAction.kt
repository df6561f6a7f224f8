/*
 * Toggles a file's favorite status in FavoritesStore by absolute path, raises the favTick counter,
 * passes null for showMenuFor, then shows a short toast.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import java.io.File

internal class FavoriteToggleAction(
    private val context: Context,
    private val file: File,
    private val favTick: MutableIntState,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        val nowFav = FavoritesStore.toggle(context, file.absolutePath)
        // favTick goes up by one on every toggle, whether the file was added or removed.
        writeFavTick(favTick, readFavTick(favTick) + 1)
        writeShowMenuFor(showMenuFor, null)
        // The Boolean from toggle picks the added or removed message, each formatted with the
        // file's name.
        Toast.makeText(
            context,
            if (nowFav) context.getString(R.string.fm_favorite_added, file.name) else context.getString(
                R.string.fm_favorite_removed,
                file.name
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}
