/*
 * Gathers a game's saved proton setup in one suspend call. It returns the choice, the selected
 * proton id and the component overrides, each looked up by the game's profileKey.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ProtonDefault

// Declare loadGameChoice as top-level suspend function
suspend fun loadGameChoice(ctx: Context, game: Library.SteamGame, snapshot: ComponentsManager.Snapshot?): Triple<ProtonDefault.GameChoice, String?, Map<String, String>> {
    val choice = ProtonDefault.gameChoice(ctx, game.profileKey)
    // A null snapshot yields an empty list, so gameSelectedId receives no protons.
    val protons = snapshot?.protons.orEmpty()
    val sel = ProtonDefault.gameSelectedId(ctx, game.profileKey, protons.map { it.proton })
    val overrides = ComponentsManager.gameComponents(ctx, game.profileKey)
    return Triple(choice, sel, overrides)
}
