package com.taldevik.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.StatsHud

private const val UNIT  = 0.62f
private val Mono        = FontFamily.Monospace
private val HEADER      = 40.dp
private val GRAPH_MIN_GAP = 3.dp
@Composable
fun StatsHudView(
    style: StatsHud,
    d: HudData,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val palette = LocalPalette.current
    val accent = palette.primary
    // Night styling is decided once and passed to both the panel frame and the Night body, keeping
    // them in step.
    val night  = (style == StatsHud.NIGHT)
    Box(
        modifier = modifier.clickable(onClick = onTap),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only GRAPHS gets a subtitle, giving the seconds of history the graphs cover.
        HudPanel(
            title    = d.clock,
            subtitle = if (style == StatsHud.GRAPHS)
                stringResource(R.string.stats_hud_last_seconds, d.historySeconds) else null,
            night    = night,
            accent   = accent,
        ) {
            // Each StatsHud value picks one body inside the same panel, so a new enum value needs
            // its own branch here.
            when (style) {
                StatsHud.BIG_FPS -> BigFps(this, d, accent)
                StatsHud.FULL    -> Full(this, d, accent)
                StatsHud.TILES   -> Tiles(this, d, accent)
                StatsHud.RINGS   -> Rings(this, d, accent)
                StatsHud.GRAPHS  -> Graphs(this, d, accent)
                StatsHud.CORES   -> Cores(this, d, accent)
                StatsHud.HEAT    -> Heat(this, d)
                StatsHud.GAME    -> GameCard(this, d, accent)
                StatsHud.PACING  -> Pacing(this, d, accent)
                StatsHud.NIGHT   -> Night(this, d, night)
                StatsHud.MEGA    -> Mega(this, d, accent)
            }
        }
    }
}
