package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry

import java.io.File

private val LibraryCardWidth = 150.dp

// Art for a tile: the tall cover first when [tall], otherwise the landscape
// hero; each falls back to the other.
internal fun entryArt(e: LibraryEntry, tall: Boolean): Any? {
    // This is null when the entry has no store key or no installed record matches it.
    val installed = e.storeKey?.let { k -> StoresState.installed.firstOrNull { it.key == k } }
    val landscape = e.game?.hero ?: e.item?.imageUrl
        ?: installed?.sidecar?.hero ?: installed?.sidecar?.cover
    val square = e.game?.art
        ?: e.item?.tallImageUrl ?: installed?.sidecar?.cover
    // Each orientation falls back to the other, so a tile lacking one kind still shows art. The
    // result is null only when both are missing.
    return if (tall) square ?: landscape else landscape ?: square
}

@Composable
internal fun LibraryTile(
    entry: LibraryEntry,
    tall: Boolean,
    /** Marks this card as the pane's first tile and its entry point. */
    firstInPane: Boolean,
    modifier: Modifier,
    onConfirm: (() -> Unit)?,
    /** Receives the entry key when the card is opened. */
    onSelect: (key: String) -> Unit,
    isSelected: Boolean,
) {
    val palette = LocalPalette.current
    // One interaction source drives the hover highlight and the press-scale spring.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val pressed by interaction.collectIsPressedAsState()
    val springScale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = Motion.sp(0.5f, 1500f),
        label = "tileScale",
    )
    // Active download for this entry's store, if any.
    val download = entry.storeKey?.let { StoresState.download(it) }
        ?.takeIf(DownloadEntry::isActive)
    // Latest card coordinates, read when the card is opened.
    val cardCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val corner = 10.dp
    val cornerPx = with(LocalDensity.current) { corner.toPx() }
    val sideArt = entryArt(entry, false)
    val tallArt = entryArt(entry, true)
    RequestSize(entry)
    // The keys rebuild the lambda when the art, entry, corner or callback change. The coordinates
    // need no key because the lambda reads the shared array when it runs, so it sees the latest
    // layout.
    val openDetail: () -> Unit = remember(tall, tallArt, sideArt, cardCoords, entry, cornerPx, onSelect) {
        {
            val coords = cardCoords[0]
            // Coordinates are missing before the first layout and stale after detaching. In either
            // case no card mark is recorded, but selection still happens.
            if (coords != null && coords.isAttached) {
                // Record the card's bounds and the art it shows for the opening transition.
                val faceArt = if (tall) tallArt else sideArt
                StoresMotion.markCard(
                    CardMark(
                        entry.key,
                        coords.boundsInRoot(),
                        cornerPx,
                        (faceArt as? File)?.path ?: (faceArt as? String),
                        (sideArt as? File)?.path ?: (sideArt as? String),
                    )
                )
            }
            onSelect(entry.key)
        }
    }
    // Coordinates are captured ahead of the caller's modifier and the scale layer, so recorded
    // bounds ignore the press shrink.
    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { cardCoords[0] = it }
            .then(modifier)
            .paneItem("card:" + entry.key)
            .then(if (firstInPane) Modifier.firstTile().paneEntry() else Modifier)
            .graphicsLayer { scaleX = springScale; scaleY = springScale }
            // Clip before the border so the outline follows the rounded card edge.
            .clip(RoundedCornerShape(corner))
            .glideBorder(hot, RoundedCornerShape(corner), signal = palette.signal, line = palette.line)
            .hoverable(interaction)
            .clickable(interaction, LocalIndication.current, role = Role.Button, onClick = openDetail)
            .controllerConfirm { (onConfirm ?: openDetail)() },
        verticalArrangement = Arrangement.Top,
    ) {
        LibraryArt(entry, sideArt, tallArt, download, hot, tall, isSelected)
    }
}

fun getLibraryCardWidth(): Dp = LibraryCardWidth

/**
 * The level must be a valid index into scales. A scale of 1.2 gives 150 × 1.2 = 180.dp.
 */
fun libraryTileWidth() = LibraryCardWidth * LibraryDisplay.scales[LibraryDisplay.level]
