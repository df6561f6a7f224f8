package com.taldevik.launcher.ui

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentGuest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private const val SELECTION_MS = 2_000L

/**
 * The game id the bottom bar's idle home view shows.
 *
 * It follows the selection reported by [runningGame] when that parses as an
 * app id; otherwise it asks the guest for its selected Steam app id (failures
 * yield null). Polled every [SELECTION_MS].
 */
@Composable
fun rememberShownGame(runningGame: () -> String?): Long? {
    val context = LocalContext.current
    // The first frame uses only the local selection; the guest is first asked when the effect loop
    // starts.
    val shown = remember { mutableStateOf(runningGame()?.toLongOrNull()) }
    LaunchedEffect(Unit) {
        while (isActive) {
            val chosen = runningGame()
            // A non-numeric or absent selection falls back to the guest query on the IO
            // dispatcher; a failing query yields null and clears the shown game rather than
            // keeping the old one.
            shown.value = chosen?.toLongOrNull()
                ?: withContext(Dispatchers.IO) { runCatching { AgentGuest.selectedSteamAppId(context) }.getOrNull() }
            delay(SELECTION_MS)
        }
    }
    return shown.value
}

@Composable
fun idleDetails(game: IdleGame): String {
    // Integer division truncates, so 125 minutes shows as 2 hours and 59 minutes shows in minutes.
    val hours = game.playtimeMinutes / 60
    val playtime = when {
        game.playtimeMinutes <= 0L -> stringResource(R.string.bottom_idle_never)
        hours == 0L -> stringResource(R.string.bottom_idle_minutes, game.playtimeMinutes.toInt())
        else -> stringResource(R.string.bottom_idle_hours, hours.toInt())
    }
    // A zero or negative timestamp shows only the playtime.
    if (game.lastPlayed <= 0L) return playtime

    // lastPlayed is in seconds
    val lastPlayed = DateUtils.getRelativeTimeSpanString(
        game.lastPlayed * 1_000L,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    )

    return stringResource(R.string.bottom_idle_details, playtime, lastPlayed)
}
