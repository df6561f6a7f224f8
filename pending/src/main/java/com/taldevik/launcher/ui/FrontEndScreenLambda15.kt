/*
 * Captures a context, two callbacks, the front-end state and three mutable states so that calling
 * this no-argument object runs frontEndScreenLambda15 with them.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class FrontEndScreenLambda15(
  private val context: Context,
  private val onDismiss: () -> Any?,
  private val state: FrontEndState,
  private val onSelect: (String) -> Any?,
  private val stateA: MutableState<Boolean>,
  private val stateB: MutableState<List<PickerEntry>?>,
  private val stateC: MutableState<Boolean>
) : () -> Any? {
  override fun invoke(): Any? {
    return frontEndScreenLambda15(
        context, onDismiss, state, onSelect, stateA, stateB, stateC)
  }
}
