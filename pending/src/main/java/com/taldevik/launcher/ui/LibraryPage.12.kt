package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry

// Draws the art card for a library entry, choosing its status label, optional source chip and size line.
@Composable
private fun LibraryArt(
    entry: LibraryEntry,
    art: Any?,
    fallbackArt: Any?,
    download: DownloadEntry?,
    highlighted: Boolean,
    compact: Boolean,
    showOrigin: Boolean,
) {
    // Resume/Update ride on the overlay the download progress already uses:
    // one live or static label, never both, so the card doesn't crowd.
    val overlay =
        when {
            // An active download outranks every other label. toInt truncates rather than rounds,
            // so a progress of 0.457 shows as 45%.
            download != null ->
                "${(steadyProgress(download) * 100).toInt()}%"

            // An in-flight library install is a downloaded-or-downloading
            // entry, not an available one—surface the same steady resume cue
            // as a not-yet-final Store item, not "Update" (the update signal
            // below is strictly for `installed` entries).
            entry.item != null && StoresState.isUnfinished(entry.item) ->
                stringResource(R.string.stores_resume)

            // Reached only when there is no download and the item is not unfinished, so an entry
            // never shows Update over a running or resumable install.
            entry.installed && libraryUpdateAvailable(entry) ->
                stringResource(R.string.common_update)

            else -> null
        }
    // The computed label goes in as the badge, while the overlay slot carries the source chip.
    ArtCard(
        title = entry.title,
        art = art,
        fallbackArt = fallbackArt,
        download = download,
        highlighted = highlighted,
        compact = compact,
        badge = overlay,
        overlay =
            if (showOrigin) {
                {
                    // The labelled variant of the source chip.
                    SourceChip(
                        source = entry.source,
                        labelled = true,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp),
                        storeName = favoritesBadge(entry),
                        storeColours = favoritesColours(entry),
                    )
                }
            } else {
                null
            },
        info = { LibrarySize(entry) },
    )
}
