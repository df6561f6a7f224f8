/*
 * Stores the steam flag and the three key callbacks, then passes them unchanged to PadKeys when
 * invoked inside a composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Extracts the pad keys' builder content for [PadKeys]. */
internal class PadKeysContent(
    private val steam: Boolean,
    private val onMenu: () -> Unit,
    private val onSteam: () -> Unit,
    private val onQam: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        PadKeys(
            steam = steam,
            onMenu = onMenu,
            onSteam = onSteam,
            onQam = onQam,
        )
    }
}
