/*
 * Captures a palette, an index, an enabled flag, an optional focus-requester holder, the query,
 * the current selection with its setter, and a Context. On a no-argument invoke it calls
 * storeChoice with all of them in that order, so the holder may be null or may hold a null
 * requester.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class StoreChoiceAction(
    val palette: Palette,
    val index: Int,
    val enabled: Boolean,
    val state: MutableState<FocusRequester?>?,
    val query: String,
    val selected: Boolean?,
    val onSelect: (Boolean?) -> Unit,
    val context: Context
) : Function0<Unit> {
  override fun invoke() {
    storeChoice(
      palette,
      index,
      enabled,
      state,
      query,
      selected,
      onSelect,
      context,
    )
  }
}
