/*
 * Lays out the apps header's buttons in a fixed order; the last one loads widget providers and
 * then sets picking to true.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.HomeWidgets
import com.taldevik.launcher.R

/** Apps-header actions: filter, sort, appearance and add-widget buttons. */
@Composable
internal fun AddWidgetHeaderContent(
    actions: FrontEndActions,
    context: Context,
    picking: MutableState<Boolean>,
) {
    AppsFilterButton()
    AppsSortButton()
    AppsAppearanceButton(actions)
    val widgetsLabel = stringResource(R.string.apps_add_widget)
    HeaderIconButton(
        widgetsLabel,
        Icons.Filled.Widgets,
        "add-widget",
        onClick =
            remember(context, picking) {
                {
                    // Runs on every click, not once at composition, so providers are reloaded each
                    // time the button is pressed.
                    HomeWidgets.loadProviders(context)
                    picking.value = true
                }
            },
    )
}
