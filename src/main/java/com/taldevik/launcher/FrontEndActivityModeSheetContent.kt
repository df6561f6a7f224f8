/*
 * Composes the mode sheet, forwarding mode, tab and extras unchanged to ModeSheetHost.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

import com.taldevik.launcher.ui.SheetExtras

@Composable
internal fun FrontEndActivity.ModeSheetContent(mode: String, tab: String, extras: SheetExtras) {
    ModeSheetHost(mode, tab, extras)
}
