/*
 * Wraps a game profile action as a no-argument callback that forwards the captured context, game,
 * coroutine scope, snapshot and state holders to runGameProfileAction.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ProtonDefault

import kotlinx.coroutines.CoroutineScope

class ComponentsPageGameProfileAction(
    val context: Context,
    val game: Library.SteamGame,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val notice: MutableState<String>,
    val snapshot: ComponentsManager.Snapshot,
    val environment: MutableState<GameEnvironment.Config>,
    val selectedKey: MutableState<String?>,
    val protonChoice: MutableState<ProtonDefault.GameChoice?>,
    val protonId: MutableState<String>,
    val components: MutableState<Map<String, String>>,
    val revision: MutableState<Int>,
    val environmentError: MutableState<Boolean>,
    val status: MutableState<String>,
    val visible: MutableState<String?>,
    val menuOpen: MutableState<Boolean>
) : () -> Unit {
    /**
     * The MutableState fields are holder references, not copied values, so runGameProfileAction
     * works with whatever those holders contain when the callback runs, not when it was built. The
     * game here is non-null, unlike in the reset callback.
     */
    override fun invoke() {
        runGameProfileAction(
            context, game, scope, busy, notice, snapshot, environment, selectedKey, protonChoice, protonId,
            components, revision, environmentError, status, visible, menuOpen
        )
    }
}
