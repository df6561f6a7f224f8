package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments of a composable body and runs it with the composer and change flags.
class SettingsWidgetsKtExternalSyntheticLambda17(
    val host: MenuHost,
    val title: String,
    val summary: String,
    val key: String,
    val options: List<*>,
    val selected: Any?,
    val enabled: Boolean,
    val placeholder: String,
    val modifier: Modifier,
    val iconRes: Int?,
    val onSelect: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A composer that is not a Composer throws ClassCastException; null flags pass through because
     * of the Int? cast.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Title, summary, key and placeholder are all Strings, so a misordered argument still
        // compiles.
        return settingsWidgetsContent17(host, title, summary, key, options, selected, enabled, placeholder, modifier, iconRes, onSelect, changed, changed1, defaults, composer as Composer, flags as Int?)
    }
}
