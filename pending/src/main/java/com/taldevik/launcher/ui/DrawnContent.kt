/*
 * Acts as a composable lambda that draws Content at full size with the stored state, actions and
 * callbacks, passing along the pane key it picks on each call.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldevik.launcher.HomeApp

// The games pane shows the key held in gameShown; other panes show their own key.
private class DrawnContent(
    private val state: FrontEndState,
    private val key: String,
    private val gameShown: kotlin.Array<String>,
    private val actions: FrontEndActions,
    private val onSelect: (String) -> Unit,
    private val onAndroidAppClick: (HomeApp.LaunchableApp) -> Unit,
    private val onOpenDeveloperOptions: () -> Unit,
    private val onRequestWirelessAdb: (Boolean) -> Unit,
    private val onPairWirelessDebugging: () -> Unit,
) : @Composable () -> Unit {
    /**
     * For "games" the first element of gameShown is read per call, so it must be non-empty;
     * gameShown = ["x"] draws key "x".
     */
    @Composable
    override fun invoke() = Content(
        state,
        if (key == "games") gameShown[0] else key,
        actions,
        Modifier.fillMaxSize(),
        onSelect,
        onAndroidAppClick,
        onOpenDeveloperOptions,
        onRequestWirelessAdb,
        onPairWirelessDebugging,
    )
}
