/*
 * Offers the UI zoo's Steam home previews (none, few, many) as action rows. A click closes the
 * zoo, picks the variant in DevPreview.steamHome and sets DevPreview.openSteam.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import java.util.Locale

internal fun interface UiZooSteamRows {
    @Composable
    fun ColumnScope.invoke()
}

/**
 * All rows use the show text as their action label. Tags are zoo-steam- plus the name lowercased
 * with Locale.ROOT, so FEW becomes zoo-steam-few.
 */
internal fun UiZooSteamRows(show: String, close: () -> Unit) = UiZooSteamRows {
    listOf(
        SteamHomePreview.NONE to R.string.dev_preview_steam_none,
        SteamHomePreview.FEW to R.string.dev_preview_steam_few,
        SteamHomePreview.MANY to R.string.dev_preview_steam_many,
    ).forEach { (variant, label) ->
        ActionRow(
            title = stringResource(label),
            null,
            actionLabel = show,
            onClick = remember(variant) {
                {
                    close()
                    DevPreview.steamHome = variant
                    // This is set after steamHome, so the chosen variant is already stored when
                    // the open flag is raised.
                    DevPreview.openSteam = true
                }
            },
            modifier = Modifier.testTag("zoo-steam-" + variant.name.lowercase(Locale.ROOT)),
        )
    }
}
