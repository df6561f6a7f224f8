/*
 * Builds the Display rows from a ModeSettings snapshot and sends every change back through the
 * matching ModeSettingsActions callback, so it keeps no state of its own.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * The Display rows: integer scaling (only when the setting is present), the
 * upscaling filter, and the filter's sharpness when it has one.
 */
@Composable
internal fun ModeSheetDisplayRows(settings: ModeSettings, host: MenuHost, actions: ModeSettingsActions) {
    // A null integerScaling marks the setting as absent, so the whole row is skipped rather than
    // shown with a default value.
    if (settings.integerScaling != null) {
        // The null check smart-casts integerScaling to Boolean here; false means fit and true
        // means integer scaling.
        ChoiceRow(
            host = host,
            key = "integer-scaling",
            title = stringResource(R.string.display_integer_scaling),
            hint = stringResource(R.string.display_integer_scaling_hint),
            options = listOf(
                false to stringResource(R.string.display_scaling_fit),
                true to stringResource(R.string.display_scaling_integer),
            ),
            selected = settings.integerScaling,
            onChange = actions.onIntegerScaling,
        )
    }
    ChoiceRow(
        host = host, key = "upscaler",
        title = stringResource(R.string.display_filter),
        hint = null,
        options = SessionPrefs.upscalerChoices(LocalContext.current),
        selected = settings.upscaler, onChange = actions.onUpscaler,
    )
    Note(stringResource(R.string.display_filter_note))
    // The slider appears only for filters SessionPrefs reports as having sharpness; it runs from 0
    // to 100 in steps of 5, so a value of 35 displays as "35%".
    if (SessionPrefs.upscalerHasSharpness(settings.upscaler)) {
        SliderRow(
            label = stringResource(R.string.display_sharpness),
            hint = null,
            value = settings.upscaleSharpness, range = 0..100, step = 5,
            display = { "$it%" },
            onChange = actions.onUpscaleSharpness,
        )
    }
}
