/*
 * Renders the drawer's launch-app row and, while expanded, one menu item per launchable app.
 * Expansion lives in the caller-owned androidAppsExpanded state, and the show/hide button flips
 * it. Tapping an app first resets host.open to null. It then either launches the app right away
 * with a null display, or, when second-screen displays exist, stores the app in appToChooseDisplay
 * so the caller can pick a display.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R

/** Apps section: the launch-app show/hide row and, when expanded, the launchable Android apps. */
@Composable
internal fun ColumnScope.SessionDrawerAppsSection(
    a: DrawerActions,
    colors: ColorScheme,
    focus: DrawerFocus,
    page: SessionDrawerPage,
    host: MenuHost,
    androidAppsExpanded: MutableState<Boolean>,
    appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
) {
    SettingsRow(
        title = stringResource(R.string.drawer_launch_app),
        hint = null,
    ) {
        // The click lambda is remembered per state object and reads androidAppsExpanded.value when
        // clicked, so each tap flips the current value rather than a captured one.
        DrawerOutlineButton(
            text = stringResource(if (androidAppsExpanded.value) R.string.common_hide else R.string.common_show),
            modifier = focus.track(page, "apps"),
            onClick = remember(androidAppsExpanded) { { androidAppsExpanded.value = !androidAppsExpanded.value } },
        )
    }
    // Reading androidAppsExpanded.value here makes a toggle recompose the section to show or hide
    // the list.
    if (androidAppsExpanded.value) {
        // An empty app list shows a muted hint instead of leaving the expanded area blank.
        if (a.androidApps.isEmpty()) {
            Text(
                text = stringResource(R.string.drawer_no_apps),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
            )
        } else {
            // The focus key joins package and class name, for example
            // "app:com.example/com.example.Main", so two activities from one package still get
            // distinct keys.
            a.androidApps.forEach { app ->
                MenuItem(
                    app.label,
                    leading = { app.icon?.let { Image(it.asImageBitmap(), null, Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))) } },
                    modifier = focus.track(page, "app:${app.packageName}/${app.className}"),
                    onClick = remember(host, a, app) {
                        {
                            // host.open is cleared before either branch runs, so it is reset
                            // whether the app launches or waits for a display choice.
                            host.open = null
                            // With no second-screen displays, the app launches with a null
                            // display; otherwise the launch is deferred through
                            // appToChooseDisplay.
                            if (a.secondScreenDisplays.isEmpty()) a.onLaunchAndroidApp(app, null)
                            else appToChooseDisplay.value = app
                        }
                    },
                )
            }
        }
    }

}
