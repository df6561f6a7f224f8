/*
 * Stores the app it is called with into iconFor, replacing any earlier value, so readers
 * recompose.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import com.taldevik.launcher.HomeApp

private class IconForSetter(
    val iconFor: MutableState<HomeApp.LaunchableApp?>,
) : (HomeApp.LaunchableApp) -> Unit {
    override fun invoke(app: HomeApp.LaunchableApp) {
        iconFor.value = app
    }
}
