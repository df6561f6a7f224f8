/*
 * Renders one download menu entry for the variant being shown, with a detail line for its stored,
 * in-progress or release-and-size state. A click passes item to onDownload and then clears
 * host.open.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

internal class DownloadMenuItemContent(
    private val item: ComponentsManager.CatalogItem,
    private val stored: Boolean,
    private val progress: Int?,
    private val row: ComponentsManager.CatalogItem,
    private val firstAvailable: ComponentsManager.CatalogItem?,
    private val firstItemFocus: FocusRequester,
    private val onDownload: (ComponentsManager.CatalogItem) -> Unit,
    private val host: MenuHost,
) {
    @Composable
    operator fun invoke(rowModifier: Modifier) {
            val name = item.file.removeSuffix(".wcp")
            val available = !stored && progress == null
            // Stored takes priority over progress. A negative progress shows the downloading text
            // instead of a percentage. A size of 5_242_880 bytes gives 5.0 for the size string.
            val sub = when {
                stored -> stringResource(R.string.wincomp_downloaded)
                progress != null -> if (progress < 0) stringResource(R.string.wincomp_downloading, item.file.removeSuffix(".wcp"))
                    else "$progress%"
                else -> "${item.release} · ${stringResource(R.string.common_size_mb,
                    (item.size / 1_048_576.0))}"
            }
            // Focus compares row rather than item, because firstAvailable is picked from the rows
            // and not from the shown variants.
            MenuItem(name, stored, enabled = available, detail = sub,
                modifier = rowModifier,
                onClick = { onDownload(item); host.open = null },
                focusRequester = if (row == firstAvailable) firstItemFocus else null)
    }
}
