/*
 * Bundles one Steam game's component settings into a callback. invoke forwards the context, the
 * game, the coroutine scope, the snapshot and each MutableState to runGameComponentsAction. The
 * fields are MutableState holders rather than plain values, so that function reads the settings
 * current when the callback runs, not when it was built, and can write them back.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import kotlinx.coroutines.CoroutineScope

internal class GameComponentsAction constructor(
  private val context: Context,
  private val game: Library.SteamGame,
  private val scope: CoroutineScope,
  private val account: MutableState<String?>,
  private val gamelistEnabled: MutableState<Boolean>,
  private val snapshot: ComponentsManager.Snapshot,
  private val gpu: MutableState<String?>,
  private val gpuDefault: MutableState<String?>,
  private val gpuAuto: MutableState<Boolean>,
  private val translationLayers: MutableState<String?>,
  private val translationAuto: MutableState<Boolean>,
  private val directxWrapper: MutableState<String?>,
  private val dxwrapperAuto: MutableState<Boolean>,
  private val directxWrapperVersion: MutableState<String?>,
  private val wincomponents: MutableState<String?>,
  private val language: MutableState<String?>
) : () -> Unit {
  /**
   * The sixteen captured values go out in constructor order, which must match
   * runGameComponentsAction's parameters.
   */
  override fun invoke(): Unit = runGameComponentsAction(context, game,
      scope, account, gamelistEnabled, snapshot, gpu, gpuDefault, gpuAuto, translationLayers,
      translationAuto, directxWrapper, dxwrapperAuto, directxWrapperVersion, wincomponents,
      language)
}
