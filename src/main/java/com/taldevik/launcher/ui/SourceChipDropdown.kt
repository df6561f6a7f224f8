/*
 * Draws the addon source chip only when curseForge is non-null; otherwise nothing is drawn. The
 * two menu items write WOWI or CURSE into sourceState and then dismiss the menu. Which item shows
 * as selected depends on whether curse is null, not on sourceState.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.UserApps

/** The addon source selector; shown only when [curseForge] is available. */
@Composable
internal fun SourceChipDropdown(
    curseForge: UserApps.App?,
    sourceName: String,
    curse: UserApps.App?,
    sourceState: MutableState<AddonSource>,
) {
    // Only curseForge is checked here; curse plays no part in whether the chip appears.
    val linkedBoth = curseForge != null
    if (linkedBoth) {
        // The first (WOWI) item receives the focus requester.
        BrowseDropdown(text = sourceName) { focus, dismiss ->
            MenuItem(
                stringResource(R.string.addons_source_wowi), selected = curse == null,
                focusRequester = focus,
                onClick = { sourceState.value = AddonSource.WOWI; dismiss() },
            )
            // No focusRequester is passed, so this item uses MenuItem's default.
            MenuItem(
                stringResource(R.string.addons_source_curse), selected = curse != null,
                onClick = { sourceState.value = AddonSource.CURSE; dismiss() },
            )
        }
    }
}
