/*
 * Forwards the state, actions, host and pairing callback unchanged to MemoryGroup.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

@Composable
private fun SetupMemoryGroupContent(s: FrontEndState, a: FrontEndActions, host: MenuHost, onPairWirelessDebugging: () -> Unit) {
    MemoryGroup(s, a, host, onPairWirelessDebugging)
}
