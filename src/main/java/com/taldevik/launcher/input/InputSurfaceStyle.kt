/*
 * Holds an overlay's tint, opacity and hidden quick-button commands, and filters out elements
 * whose quick button is hidden.
 */
package com.taldevik.launcher.input

data class InputSurfaceStyle(
  val tint: Int? = 0xFF1A9FFF.toInt(),
  val opacity: Int = 100,
  val hidden: Set<InputCommand> = emptySet(),
) {
  /**
   * Elements without a quick button are never hidden.
   */
  fun hides(element: InputSurfaceElement) =
    element.quickButton?.let(hidden::contains) == true

  fun shown(elements: List<InputSurfaceElement>) =
    if (hidden.isEmpty()) elements else elements.filterNot(::hides)
}
