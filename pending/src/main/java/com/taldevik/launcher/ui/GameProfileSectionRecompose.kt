/*
 * Holds the complete parameter set of the game profile section, including the chosen Proton, the
 * available list, option pairs, settings and every change callback, so the section can be re-run
 * as a (Composer, Int) function. Each invoke passes the captured values, then the given Composer
 * and Int, to recomposeGameProfileSection.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ProtonDefault

class GameProfileSectionRecompose(
    val game: Library.SteamGame,
    val config: GameEnvironment.Config,
    val gameId: String,
    val proton: ComponentsManager.Proton,
    val protons: List<ComponentsManager.Proton>,
    val protonId: String,
    val choice: ProtonDefault.GameChoice?,
    val options: List<Pair<String?, String>>,
    val settings: Map<String, String?>,
    val enabled: Boolean,
    val label: String,
    val busy: Boolean,
    val hasError: Boolean,
    val showDetails: Boolean,
    val isDefault: Boolean,
    val message: String?,
    val count: Int,
    val onProtonChange: (String?) -> Unit,
    val onChoiceChange: (String?) -> Unit,
    val onDriverChange: (String?) -> Unit,
    val onOptionChange: (String?) -> Unit,
    val onSettingChange: (String?) -> Unit,
    val onComponentChange: (String?, String?) -> Unit,
    val onSave: () -> Unit,
    val onReset: () -> Unit,
    val onDismiss: () -> Unit,
    val modifier: Modifier,
    val level: Int,
    val width: Int,
    val height: Int,
    val padding: Int
) : (Composer, Int) -> Unit {
    /**
     * Values are fixed at construction, so a redraw through this object uses the config, flags and
     * message captured then. Arguments are positional, so field order must match
     * recomposeGameProfileSection's parameters exactly.
     */
    override fun invoke(p1: Composer, p2: Int) {
        recomposeGameProfileSection(
            game, config, gameId, proton, protons, protonId, choice, options, settings, enabled, label, busy,
            hasError, showDetails, isDefault, message, count, onProtonChange, onChoiceChange, onDriverChange,
            onOptionChange, onSettingChange, onComponentChange, onSave, onReset, onDismiss, modifier, level, width,
            height, padding, p1, p2
        )
    }
}
