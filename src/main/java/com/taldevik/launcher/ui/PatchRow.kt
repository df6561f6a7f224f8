/*
 * Draws one patch entry inside a row: a weighted column holding the patch name and a metadata
 * line, followed by a select label in the palette's signal colour.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gog.GogOfflineDownload

@Composable
private fun RowScope.PatchRow(
    selected: Boolean,
    patch: GogOfflineDownload,
    colors: ColorScheme,
) {
    // Weight 1f gives the column all the width the trailing label leaves, so long names wrap or
    // ellipsize instead of pushing the label off the row.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = patch.name,
            color = colors.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Joins language, version and size with a middle dot and drops blank parts, so a blank
        // version shows only language and size with one dot between them. The language falls back
        // to its raw code when no display name exists.
        val meta = listOf(
            StoreLanguage.displayName(patch.language).ifBlank { patch.language },
            patch.version,
            formatBytes(patch.size),
        ).filter { it.isNotBlank() }.joinToString(" · ")
        Text(
            text = meta,
            color = colors.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    Text(
        text = stringResource(R.string.gog_select_patch),
        color = LocalPalette.current.signal,
        fontSize = 12.sp,
    )
}
