package com.taldevik.launcher.session

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.FrameGen

/**
 * The launch profile of the game picked in the session drawer, read in one go: its Proton (its own
 * or the default), FEX preset, components, Windows components and frame generation.
 */
data class SelectedGameProfile(
    val appId: Long,
    val name: String,
    /** The Proton the game runs with; null when none is installed. */
    val protonId: String?,
    /** True when the game follows the default Proton rather than its own choice. */
    val protonInherited: Boolean,
    /** The default Proton. */
    val defaultProtonId: String?,
    /** The game's FEX preset, or the global one when it has none. */
    val fexPreset: String,
    val fexPresetInherited: Boolean,
    val noSteam: Boolean,
    val components: Map<String, String>,
    val winComponents: WinComponents.Selection,
    val frameGen: FrameGen.Mode,
    val frameGenInherited: Boolean,
    val installed: ComponentsManager.Snapshot,
) {
    companion object {
        /** The profile of [appId] among [games]; null when it isn't one of them. */
        fun resolve(
            appId: Long,
            games: List<Library.SteamGame>,
            globalFexPreset: String,
            environment: GameEnvironment.Config,
            installed: ComponentsManager.Snapshot,
            defaultProtonId: String?,
            gameProton: ProtonDefault.GameChoice,
            gameProtonId: String?,
            components: Map<String, String>,
            winComponents: WinComponents.Selection,
            frameGen: FrameGen.Mode,
            frameGenInherited: Boolean,
        ): SelectedGameProfile? {
            val game = games.firstOrNull { it.profileKey == appId.toString() } ?: return null
            val scope = game.profileKey
            val ownPreset = environment.games[scope]?.get(GameEnvironment.FEX_PRESET)
            return SelectedGameProfile(
                appId = appId,
                name = game.name,
                protonId = gameProtonId,
                protonInherited = gameProton.inherited,
                defaultProtonId = defaultProtonId,
                fexPreset = ownPreset ?: globalFexPreset,
                fexPresetInherited = ownPreset == null,
                noSteam = GameEnvironment.gameNoSteam(environment, scope),
                components = components,
                winComponents = winComponents,
                frameGen = frameGen,
                frameGenInherited = frameGenInherited,
                installed = installed,
            )
        }
    }
}
