/*
 * Holds an enabled flag, two untyped values, layout coordinates, a click callback, an entry and an
 * offset, and forwards each of them in that same order to entryBoundsClick whenever it is invoked
 * with no arguments.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.layout.LayoutCoordinates

class EntryBoundsClick(
    val enabled: Boolean,
    val first: Any?,
    val second: Any?,
    val coordinates: Array<LayoutCoordinates?>,
    val onClick: (LibraryEntry) -> Unit,
    val entry: LibraryEntry,
    val offset: Float
) : Function0<Unit> {
  override fun invoke() {
    entryBoundsClick(
      enabled,
      first,
      second,
      coordinates,
      onClick,
      entry,
      offset,
    )
  }
}
