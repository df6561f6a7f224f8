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

/** Rows of a component group's download menu: one catalog row per item, plus,
 *  for a nightly/stable pair, a channel tab strip that switches the row to the
 *  picked variant. */
class DrawerGroupItemsContent(
    private val items: List<ComponentsManager.CatalogItem>,
    // Which nightly variants the user has tabbed to, keyed by the stable item's file.
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
    private val downloads: Map<String, Int>,
    private val installed: Set<String>,
    private val onDownload: (ComponentsManager.CatalogItem) -> Unit,
    private val host: MenuHost,
) {
    @Composable
    fun ColumnScope.Content(first: FocusRequester) {
        val pairs = ComponentsManager.nightlyPairs(items)
        // Nightly variants are dropped from the row list. Each one appears only through its stable
        // partner's tab strip, so a pair takes a single row.
        val singles = items.filter { it !in pairs.values }

        /** The variant actually shown for [variant]'s pair: the nightly when its
         *  tab is flipped for that pair, else [variant] itself (the stable). */
        fun shown(variant: ComponentsManager.CatalogItem): ComponentsManager.CatalogItem {
            val nightly = pairs[variant] ?: return variant
            // A missing entry counts as not picked, so a pair starts on its stable variant.
            return if (nightlyPicked[variant.file] == true) nightly else variant
        }

        // First row that is neither installed nor downloading.
        val focusTarget = singles.firstOrNull {
            // This is judged on the variant actually shown, so flipping a tab can move the focus
            // target. It is null when every row is installed or downloading.
            val candidate = shown(it)
            // Installed names are compared after safeName, while downloads are keyed by the raw
            // file.
            ComponentsManager.safeName(candidate.file) !in installed && candidate.file !in downloads
        }
        singles.forEach { item ->
            val previewed = shown(item)
            // Null for unpaired items, which get a plain row with no tabs.
            val canonical = pairs[item]
            val isInstalled = ComponentsManager.safeName(previewed.file) in installed
            val progress = downloads[previewed.file]
            val content = GroupCatalogRowContent(
                shownItem = previewed,
                isInstalled = isInstalled,
                progress = progress,
                variant = item,
                focusTarget = focusTarget,
                firstFocus = first,
                onDownload = onDownload,
                host = host,
            )
            if (canonical == null) {
                content(Modifier)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    content(Modifier.weight(1f))
                    // Tab 1 is nightly. A pick is stored under the stable item's file, the same
                    // key shown() reads.
                    TabStrip(
                        labels = listOf(
                            stringResource(R.string.comp_channel_stable),
                            stringResource(R.string.comp_channel_nightly),
                        ),
                        selected = if (previewed === canonical) 1 else 0,
                        onSelected = { nightlyPicked[item.file] = it == 1 },
                        modifier = Modifier.padding(start = 6.dp, end = 4.dp),
                        fillWidth = false,
                        compact = true,
                    )
                }
            }
        }
    }
}
