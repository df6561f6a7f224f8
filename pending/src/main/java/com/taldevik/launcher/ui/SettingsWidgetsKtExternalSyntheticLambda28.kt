/*
 * Keeps every argument of one settings-row composable body, together with its two change masks and
 * its defaults mask, so the body can be run again later; invoke passes them all, plus the composer
 * and flags, to settingsWidgetsContent28.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments of a composable body and runs it with the composer and change flags.
class SettingsWidgetsKtExternalSyntheticLambda28(
    val host: MenuHost,
    val title: String,
    val onClick: Function0<*>,
    val subtitle: String,
    val summary: String,
    val leadingIcon: Function2<*, *, *>,
    val scrollState: ScrollState,
    val expanded: Boolean,
    val enabled: Boolean,
    val trailing: Function2<*, *, *>,
    val modifier: Modifier,
    val content: Function3<*, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The untyped parameters are cast, so a composer that is not a Composer throws
     * ClassCastException, while null flags are allowed.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return settingsWidgetsContent28(host, title, onClick, subtitle, summary, leadingIcon, scrollState, expanded, enabled, trailing, modifier, content, changed, changed1, defaults, composer as Composer, flags as Int?)
    }
}
