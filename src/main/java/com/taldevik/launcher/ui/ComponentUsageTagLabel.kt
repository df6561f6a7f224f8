/*
 * Renders a pill marking a component as in use or not used, using the palette's signal colour when
 * in use and amber otherwise.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

@Composable
internal fun ComponentUsageTagLabel(usage: ComponentUsage, palette: Palette) {
    Pill(
        stringResource(if (usage.inUse) R.string.storage_tag_in_use else R.string.storage_tag_not_used),
        if (usage.inUse) palette.signal else attentionAmber,
    )
}
