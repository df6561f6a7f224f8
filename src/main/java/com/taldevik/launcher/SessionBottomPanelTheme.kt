package com.taldevik.launcher

import androidx.compose.runtime.Composable

import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.ui.TaldeVikTheme

/** Bottom session panel for the given second-screen mode, wrapped in the app theme. */
@Composable
fun SessionBottomPanelTheme(mode: SecondScreenMode, activity: SessionActivity) {
    // The content must stay inside TaldeVikTheme so the panel reads this theme's values.
    TaldeVikTheme { SessionBottomPanelContent(mode, activity) }
}
