/*
 * Draws one catalog entry of the components download list as a MenuItem. The row's state comes
 * from whether the file is already stored and from the optional download progress. Clicking the
 * row starts the download and closes the open menu.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

internal class DownloadItemRow(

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

    fun Content(rowModifier: Modifier) {

        // The row is clickable only when the file is not stored and no download is in progress.
        // The label drops the ".wcp" suffix. Only the row equal to firstAvailable receives the
        // focus requester. onClick calls onDownload and then sets host.open to null.
        MenuItem(item.file.removeSuffix(".wcp"), stored, enabled = !stored && progress == null, detail = when {

            stored -> stringResource(R.string.wincomp_downloaded)

            // A negative progress value shows the indeterminate downloading text, and otherwise
            // the number is shown as a percentage, so 42 gives "42%". In the idle case the size in
            // bytes is divided by 1048576 to get megabytes, so 52428800 shows as 50.0.
            progress != null -> if (progress < 0) stringResource(R.string.wincomp_downloading, item.file.removeSuffix(".wcp")) else "$progress%"

            else -> "${item.release} · ${stringResource(R.string.common_size_mb, item.size / 1048576.0)}"

        }, focusRequester = if (row == firstAvailable) firstItemFocus else null, modifier = rowModifier, onClick = remember(onDownload, item, host) { { onDownload(item); host.open = null } })

    }

}
