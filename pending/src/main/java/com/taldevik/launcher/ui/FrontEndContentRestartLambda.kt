/*
 * Captures every argument of a restartFrontEndContent call together with a stored changed value,
 * and replays that call when invoked with a Composer and a second changed value.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.taldevik.launcher.HomeApp

class FrontEndContentRestartLambda(
    val state: FrontEndState,
    val key: String,
    val actions: FrontEndActions,
    val content: @Composable () -> Unit,
    val modifier: Modifier,
    val onSelect: (String) -> Unit,
    val onAndroidAppClick: (HomeApp.LaunchableApp) -> Unit,
    val onOpenDeveloperOptions: () -> Unit,
    val onRequestWirelessAdb: (Boolean) -> Unit,
    val onPairWirelessDebugging: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * The parameter changed shadows the property, so this.changed passes the stored value as
     * changed while the argument goes to changed1; swapping them would mix up the two values.
     */
    override fun invoke(composer: Composer, changed: Int) {
        restartFrontEndContent(
            state = state,
            key = key,
            actions = actions,
            content = content,
            modifier = modifier,
            onSelect = onSelect,
            onAndroidAppClick = onAndroidAppClick,
            onOpenDeveloperOptions = onOpenDeveloperOptions,
            onRequestWirelessAdb = onRequestWirelessAdb,
            onPairWirelessDebugging = onPairWirelessDebugging,
            changed = this.changed,
            composer = composer,
            changed1 = changed,
        )
    }
}
