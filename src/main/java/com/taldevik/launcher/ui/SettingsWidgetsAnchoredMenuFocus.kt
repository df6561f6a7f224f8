package com.taldevik.launcher.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * Com o menu aberto em modo teclado, tenta levar o foco ao primeiro item, aguardando um quadro
 * antes de cada uma das até 8 tentativas.
 * @param[open] menu aberto; @param[inputMode] modo de entrada atual; @param[popupInput] gerenciador
 * de entrada do popup; @param[firstItemFocus] solicitador de foco do primeiro item.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun anchoredMenuFocus(
    open: Boolean,
    inputMode: InputMode,
    popupInput: InputModeManager,
    firstItemFocus: FocusRequester,
) {
  // Touch mode needs no focused item, so nothing is done.
  if (!open || inputMode != InputMode.Keyboard) {
    return
  }
  popupInput.requestInputMode(InputMode.Keyboard)
  repeat(8) {
    // One frame per try lets the items appear before focus is checked.
    withFrameNanos {}
    // True only if the item already holds focus; throws count as false. The capture is freed at
    // once.
    val focused = kotlin.runCatching { firstItemFocus.captureFocus() }.getOrDefault(false)
    if (focused) {
      firstItemFocus.freeFocus()
      return
    }
    kotlin.runCatching { firstItemFocus.requestFocus() }
  }
}
