/*
 * Binds everything a game profile reset needs into an internal no-argument callback whose only
 * behaviour is to forward the captured values to resetGameProfile.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ProtonDefault

import kotlinx.coroutines.CoroutineScope

/**
 * The fields are private, so the captured state is reachable only through invoke. selectedGame may
 * be null, and profileNotice holds a nullable String; both differ from the game profile action
 * callback.
 */
internal class ComponentsPageResetGameProfile(
    private val selectedGame: Library.SteamGame?,
    private val coroutine: CoroutineScope,
    private val environmentBusy: MutableState<Boolean>,
    private val profileNotice: MutableState<String?>,
    private val ctx: Context,
    private val snapshot: ComponentsManager.Snapshot,
    private val environment: MutableState<GameEnvironment.Config>,
    private val selectedGameKey: MutableState<String?>,
    private val gameProtonChoice: MutableState<ProtonDefault.GameChoice?>,
    private val gameProtonId: MutableState<String>,
    private val gameComponents: MutableState<Map<String, String>>,
    private val winComponentsRevision: MutableState<Int>,
    private val environmentError: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // State holders go by reference, so the reset sees the values current when it is called.
        resetGameProfile(
            selectedGame, coroutine, environmentBusy, profileNotice, ctx, snapshot, environment, selectedGameKey,
            gameProtonChoice, gameProtonId, gameComponents, winComponentsRevision, environmentError
        )
    }
}
