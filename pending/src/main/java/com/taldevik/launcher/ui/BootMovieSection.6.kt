package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sound tab of the boot movie settings: the sound toggle, the volume and length sliders and a hint.
@Composable
private fun SoundTab(
    settings: com.taldevik.launcher.ui.ModeSettings,
    actions: com.taldevik.launcher.ui.ModeSettingsActions,
    host: com.taldevik.launcher.ui.MenuHost,
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext
    // Read from prefs only on first composition. Each slider change updates this state and writes
    // to prefs at once.
    var volume by remember { mutableIntStateOf(SessionPrefs.bootMovieVolume(app)) }
    var seconds by remember { mutableIntStateOf(SessionPrefs.bootMovieSeconds(app)) }
    // Clip duration, read on the IO dispatcher and reloaded when the boot movie changes.
    val duration by produceState(0, settings.bootMovie) {
        // The duration stays 0 until this read finishes, so the length slider starts disabled.
        value = withContext(Dispatchers.IO) { bootMovieDuration(app) }
    }

    ToggleRow(
        host, "boot-movie-sound",
        stringResource(R.string.boot_movie_sound),
        stringResource(R.string.common_applies_next_session),
        settings.bootMovieSound,
    ) { actions.onBootMovieSound(it) }
    Box(Modifier.padding(horizontal = 6.dp)) {
        // Volume keeps its saved value while sound is off; the slider only greys out.
        ValueSlider(
            value = volume, valueRange = 0..100, step = 5,
            enabled = settings.bootMovieSound,
            title = stringResource(R.string.boot_movie_volume),
            valueText = { "$it%" },
            onValueChange = { volume = it; SessionPrefs.setBootMovieVolume(app, it) },
        )
    }
    Box(Modifier.padding(horizontal = 6.dp)) {
        // The range is kept at least 1..2, because a duration of 0 (not yet read) or 1 would give
        // an empty or single-point range; the slider is disabled in those cases. With a 12-second
        // clip, choosing 12 stores 0, and a stored 0 later shows as 12.
        ValueSlider(
            // A saved length outside 1 until the clip's duration shows as the full duration.
            value = seconds.takeIf { it in 1..<duration } ?: duration,
            valueRange = 1..duration.coerceAtLeast(2), step = 1,
            enabled = duration > 1,
            title = stringResource(R.string.boot_movie_length),
            valueText = { app.getString(R.string.boot_movie_seconds, it) },
            onValueChange = {
                // A length at or over the clip's duration is stored as 0.
                val capped = if (it >= duration) 0 else it
                seconds = capped; SessionPrefs.setBootMovieSeconds(app, capped)
            },
        )
    }
    Text(
        stringResource(R.string.boot_movie_length_hint),
        modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
