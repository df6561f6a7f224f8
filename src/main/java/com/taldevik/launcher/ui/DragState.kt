/*
 * Plain mutable holder of drag values; it has no methods of its own.
 */
package com.taldevik.launcher.ui

/** Drag snapshot. */
internal class DragState {
  var base: List<SoundRow> = emptyList()
  var index: Map<String, Int> = emptyMap()
  var size: Float = 1f
  var total = 0f
  var lo = 0
  var hi = 0
  var from = 0
}
