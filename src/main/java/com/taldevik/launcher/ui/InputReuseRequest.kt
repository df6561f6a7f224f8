/*
 * Carries a reuse request's name, a layout-only flag and a callback that applies it with a
 * Boolean.
 */
package com.taldevik.launcher.ui

internal data class InputReuseRequest(
  val name: String,
  val layoutOnly: Boolean,
  val apply: (Boolean) -> Unit
)
