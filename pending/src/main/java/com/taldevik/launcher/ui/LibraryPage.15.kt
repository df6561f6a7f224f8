package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes

/**
 * One row in the list format: a horizontal art strip, title and a meta line (size where
 * known, last played for installed games).
 */
@Composable
fun LibraryRow(
    entry: LibraryEntry,
    firstInPane: Boolean,
    paneModifier: Modifier,
    onConfirm: (() -> Unit)?,
    onSelect: (String) -> Unit,
) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val src = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // Hover state drives the glide border.
    val hot = rememberHot(src)
    // Finished or inactive downloads count as none, so the row falls back to its installed or
    // not-installed look.
    val download = entry.storeKey
        ?.let { StoresState.download(it) }
        ?.takeIf { it.isActive }

    // A plain one-slot array rather than state, so the layout callback can store the row's
    // coordinates without causing recomposition. The slot stays null until the first layout pass,
    // so launch may pass null.
    val bounds = remember { arrayOfNulls<androidx.compose.ui.layout.LayoutCoordinates>(1) }
    val rowRadius = 10.dp
    // The same corner radius used to clip the row is passed to play in pixels.
    val rowRadiusPx = with(androidx.compose.ui.platform.LocalDensity.current) { rowRadius.toPx() }
    val art = entryArt(entry, tall = false)
    // The lambda reads bounds[0] when it runs, not when it is built, so it always sees the latest
    // layout.
    val launch: () -> Unit = remember(bounds, entry, rowRadiusPx, art, onSelect) {
        {
            play(
                entry,
                bounds[0],
                rowRadiusPx,
                art,
                onSelect
            )
        }
    }
    RequestSize(entry)

    // Size line: the bytes on disk for an installed game with a known folder, otherwise
    // the catalogue estimate. Unknown sizes are left out.
    val installedGame = entry.storeKey?.let { key -> StoresState.installed.firstOrNull { it.key == key } }
    // Without a folder from the store, the game's own files folder is used for the on-disk size.
    val installedFolder = installedGame?.folder ?: entry.game?.gameFiles
    val sizeBytes = if (entry.installed && installedFolder != null) {
        diskSize(installedGame, installedFolder)
    } else {
        // A size of zero or less is treated as unknown and left out.
        entry.item?.let { StoreSizes.size(it) }?.takeIf { it > 0 }
    }

    // What the second line says: an active download first, then an available update,
    // then not installed, last played, or plain installed.
    val state = when {
        download != null -> downloadLabel(download)
        entry.installed && libraryUpdateAvailable(entry) -> stringResource(R.string.common_update)
        !entry.installed -> stringResource(R.string.stores_section_not_installed)
        entry.game != null -> playedSpan(entry.game.lastPlayed)?.replaceFirstChar { it.uppercase() }
            ?: stringResource(R.string.games_never_played)
        else -> stringResource(R.string.stores_installed_chip)
    }
    // The size is dropped when it is missing or formats to an empty string, leaving only the
    // state.
    val meta = listOfNotNull(state, sizeBytes?.let { formatBytes(it) }?.takeIf { it.isNotEmpty() })

    // Bounds are recorded before padding and clip, so they cover the whole row. Hover and click
    // share src, which is what makes hot react to both. A controller confirm uses onConfirm when
    // given, otherwise the same launch as a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .onGloballyPositioned { bounds[0] = it }
            .then(paneModifier)
            .paneItem("card:${entry.key}")
            .then(if (firstInPane) Modifier.firstTile().paneEntry() else Modifier)
            .clip(RoundedCornerShape(rowRadius))
            .glideBorder(
                hot = hot,
                shape = RoundedCornerShape(rowRadius),
                lit = palette.signal,
                rest = palette.line
            )
            .hoverable(interactionSource = src)
            .clickable(
                interactionSource = src,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = launch
            )
            .controllerConfirm(onConfirm = onConfirm ?: launch)
            .padding(horizontal = rowRadius, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Art for a game that is neither installed nor downloading is dimmed to 55% opacity.
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(54.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(artBrush(hueOf(entry.title)))
                .graphicsLayer { alpha = if (!entry.installed && download == null) 0.55f else 1f },
            contentAlignment = Alignment.TopStart
        ) {
            art?.let {
                AsyncImage(
                    model = it, contentDescription = null, modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = entry.title, color = colors.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SourceChip(entry.source, true, brand = favoritesBadge(entry), brandColours = favoritesColours(entry))
                Text(
                    meta.joinToString("  ·  "), color = colors.onSurfaceVariant, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
        // Shows the download percentage while a download is active, otherwise a download icon for
        // games that are not installed. Installed games show nothing here.
        if (download != null) Text(
            "${download.percent}%", color = palette.signal, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 1
        )
        else if (!entry.installed) Icon(
            Icons.Outlined.Download, contentDescription = null, Modifier.size(16.dp),
            tint = colors.onSurfaceVariant
        )
    }
}
