package com.taldevik.launcher.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState

@Composable
fun ArtCard(
    title: String,
    poster: Any?,
    wide: Any?,
    entry: DownloadEntry?,
    expanded: Boolean,
    isGame: Boolean,
    chip: String?,
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    detail: @Composable () -> Unit,
) {
    // Games prefer wide art and everything else prefers the poster, each falling back to the
    // other.
    val art = if (isGame) (wide ?: poster) else (poster ?: wide)
    val request = cardArtRequest(art, wide)

    // 5:7 frame when isGame, 16:9 otherwise.
    val targetRatio = if (isGame) 5f / 7f else 16f / 9f
    // Art much wider than the frame renders edge-to-edge (Crop); art whose
    // ratio misses the frame falls back to Fit + blurred cover behind. The
    // frame is always the fixed target tile.
    val fallbackFit = remember(art) { mutableStateOf(false) }
    // Both flags are keyed on art, so a new image is measured afresh instead of reusing the last
    // decision.
    val waiting = remember(art) { mutableStateOf(false) }
    // Modifier.blur only takes effect from API 31, so older devices get a darker scrim over the
    // unblurred copy.
    val hero = Build.VERSION.SDK_INT >= 31

    Box(
        Modifier.fillMaxWidth().aspectRatio(targetRatio)
            .background(Color(0xFF101318))
            .then(
                if (art == null) Modifier.background(
                    artBrush(hueOf(title)),
                ) else Modifier,
            ),
    ) {
        // ambient: the same art blurred behind a fit cover gives it
        // a wash that belongs to the art
        if (request != null && fallbackFit.value) {
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().blur(32.dp),
            )
            Spacer(
                Modifier.matchParentSize()
                    .background(Color.Black.copy(alpha = if (hero) 0.18f else 0.6f)),
            )
        }
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = if (waiting.value) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { state ->
                    val d = state.result.drawable
                    if (d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
                        // The size check avoids a divide by zero; art without a known size keeps
                        // both flags false.
                        val ratio = d.intrinsicWidth.toFloat() / d.intrinsicHeight
                        // crop art much wider than the frame; otherwise blur
                        // behind art whose ratio misses the frame
                        waiting.value = !isGame && ratio > targetRatio * 1.25f
                        // Art within 3% of the frame ratio counts as a match and gets no blur; a
                        // 1.8 image in a 16:9 (about 1.778) frame is 1.2% off. Cropped art never
                        // gets the blurred backdrop.
                        fallbackFit.value = !waiting.value && kotlin.math.abs(ratio / targetRatio - 1f) > 0.03f
                    }
                },
                modifier = Modifier.matchParentSize(),
            )
        }
        if (overlay != null) overlay()
        // state chip in the top-end corner, with download progress when there is an entry
        if (chip != null) Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
            StateChip(chip, ChipTone.BUSY, motion = true,
                progress = entry?.let { steadyProgress(it) },
                stage = entry?.key,
            )
        }
        // Expanded cards always show title and size, whatever the library-wide settings say.
        val showTitle = LibraryDisplay.title || expanded
        val showSize = LibraryDisplay.size || expanded
        if (showTitle || showSize) {
            val pillExtra = with(LocalDensity.current) { 20.dp.roundToPx() }
            // More room below when there is an entry, so the progress bar sits under the text.
            val padExtra = with(LocalDensity.current) { (if (entry != null) 14f else 6f).dp.roundToPx() }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.6f to Color.Black.copy(alpha = 0.78f),
                            1f to Color.Black.copy(alpha = 0.92f),
                        ),
                    )
                    // extend the gradient pillExtra above and padExtra below the
                    // text; collapse to nothing when the column is empty
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // An empty column measures 0 and stays 0, so no bare gradient strip shows;
                        // otherwise the content sits pillExtra below the top.
                        val h = if (placeable.height == 0) 0 else placeable.height + pillExtra + padExtra
                        layout(placeable.width, h) {
                            if (placeable.height != 0) placeable.place(0, pillExtra)
                        }
                    }
                    .padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                if (showTitle) Text(title, color = Color.White, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 13.sp,
                    maxLines = if (expanded) 2 else 1, overflow = TextOverflow.Ellipsis)
                if (showSize) detail()
            }
        }
        if (entry != null) {
            Box(Modifier.align(Alignment.BottomCenter).padding(start = 6.dp, end = 6.dp, bottom = 5.dp)) {
                ProgressBarThin(
                    entry.fraction, paused = entry.state == DownloadState.PAUSED,
                    verify = entry.stage == DownloadStage.VERIFY,
                )
            }
        }
    }

}
