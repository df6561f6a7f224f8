package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<Modifier, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int) {
        var dirty: Int = changed
        // The 0x6 bits hold the change state of modifier. When unset, it is compared here and
        // recorded as 0x4 for changed or 0x2 for unchanged.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(modifier)) 0x4 else 0x2)
        }
        // Skipped only when modifier is unchanged and nothing is forced, which shows as the bits
        // under 0x13 reading 0x12.
        if ((dirty and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1930523123,
                    dirty,
                    -1,
                    "com.taldevik.launcher.ui.LaunchSettings.<anonymous>.<anonymous> (FrontEndSetup.kt:1009)"
                )
            }
            // The label becomes the hop caption inside the click callback, so it is also one of
            // the callback's keys.
            val label: String = stringResource(R.string.hop_from_games, composer, 0)
            val title: String = stringResource(R.string.setup_card_components, composer, 0)
            val hint: String = stringResource(R.string.setup_card_components_hint, composer, 0)
            // The id "card:components" must match the Hops.sources lookup, the HopOrigin and
            // SettingCard. Otherwise the hop finds no bounds.
            val cardModifier = modifier.hopSource("card:components")
            composer.startReplaceableGroup(-1344803904)
            val invalid = composer.changedInstance(game) or composer.changed(actions) or
                composer.changed(hopRail) or composer.changed(label)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // Bounds are looked up at click time, not at composition. If none are recorded,
                // the action runs at once without a hop. With no game, onComponents(true) opens
                // the general screen.
                onClick = {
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
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            SettingCard(
                title,
                hint,
                "card:components",
                cardModifier,
                onClick as () -> Unit,
                composer,
                384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
