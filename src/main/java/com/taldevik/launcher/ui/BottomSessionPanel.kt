package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.input.SecondScreenMode

/**
 * The second screen's session panel for [surface]: guides, mirror, the Steam menu or art. Other
 * modes are not drawn by this panel and show nothing.
 */
@Composable
fun BottomSessionPanel(surface: SecondScreenMode, actions: BottomPageActions) {
    when (surface) {
        SecondScreenMode.GUIDES -> GuidesPanel(actions.runningGame)
        SecondScreenMode.MIRROR -> MirrorPanel(actions)
        SecondScreenMode.STEAM_QAM -> SteamQamPanel()
        SecondScreenMode.ART -> ArtPanel(actions.runningGame)
        else -> Unit
    }
}
