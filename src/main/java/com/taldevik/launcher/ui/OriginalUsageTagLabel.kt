/*
 * Renders the pill for an original component: in-use originals read as required in the scheme's
 * onSurfaceVariant colour, unused ones show the not-used text in amber.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

@Composable
internal fun OriginalUsageTagLabel(usage: ComponentUsage, colors: ColorScheme) {
    Pill(
        stringResource(if (usage.inUse) R.string.storage_tag_required else R.string.storage_tag_not_used),
        if (usage.inUse) colors.onSurfaceVariant else attentionAmber,
    )
}
