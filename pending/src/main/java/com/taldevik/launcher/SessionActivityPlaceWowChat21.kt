package com.taldevik.launcher

import androidx.compose.runtime.Composable
import com.taldevik.launcher.ui.TaldeVikTheme

/**
 * Wraps SessionActivityPlaceWowChat211 in TaldeVikTheme so its content uses the app theme.
 */
internal class SessionActivityPlaceWowChat21(
    private val activity: SessionActivity,
) {
    @Composable
    operator fun invoke() {
        TaldeVikTheme {
            SessionActivityPlaceWowChat211(activity)()
        }
    }
}
