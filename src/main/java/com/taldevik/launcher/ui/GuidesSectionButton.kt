/*
 * Shows a compact secondary button that opens the URL of the given Place.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamGuides

@Composable
internal fun GuidesSectionButton(
    onOpen: (String) -> Unit,
    last: SteamGuides.Place,
) {
    // The label comes from the store_open string, and a click passes last.url to onOpen.
    SecondaryButton(
        stringResource(R.string.store_open),
        compact = true,
        onClick = { onOpen(last.url) },
    )
}
