/*
 * Draws the remove button for one checkout. A click only stores the usage in confirmCheckout for a
 * confirmation step to act on; nothing is deleted here.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.storage.CheckoutUsage

/*
 * KURZBESCHREIBUNG:
 *   Der Entfernen-Knopf eines Checkouts als Klasse.
 * PARAMETER: busy/usage/confirmCheckout → aus SystemView.
 * RÜCKGABE: der Knopf als EIGENE Composable-Klasse.
 */
class SystemCheckoutRemoveButton(
  private val busy: Boolean,
  private val usage: CheckoutUsage,
  private val confirmCheckout: MutableState<CheckoutUsage?>,
) {
  @Composable
  fun Content() {
    // Disabled while busy or while AgentHost reports WORKING; the click lambda is rebuilt only
    // when usage changes.
    SecondaryButton(
      label = stringResource(R.string.storage_remove),
      enabled = !busy && AgentHost.state != AgentHost.State.WORKING,
      true,
      onClick = remember(usage){{ confirmCheckout.value = usage }},
    )
  }
}
