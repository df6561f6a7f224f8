package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

/**
 * Body of the components card in [LaunchSettings]. Clicking it opens the components screen for
 * [game], or the general one when there is no game, hopping from the card when its bounds are known.
 */
internal class LaunchSettingsCardContent
    (
    private val game: Library.SteamGame?,
    private val actions: FrontEndActions,
    private val hopRail: String,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(modifier: Modifier) {
        // The label becomes the hop caption inside the click callback, so it is also one of
        // the callback's keys.
        val label: String = stringResource(R.string.hop_from_games)
        val title: String = stringResource(R.string.setup_card_components)
        val hint: String = stringResource(R.string.setup_card_components_hint)
        // The id "card:components" must match the Hops.sources lookup, the HopOrigin and
        // SettingCard. Otherwise the hop finds no bounds.
        val cardModifier = modifier.hopSource("card:components")
        val onClick = remember(game, actions, hopRail, label) {
            {
                // Bounds are looked up at click time, not at composition. If none are recorded,
                // the action runs at once without a hop. With no game, onComponents(true) opens
                // the general screen.
                val masthead: Rect? = Hops.sources["card:components"]
                val `do`: () -> Unit = { if (game == null) actions.onComponents(true) else actions.onGameComponents(game) }
                if (masthead == null)
                    `do`()
                else
                    Hops.go(
                        HopOrigin(
                            hopRail, "games", null, "card:components", masthead, label,
                            "components", "components",
                        ),
                        `do`,
                    )
            }
        }
        SettingCard(title, hint, "card:components", cardModifier, onClick)
    }

}
