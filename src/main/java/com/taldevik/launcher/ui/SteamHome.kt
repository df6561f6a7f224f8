package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import java.io.File

/**
 * The Steam home page (rail "steam"): the wall of the Steam library's art behind the wordmark and
 * the play button that starts Steam; the lift sheet under it holds the Steam settings rows.
 */
@Composable
fun SteamHomePage(s: FrontEndState, a: FrontEndActions, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val narrow = LocalNarrowPane.current
    // The library art is read once, off the main thread, in a random order.
    val owned by produceState(emptyList<Pair<Int, File>>()) { value = shuffledSteamArt(ctx) }
    val host = rememberMenuHost()
    val tabs = modeSheetTabs(steam = true).map { sheetTabLabel(it) to it }
    Box(modifier.fillMaxSize().testTag("steam-home")) {
        LiftHero(
            key = "steam",
            tabs = tabs,
            onOpen = a.onSteamSettings,
            onPrimary = a.onPlay,
            background = { SteamWallContent(owned, emptyList()) },
            scrim = { sink ->
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f + 0.3f * sink())))
            },
            words = { SteamMark(narrow) },
            footer = steamRuntimeContent(s, s.offlineAccount != null, a),
            button = { onPrimary ->
                PrimaryButton(
                    stringResource(R.string.games_play_steam),
                    enabled = s.ready && !s.busy,
                    modifier = Modifier.testTag("steam-play"),
                    onClick = onPrimary,
                )
            },
            rows = { tab ->
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The Steam tab leads with the offline rows; every tab is drawn by the mode sheet.
                    if (tab == SheetTab.STEAM) OfflineRows(host, s, a)
                    a.modeSheet("steam", tab, SheetExtras())
                }
            },
        )
        SteamHomePreviewPill(Modifier.padding(12.dp))
    }
}
