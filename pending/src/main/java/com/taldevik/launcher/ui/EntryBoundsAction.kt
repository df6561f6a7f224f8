/*
 * Holds a list of layout coordinates, a click callback, an entry, an offset and an untyped extra
 * value, and passes all of them to entryBounds whenever it is invoked with no arguments.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.layout.LayoutCoordinates

class EntryBoundsAction(
    val coordinates: Array<LayoutCoordinates?>,
    val onClick: (LibraryEntry) -> Unit,
    val entry: LibraryEntry,
    val offset: Float,
    val extra: Any?
) : Function0<Unit> {
  override fun invoke() {
    entryBounds(
      coordinates,
      onClick,
      entry,
      offset,
      extra,
    )
  }
}
