package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.AgentStorage

/*
 * KURZBESCHREIBUNG:
 *   Der Remove-Knopf EINER Agent-Zeile als Klasse.
 * PARAMETER: item/confirmAgent → durchgereicht aus SystemView.
 * RÜCKGABE: der Knopf als EIGENE Composable-Klasse.
 */
class SystemAgentRemoveButton(
  private val item: AgentStorage.Item,
  private val confirmAgent: MutableState<AgentStorage.Item?>,
) {
  @Composable
  fun Content() {
    // Disabled while this item is being removed or AgentHost is working. An item with no entry in
    // removing counts as not removing, since only true disables.
    SecondaryButton(
      label = stringResource(R.string.storage_remove),
      enabled = AgentStorage.removing[item] != true &&
        AgentHost.state != AgentHost.State.WORKING,
      true,
      onClick = remember(item){ { confirmAgent.value = item }},
    )
  }
}
