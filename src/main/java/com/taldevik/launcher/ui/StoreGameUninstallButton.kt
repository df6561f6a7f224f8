/*
 * Draws the uninstall button for one store game. A click only writes a one-item list holding g
 * into confirm, leaving the actual removal to whatever reads that state.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.StoreGameUsage

/*
 * KURZBESCHREIBUNG:
 *   Der Spiel-Deinstallieren-Knopf als Klasse.
 * PARAMETER: removing/busy/downloading/g/confirm → aus StoreGamesView.
 * RÜCKGABE: der Knopf als EIGENE Composable-Klasse.
 */
class StoreGameUninstallButton(
  private val removing: Boolean,
  private val busy: Boolean,
  private val downloading: Boolean,
  private val g: StoreGameUsage,
  private val confirm: MutableState<List<StoreGameUsage>?>,
) {
  @Composable
  fun Content() {

    // The label switches to the uninstalling text while removing is true; the click lambda is
    // rebuilt only when g changes.
    SecondaryButton(
      label =  stringResource(if (removing) R.string.stores_uninstalling
      else R.string.storage_uninstall),
      enabled = !busy && !downloading,
      true,
      onClick = remember(g){{ confirm.value = listOf(g) }}
    )
  }






}
