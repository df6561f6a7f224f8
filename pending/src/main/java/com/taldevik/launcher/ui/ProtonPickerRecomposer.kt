/*
 * Holds the arguments of a proton picker composable. When invoked with a Composer and change bits,
 * it calls recomposeProtonPicker with them in the same order.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import com.taldevik.launcher.session.ComponentsManager

internal class ProtonPickerRecomposer constructor(
  private val title: String?,
  private val input: List<String>,
  private val statics: String?,
  private val enabled: Boolean,
  private val sound: Boolean,
  private val alertDialog: ComponentsManager.Proton,
  private val value: (String?) -> Unit,
  private val toastText: (String?, String?) -> Unit,
  private val game: () -> Unit,
  private val i1Statics: Int,
  private val i2keyForegroundBrush: Int
) : (Composer, Int) -> Unit {
  /**
   * The two trailing Int fields come just before composer and changed in the call.
   */
  override fun invoke(composer: Composer, changed: Int): Unit = recomposeProtonPicker(title, input, statics, enabled,
      sound, alertDialog, value, toastText, game, i1Statics, i2keyForegroundBrush, composer, changed)
}
