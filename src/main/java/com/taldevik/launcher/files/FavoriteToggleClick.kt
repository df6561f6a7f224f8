/*
 * Click handler that flips the file's favorite entry in FavoritesStore, bumps a shared counter,
 * closes the menu and then shows a short toast naming the file.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import java.io.File

/** Toggles the file's favorite mark and reports the result. */
class FavoriteToggleClick(
    private val context: Context,
    private val file: File,
    private val favTick: MutableIntState,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    // The returned flag is read as true when the path was added, and it picks which toast message
    // is shown.
    val added = FavoritesStore.toggle(context, file.absolutePath)
    // Only the change of value matters here, so anything reading favTick sees a new value after
    // each toggle.
    favTick.intValue = favTick.intValue + 1
    showMenuFor.value = null
    Toast.makeText(
        context,
        if (added) context.getString(R.string.fm_favorite_added, file.name)
        else context.getString(R.string.fm_favorite_removed, file.name),
        Toast.LENGTH_SHORT
      )
      .show()
  }
}
