package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * The GAMES page's game profile: which game, then for each kind of component with a stored build,
 * the build that game uses, or the general one. A choice applies from the game's next start; the
 * games and the profile are read again each time the page shows.
 */
@Composable
internal fun ColumnScope.SelectedGameProfileGroup(host: MenuHost, a: DrawerActions, track: (String) -> Modifier) {
    LaunchedEffect(Unit) { a.onRefreshGameProfile() }
    ChoiceRow(
        host, "game-profile", stringResource(R.string.drawer_page_games), stringResource(R.string.comp_game_hint),
        a.gameProfiles, a.selectedGameProfileId, track("game-profile"), onChange = a.onSelectedGameProfile,
    )
    val profile = a.selectedGameProfile ?: return
    val general = stringResource(R.string.comp_game_component_general)
    for ((comp, builds) in profile.installed.packages.groupBy { it.comp }) {
        ChoiceRow(
            host, "game-comp-$comp", comp, null,
            listOf<Pair<String?, String>>(null to general) + builds.map { it.file to it.version },
            profile.components[comp], track("game-comp-$comp"),
            onChange = { a.onGameComponent(profile.appId, comp, it) },
        )
    }
}
