/*
 * Lists the catalogue's component builds grouped by kind, each kind as a settings row showing how
 * many of its builds are already stored. Every kind's menu is keyed "cmp-download:<comp>" in the
 * shared host.open value. Because that value holds one key, only one menu can be open at a time.
 * Menu items receive their stored flag, their download progress and the one shared focus
 * requester.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

/**
 * The drawer's component downloads: the builds the catalogue offers for each component kind,
 * with the ones already stored marked and the ones downloading showing their progress
 * ([downloads], percent by file; negative while unknown). The chip refreshes the catalogue.
 */
@Composable
internal fun ComponentDownloadsDrawerGroup(
    host: MenuHost,
    catalog: List<ComponentsManager.CatalogItem>,
    catalogAt: Long,
    checking: Boolean,
    packages: List<ComponentsManager.Package>,
    downloads: Map<String, Int>,
    onRefresh: () -> Unit,
    onDownload: (ComponentsManager.CatalogItem) -> Unit,
    track: (String) -> Modifier,
) {
    // File names of the stored packages, rebuilt only when the package list changes. Used for both
    // the counts and each item's stored flag.
    val stored = remember(packages) { packages.mapTo(HashSet()) { it.file } }
    val firstItemFocus = remember { FocusRequester() }
    SettingsGroup(stringResource(R.string.drawer_component_downloads)) {
        Note(stringResource(R.string.drawer_component_downloads_hint))
        ComponentDownloadsRefreshChip(checking, track, onRefresh)()
        // Kinds in the catalogue's order; each opens a menu of its builds.
        catalog.groupBy { it.comp }.forEach { (comp, items) ->
            val key = "cmp-download:$comp"
            // The first build that is neither stored nor in the downloads map. It is null when
            // every build is stored or downloading.
            val firstAvailable = items.firstOrNull { it.file !in stored && downloads[it.file] == null }
            Box {
                SettingsRow(
                    title = ComponentsManager.LABEL[comp] ?: comp,
                    value = "${items.count { it.file in stored }}/${items.size}",
                    modifier = track(key),
                ) {
                    // Tapping again while this kind's menu is open clears host.open. Tapping while
                    // another kind's menu is open switches host.open to this key.
                    ValueChip(
                        stringResource(R.string.common_download),
                        host.open == key,
                        onClick = { host.open = if (host.open == key) null else key },
                    )
                }
                // Dismiss clears host.open only while it still holds this key, so a late dismiss
                // cannot close a menu that has since been opened for another kind.
                AnchoredMenu(
                    expanded = host.open == key,
                    onDismiss = { if (host.open == key) host.open = null },
                    title = ComponentsManager.LABEL[comp] ?: comp,
                    alignEnd = true,
                ) { _ ->
                    items.forEach { item ->
                        DownloadMenuItemContent(
                            item, item.file in stored, downloads[item.file], item,
                            firstAvailable, firstItemFocus, onDownload, host,
                        )(Modifier)
                    }
                }
            }
        }
    }
}
