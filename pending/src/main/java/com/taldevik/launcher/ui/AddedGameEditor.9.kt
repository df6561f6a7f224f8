package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SteamGridDb

// Small note that explains the outcome of the SteamGridDB lookup.
@Composable
private fun SgdbNote(status: SteamGridDb.Status) {
    val c = MaterialTheme.colorScheme
    // Any status not listed here, including values later added to SteamGridDb.Status, falls to the
    // server message and is drawn in the error color.
    val res = when (status) {
        SteamGridDb.Status.NO_KEY -> R.string.art_sgdb_no_key
        SteamGridDb.Status.BAD_KEY -> R.string.art_sgdb_bad_key
        SteamGridDb.Status.LIMIT -> R.string.art_sgdb_limit
        SteamGridDb.Status.OFFLINE -> R.string.art_sgdb_offline
        SteamGridDb.Status.NO_GAME -> R.string.art_sgdb_no_game
        else -> R.string.art_sgdb_server
    }
    // A missing key or an unknown game is shown in the neutral color, everything else as an error.
    val neutral = status == SteamGridDb.Status.NO_KEY || status == SteamGridDb.Status.NO_GAME
    // The explicit 12sp size overrides the theme's text style, so the note stays smaller than
    // surrounding text.
    Text(
        stringResource(res),
        color = if (neutral) c.onSurfaceVariant else c.error,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
    )
}
