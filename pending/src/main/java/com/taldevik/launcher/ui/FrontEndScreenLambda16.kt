/*
 * Captures a context, the front-end state, the selection callback and four mutable states;
 * invoking this no-argument object passes them, in constructor order, to frontEndScreenLambda16.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class FrontEndScreenLambda16(
  private val context: Context,
  private val state: FrontEndState,
  private val onSelect: (String) -> Any?,
  private val stateA: MutableState<Boolean>,
  private val stateB: MutableState<List<PickerEntry>>,
  private val stateC: MutableState<Boolean>,
  private val stateD: MutableState<Boolean>
) : () -> Any? {
  override fun invoke(): Any? {
    return frontEndScreenLambda16(
        context, state, onSelect, stateA, stateB, stateC, stateD)
  }
}
