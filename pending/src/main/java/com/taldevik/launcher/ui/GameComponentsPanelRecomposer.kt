/*
 * Captures the arguments of a game's component panel so the panel composable can be run again with
 * a new Composer. The held values include the game, its environment config, the proton and its
 * GameChoice, version lists, a display map, several flags, callbacks and a Modifier. invoke
 * forwards them in order to recomposeGameComponentsPanel, together with the composer and change
 * bits it is called with.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ProtonDefault

/**
 * Every field is fixed at construction. A rerun through this object uses these values even if the
 * caller's own values have changed since.
 */
internal class GameComponentsPanelRecomposer constructor(
  private val game: Library.SteamGame,
  private val config: GameEnvironment.Config,
  private val label: String?,
  private val proton: ComponentsManager.Proton,
  private val wrapped: List<String?>,
  private val statics: String?,
  private val selectedLabel: ProtonDefault.GameChoice,
  private val versions: List<String?>,
  private val displays: Map<String?, String?>,
  private val description: String?,
  private val modifier3: Boolean,
  private val value: Boolean,
  private val onDirect2d: Boolean,
  private val inlineTextureClass: Boolean,
  private val modifier4: String?,
  private val descriptionRes: Int,
  private val range: (String?) -> Unit,
  private val onConfirm: (Boolean) -> Unit,
  private val options: (String?) -> Unit,
  private val onDismiss: (Boolean) -> Unit,
  private val alwaysFun: (Boolean) -> Unit,
  private val listener4: (String, String?) -> Unit,
  private val alwaysProcedural: () -> Unit,
  private val icon3: () -> Unit,
  private val label3: () -> Unit,
  private val format: Modifier,
  private val i2gMajor: Int,
  private val i2gMinor: Int,
  private val i2gPatch: Int,
  private val i2Full: Int
) : (Composer, Int) -> Unit {
  /**
   * The four trailing Int fields are forwarded exactly as given, ahead of composer and changed.
   */
  override fun invoke(composer: Composer, changed: Int): Unit = recomposeGameComponentsPanel(game, config, label, proton, wrapped,
      statics, selectedLabel, versions, displays, description, modifier3, value, onDirect2d,
      inlineTextureClass, modifier4, descriptionRes, range, onConfirm, options, onDismiss,
      alwaysFun, listener4, alwaysProcedural, icon3, label3, format, i2gMajor, i2gMinor, i2gPatch,
      i2Full, composer, changed)
}
