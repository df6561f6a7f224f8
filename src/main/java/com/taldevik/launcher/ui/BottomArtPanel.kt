package com.taldevik.launcher.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private const val ART_POLL_MS = 2_000L
private const val RESCAN_MS = 30_000L     // re-read the Steam library at most this often
private const val DRIFT_MS = 28_000

/**
 * Fullscreen artwork for the game shown in the guest, drifting slowly under a bottom gradient.
 * The app id comes from [runningGame] or, failing that, from the guest agent's selection, polled
 * every [ART_POLL_MS]; the card itself is picked by [IdleHome]. Shows a black background while
 * there is no pick.
 */
@Composable
fun ArtPanel(runningGame: () -> String?) {
    // The application context is used so the long-running loop doesn't hold the Activity.
    val context = LocalContext.current.applicationContext
    var game by remember { mutableStateOf<IdleGame?>(null) }
    var playing by remember { mutableStateOf(false) }
    FullScreenChrome()

    // Keyed on Unit, so the loop starts once and reads runningGame() fresh on every pass rather
    // than restarting.
    LaunchedEffect(Unit) {
        var games: List<Library.SteamGame> = emptyList()
        var scannedAt = 0L
        while (isActive) {
            // A running id that isn't numeric gives null, so the agent's selection is used
            // instead.
            val running = runningGame()?.toLongOrNull()
            // Any failure from the agent counts as no selection, so the loop keeps polling.
            val appId = running ?: withContext(Dispatchers.IO) {
                runCatching { AgentGuest.selectedSteamAppId(context) }.getOrNull()
            }
            val cached = games.isNotEmpty() && (appId == null || games.any { it.appId.toLong() == appId })
            // scannedAt == 0L forces the first scan even though RESCAN_MS hasn't passed.
            if (!cached && (scannedAt == 0L || System.currentTimeMillis() - scannedAt > RESCAN_MS)) {
                // Keep the cached scan while it already knows the shown game (or nothing is shown);
                // otherwise re-read the library, but no more often than RESCAN_MS.
                games = withContext(Dispatchers.IO) { runCatching { Library.steamGames(context) }.getOrNull() } ?: games
                // This is stamped even when the scan failed and kept the old list, so a failing
                // read is also retried only after RESCAN_MS.
                scannedAt = System.currentTimeMillis()
            }
            val candidate = withContext(Dispatchers.IO) { IdleHome.load(context, games, appId) }
            // The Int appId is masked to its unsigned 32-bit value before comparing. For example,
            // -1 becomes 4294967295. While a game runs, a pick for any other id is dropped,
            // leaving the background black.
            game = if (candidate == null || (running != null && candidate.appId.toLong() and 0xFFFFFFFFL != running)) null else candidate
            playing = running != null && game?.appId?.toLong() == running
            delay(ART_POLL_MS)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black).testTag("bottom-art")) {
        // This lives as long as the panel and gains an entry for every game shown. The outgoing
        // crossfade frame reads it.
        val seen = remember { HashMap<Int, IdleGame>() }
        game?.let { seen[it.appId] = it }
        Crossfade(
            targetState = game?.appId,
            label = "art",
        ) { appId ->
            // The crossfade is keyed by appId; an outgoing key is resolved through `seen` once `game`
            // has moved on.
            val g = game?.takeIf { appId != null && it.appId == appId } ?: appId?.let { seen[it] }
            if (g != null) ArtScene(g, playing)
        }
    }
}

// Slow zoom and pan driven by an infinite transition that reverses every DRIFT_MS;
// smoothstep easing softens the turns at both ends.
@Composable
private fun ArtScene(game: IdleGame, playing: Boolean) {
    val motion = rememberInfiniteTransition(label = "drift")
    val phase by motion.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(DRIFT_MS, easing = LinearEasing), RepeatMode.Reverse),
        label = "t",
    )
    // Smoothstep keeps 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends. For example,
    // 0.25 becomes 0.15625.
    val t = phase * phase * (3f - 2f * phase)
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        game.art?.let { art ->
            AsyncImage(
                model = art,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    val scale = 1.08f + 0.14f * t   // zoom between 1.08 and 1.22
                    scaleX = scale
                    scaleY = scale
                    // The scaled image overhangs each side by (scale - 1) / 2 of the width, which
                    // is exactly the pan at either end. At t = 0 that is 0.04w, and at t = 1 it is
                    // 0.11w. Vertical pan uses half of its overhang.
                    translationX = (t - 0.5f) * size.width * (scale - 1f)  // pan stays within the zoom's margin
                    translationY = (0.5f - t) * size.height * (scale - 1f) * 0.5f
                },
            )
        }
        // Bottom-weighted scrim so the logo and label read over any art; top stays clean.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.78f))))
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(28.dp).fillMaxWidth(0.6f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Priority is playing, then highlighted, then recent.
            Text(
                (stringResource(if (playing) R.string.bottom_art_playing else if (game.highlighted) R.string.bottom_idle_selected else R.string.bottom_idle_recent)).uppercase(),
                color = Color.White.copy(alpha = 0.70f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp,
            )
            if (game.logo != null) {
                // Bottom-anchored so the logo sits right above the details line.
                AsyncImage(game.logo, game.name, modifier = Modifier.padding(top = 10.dp).widthIn(max = 460.dp).height(128.dp), contentScale = ContentScale.Fit, alignment = Alignment.BottomStart)
            } else {
                Text(game.name, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
            Text(idleDetails(game), color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
