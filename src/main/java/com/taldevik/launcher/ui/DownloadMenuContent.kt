/*
 * Lists catalog downloads as menu rows and folds each nightly build into its stable row. The map
 * from ComponentsManager.nightlyPairs decides which items get their own row. nightlyPicked holds
 * the channel choice for each row, keyed by the stable file name. Each row is drawn by
 * DownloadMenuItemContent using whichever variant is currently shown, and the first row that can
 * still be downloaded receives firstItemFocus.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

class DownloadMenuContent(
    private val items: List<ComponentsManager.CatalogItem>,
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
    private val installed: Set<String>,
    private val downloads: Map<String, Int>,
    private val onDownload: (ComponentsManager.CatalogItem) -> Unit,
    private val host: MenuHost,
) {
    @Composable
    operator fun ColumnScope.invoke(firstItemFocus: FocusRequester) {
            // Pair each build with its nightly counterpart; offer one
            // download entry plus a channel tab.
            val nightlies = ComponentsManager.nightlyPairs(items)
            // Returns the paired nightly only when nightlyPicked marks item.file as true; a
            // missing key, a false value or an item with no pair falls back to the item itself.
            fun shown(item: ComponentsManager.CatalogItem) =
                nightlies[item]?.takeIf { nightlyPicked[item.file] == true } ?: item
            // Nightly builds appear as map values and are dropped here, so each pair yields one
            // row keyed by its stable item.
            val rows = items.filter { it !in nightlies.values }
            // Tests the shown variant, not the row item: a row whose picked nightly is installed
            // or downloading is skipped even when its stable build is free. The result is null
            // when no row qualifies.
            val firstAvailable = rows.firstOrNull {
                val s = shown(it)
                ComponentsManager.safeName(s.file) !in installed && !downloads.containsKey(s.file)
            }
            rows.forEach { row ->
                val it = shown(row)
                val nightly = nightlies[row]
                val done = ComponentsManager.safeName(it.file) in installed
                val progress = downloads[it.file]
                val entry = DownloadMenuItemContent(
                    it, stored = done, progress = progress, row = row,
                    firstAvailable = firstAvailable, firstItemFocus = firstItemFocus,
                    onDownload = onDownload, host = host,
                )
                if (nightly == null) {
                    entry(Modifier)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        entry(Modifier.weight(1f))
                        // The nightly tab is selected only when the shown item is that nightly by
                        // reference. A tap writes to the stable file key, which shown reads on the
                        // next composition.
                        TabStrip(
                            listOf(stringResource(R.string.comp_channel_stable),
                                stringResource(R.string.comp_channel_nightly)),
                            if (it === nightly) 1 else 0,
                            { nightlyPicked[row.file] = (it == 1) },
                            Modifier.padding(start = 6.dp, end = 4.dp),
                            compact = false,
                            enabled = true,
                        )
                    }
                }
            }
    }
}
