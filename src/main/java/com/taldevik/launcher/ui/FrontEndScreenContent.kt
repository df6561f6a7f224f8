/*
 * Binds state, actions, a page composable and focus tracking so a caller can render
 * FrontEndScreenBody by invoking this object.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

class FrontEndScreenContent(
  private val state: FrontEndState,
  private val actions: FrontEndActions,
  private val page: @Composable () -> Unit,
  private val frontFocus: FrontFocus
) {
  @Composable
  operator fun invoke() {
    FrontEndScreenBody(state, actions, page, frontFocus)
  }
}
