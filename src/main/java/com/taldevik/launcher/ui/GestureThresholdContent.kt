/*
 * Shows the gesture threshold as a label above a slider, and reports each slider move as an
 * updated config.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

internal class GestureThresholdContent(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    operator fun invoke(GestureSettingsCard: ColumnScope) {
        // The label receives the current threshold as a format argument, so it follows config
        // whenever the caller supplies a new one.
        Text(stringResource(R.string.gesture_threshold, config.gestureThreshold), style = MaterialTheme.typography.bodyMedium)
        // The range 10 to 100 with 17 steps gives 19 stops spaced 5 apart (10, 15, ..., 100), so
        // the value turned into an Int is a multiple of 5.
        Slider(
            value = config.gestureThreshold.toFloat(),
            onValueChange = { change(config.copy(gestureThreshold = it.toInt())) },
            valueRange = 10f..100f,
            steps = 17,
            modifier = Modifier.focusGlide(),
        )
    }
}
