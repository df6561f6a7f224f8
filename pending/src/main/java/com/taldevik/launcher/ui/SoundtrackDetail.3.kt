package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.playback.SoundtrackController

/**
 * Volume row: an icon that switches to muted at near-zero, and a slider that pushes each change to
 * SoundtrackController.
 */
@Composable
private fun Volume() {
        val context = LocalContext.current
        val colorScheme = MaterialTheme.colorScheme
        val signal = LocalPalette.current.signal
        // Local copy so the thumb follows the drag at once; it starts from the controller's volume
        // when first composed.
        var display = remember { mutableFloatStateOf(SoundtrackController.volume) }
        // Resync the slider whenever the controller's volume changes.
        LaunchedEffect(SoundtrackController.volume) { display.floatValue = SoundtrackController.volume }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Near-zero counts as muted because a dragged float may not land on exactly 0f.
            val glyph = if (display.floatValue <= 0.001f) Icons.Filled.VolumeOff
                else Icons.Filled.VolumeUp
            Icon(
                imageVector = glyph,
                contentDescription = stringResource(R.string.soundtracks_volume),
                modifier = Modifier.size(20.dp),
                tint = colorScheme.onSurfaceVariant,
            )
            // The default range is 0f..1f. Each drag step sets the local value first, then calls
            // setVolume.
            Slider(
                value = display.floatValue,
                onValueChange = { display.floatValue = it; SoundtrackController.setVolume(context, it) },
                modifier = Modifier.weight(1f).testTag("soundtrack-volume"),
                colors = SliderDefaults.colors(
                    thumbColor = signal,
                    activeTrackColor = signal,
                    inactiveTrackColor = colorScheme.onBackground.copy(alpha = 0.18f),
                ),
            )
        }
}
