/*
 * Shows a full-screen list of the widget providers in HomeWidgets.providers, one row per provider
 * with its own label and the owning app's name as detail. Tapping a row hands that provider to
 * HomeWidgets.addPicked and then closes the picker. The back link, the system back gesture and a
 * pick all leave through the same onClose.
 */
package com.taldevik.launcher.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.HomeWidgets
import com.taldevik.launcher.R

/**
 * The widget picker of the apps page: the providers Android has ([HomeWidgets.providers]); picking
 * one binds a widget of it and keeps it on the page, then [onClose] runs.
 */
@Composable
internal fun WidgetPicker(padH: Dp, onClose: () -> Unit) {
    val context = LocalContext.current
    val pm = context.packageManager
    // System back goes through onClose as well, so the caller alone decides what closing means,
    // the same as for the back link below.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().padding(horizontal = padH).testTag("widget-picker")) {
        BackLink(stringResource(R.string.rail_apps), onClick = onClose)
        PageHeader(stringResource(R.string.apps_add_widget))
        // With no providers the note appears above an empty list; the LazyColumn is still composed
        // and simply shows no rows.
        if (HomeWidgets.providers.isEmpty()) {
            Text(
                stringResource(R.string.apps_widgets_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn {
            items(HomeWidgets.providers) { info ->
                val app = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(info.provider.packageName, 0)).toString() }
                    .getOrDefault(info.provider.packageName)
                // The widget is added only when the composition's context is an Activity, yet
                // onClose runs in either case, so a tap always closes the picker.
                MenuItem(info.loadLabel(pm), detail = app, onClick = {
                    (context as? Activity)?.let { HomeWidgets.addPicked(it, info) }
                    onClose()
                })
            }
        }
    }
}
