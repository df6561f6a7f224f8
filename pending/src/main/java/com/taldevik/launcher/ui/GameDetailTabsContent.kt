/*
 * Draws a game's detail tabs: a tab strip on top and, below it, the panel for the current tab, all
 * packed into one object that can be called as a composable. Each tab's label is built from its
 * kind, and picking a tab writes that tab into `picked`. Focus is reported through three shared
 * states: `onStrip` tracks whether the strip holds focus, `inPanel` tracks whether the panel holds
 * focus, and `dropped` counts each time the panel loses focus. The panel itself is drawn by
 * `GameDetailTabPanel`, with `LocalRevealChecked` forced to false inside it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.WowAddons
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

import java.io.File

private class GameDetailTabsContent(
    private val tabs: List<GameTab>,
    private val tab: GameTab,
    private val picked: MutableState<GameTab>,
    private val onStrip: MutableState<Boolean>,
    private val stacked: Boolean,
    private val inPanel: MutableState<Boolean>,
    private val dropped: MutableState<Int>,
    private val achievementState: AchievementsState?,
    private val source: String,
    private val tabFocus: Map<GameTab, FocusRequester>,
    private val developer: String,
    private val publisher: String,
    private val releaseDate: String,
    private val description: String,
    private val scores: GameScores,
    private val game: Library.SteamGame,
    private val s: FrontEndState,
    private val a: FrontEndActions,
    private val hopRail: String,
    private val prefix: File,
    private val addonTargets: List<WowAddons.Target>,
    private val installed: InstalledStoreGame?,
    private val item: CatalogItem?,
    private val store: Store,
    private val title: String,
    private val id: String,
) : @Composable () -> Unit {
    /**
     * Lays out the strip above the panel in a full-width column, with `ActionGap` as both the top
     * padding and the space between the two.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = ActionGap),
            verticalArrangement = Arrangement.spacedBy(ActionGap),
        ) {
            // Labels are mapped from `tabs` in order, so label i matches `tabs[i]` and `onPick`
            // turns index i back into that tab. `focusers` uses `getValue`, which throws if a tab
            // has no entry in `tabFocus`. Moving down is allowed only when there is more than one
            // tab.
            GameTabBar(
                tabs =
                    tabs.map { t ->
                        when (t) {
                            GameTab.ABOUT -> stringResource(R.string.game_tab_about)
                            // Shows a count only when the list is non-empty and the layout is not
                            // stacked; for example, 12 done out of 40 fills the format with the
                            // title, 12 and 40. A null state, a null or empty list, or stacked
                            // mode falls back to the plain title.
                            GameTab.ACHIEVEMENTS ->
                                achievementState?.list?.takeIf { it.isNotEmpty() && !stacked }?.let {
                                    stringResource(
                                        R.string.game_tab_achievements_count,
                                        stringResource(R.string.achievements_title),
                                        achievementState.done,
                                        it.size,
                                    )
                                }
                                    ?: stringResource(R.string.achievements_title)
                            GameTab.LAUNCH -> stringResource(R.string.game_tab_launch)
                            // The Saves label depends on whether `CloudSaves.supports` accepts the
                            // store resolved from the `source` id.
                            GameTab.SAVES ->
                                stringResource(
                                    if (CloudSaves.supports(Store.byId(source))) R.string.game_tab_saves_cloud
                                    else R.string.games_saves
                                )
                            GameTab.ADDONS -> stringResource(R.string.game_tab_addons)
                            GameTab.INSTALL -> stringResource(R.string.game_tab_install)
                        }
                    },
                index = tabs.indexOf(tab),
                onPick = { i -> picked.value = tabs[i] },
                modifier = Modifier.onFocusChanged { onStrip.value = it.hasFocus },
                focusers = tabs.map { tabFocus.getValue(it) },
                canDown = tabs.size > 1,
                wrap = stacked,
            )
            // Lowercased enum name for the panel's test tag; for example, `ABOUT` gives
            // "game-tab-about".
            val tabName = tab.name.lowercase()
            // In the focus handler, the old `inPanel` value is read before it is overwritten, and
            // that order is what makes this work. Focus arriving (false to true) adds nothing, and
            // focus leaving (true to false) adds one to `dropped`. Moving focus between children
            // of the panel keeps `hasFocus` true, so it adds nothing.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth()
                    // Count each time the panel loses focus after having held it
                    .onFocusChanged { f ->
                        if (inPanel.value && !f.hasFocus) dropped.value++
                        inPanel.value = f.hasFocus
                    }
                    .testTag("game-tab-$tabName"),
            ) {
                // Overrides any outer `LocalRevealChecked` with false for the whole panel subtree.
                CompositionLocalProvider(LocalRevealChecked provides false) {
                    // The same `tab` that drives the strip's index picks what this panel shows, so
                    // the two stay in step.
                    GameDetailTabPanel(
                        tab = tab,
                        developer = developer,
                        publisher = publisher,
                        releaseDate = releaseDate,
                        description = description,
                        scores = scores,
                        stacked = stacked,
                        achievementState = achievementState,
                        game = game,
                        s = s,
                        a = a,
                        hopRail = hopRail,
                        prefix = prefix,
                        addonTargets = addonTargets,
                        installed = installed,
                        item = item,
                        store = store,
                        title = title,
                        id = id,
                    )
                }
            }
        }
    }
}
