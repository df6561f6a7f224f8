package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackIndex
import java.io.File

// A composable row that shows a single soundtrack hit:
// its cover art, title, album and artist line, and duration. Tapping the row reports the hit.
@Composable
private fun TrackHitRow(hit: SoundtrackIndex.Hit, onPick: (SoundtrackIndex.Hit) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    // One interaction source feeds both hoverable and clickable, so hover and press drive the same
    // hot state that the border reads.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val r = RoundedCornerShape(10.dp)
    // A cover is used only when the path is non-empty and names an existing regular file;
    // otherwise no image is loaded and the box shows just the album-hue gradient.
    val coverPath = hit.ref.cover.takeIf { it.isNotEmpty() }?.let { File(it).takeIf { f -> f.isFile } }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .paneItem("trackhit:${hit.ref.path}")
            .testTag("track-hit")
            .clip(r)
            .glideBorder(hot, r, pal.signal, pal.line)
            .hoverable(interaction)
            .clickable(interaction, indication = LocalIndication.current, role = Role.Button) { onPick(hit) }
            .controllerConfirm { onPick(hit) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(artBrush(hueOf(hit.ref.album))),
            contentAlignment = Alignment.TopStart,
        ) {
            if (coverPath != null) {
                AsyncImage(
                    model = coverPath,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Weight 1 gives this column the leftover width, so long text ellipsizes instead of
        // pushing the duration out.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                hit.ref.title,
                color = scheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped so no stray separator appears, e.g. album "Night" with a
            // blank artist gives "Night". With both blank the line is empty.
            val sub = listOf(hit.ref.album, hit.ref.artist).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                sub,
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A zero or negative duration hides the length text rather than showing a zero time.
        if (hit.ref.durationMs > 0L) {
            Text(Soundtrack.formatLength(hit.ref.durationMs), color = scheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
    }
}
