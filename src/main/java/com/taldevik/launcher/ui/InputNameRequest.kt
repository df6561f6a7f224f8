/*
 * Holds a naming prompt's title, initial text, optional sources with a selected source, a sharing
 * flag and a save callback.
 */
package com.taldevik.launcher.ui

internal data class InputNameRequest(
  val title: Int,
  val initial: String,
  val sources: List<Pair<String, String>> = emptyList(),
  val source: String = "",
  val offerSharing: Boolean = false,
  val save: (String, String, Boolean) -> Unit
)
