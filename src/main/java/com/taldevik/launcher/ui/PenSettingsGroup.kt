package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * PEN - how the stylus acts (controller-pen). The option keys (mouse/touch, right/middle/off) are
 * fixed strings; the labels are localised.
 */
@Composable
internal fun PenSettingsGroup(
    host: MenuHost,
    pen: SessionPrefs.Pen,
    track: (String) -> Modifier = { Modifier },
    onPick: (key: String, value: String) -> Unit
) {
    SettingsGroup(stringResource(R.string.mode_pen), id = "controller-pen") {
        // Each pair maps a stored key to its localised label. The "touch" key must match the check
        // below that hides the pen-button row.
        val penMode = listOf("mouse" to stringResource(R.string.mode_pen_mouse), "touch" to stringResource(R.string.mode_pen_touch))
        ChoiceRow(
            host, "pen", stringResource(R.string.mode_pen), null, penMode,
            pen.mode, modifier = track("pen")
        ) { onPick("pen", it) }

        // The pen-button action only matters when the pen is driving the mouse.
        if (pen.mode != "touch") {
            val penButton = listOf("right" to stringResource(R.string.gesture_right_click), "middle" to stringResource(R.string.gesture_middle_click), "off" to stringResource(R.string.widgets_off))
            // The row and its tracking id use "pen-button", but the picked value goes to onPick
            // under "penButton", so the two names are kept apart.
            ChoiceRow(
                host, "pen-button", stringResource(R.string.mode_pen_button), null, penButton,
                pen.button, modifier = track("pen-button")
            ) { onPick("penButton", it) }
        }
    }
}
