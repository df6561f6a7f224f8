/*
 * Lists one action row per drawer preview (Steam, desktop, game) for the UI zoo. Tapping a row
 * runs the caller's close callback and then sets which drawer DevPreview shows.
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

internal fun interface UiZooDrawerRows {
    @Composable
    fun ColumnScope.invoke()
}

/**
 * The show text is the action label on all three rows, and each click lambda is remembered per
 * drawer.
 */
internal fun UiZooDrawerRows(show: String, close: () -> Unit) = UiZooDrawerRows {
    listOf(
        DrawerPreview.STEAM to R.string.source_steam,
        DrawerPreview.DESKTOP to R.string.rail_desktop,
        DrawerPreview.GAME to R.string.session_title_game,
    ).forEach { (drawer, label) ->
        ActionRow(
            title = stringResource(label),
            null,
            actionLabel = show,
            onClick = remember(drawer) {
                {
                    // Close runs first, and the drawer preview is set only after it.
                    close()
                    DevPreview.drawer = drawer
                }
            },
            modifier = Modifier.testTag("zoo-drawer-" + drawer.name.lowercase(Locale.ROOT)),
        )
    }
}
