package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAttachments

/**
 * Attachment chip: an image thumbnail for image files or a labelled row for
 * other files, with an optional remove action. Tapping a thumbnail opens a
 * picture viewer.
 */
@Composable
fun AttachmentChip(path: String, onRemove: (() -> Unit)?) {
    val host = LocalContext.current
    val palette = LocalPalette.current
    // Keyed on path so a reused chip showing a different file starts with the viewer closed.
    var preview by remember(path) { mutableStateOf(false) }

    Box {
        // Images get a fixed 72dp cropped square; other files get a name row.
        if (AgentAttachments.isImage(path)) {
            // Image attachment: preview it inline.
            AsyncImage(
                model = AgentAttachments.host(host, path),
                contentDescription = path.substringAfterLast('/'),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(Shape12)
                    .background(palette.surfaceVariant)
                    .clickable { preview = true }
            )
        } else {
            // A path without a '/' shows in full, because substringAfterLast then returns the
            // whole string.
            Row(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .clip(Shape12)
                    .background(palette.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative only, since the file name beside it carries the meaning.
                Icon(
                    Icons.Outlined.Description,
                    contentDescription = null,
                    tint = palette.onSurfaceVariant,
                    modifier = Modifier.size(18.dp)
                )
                // The 18dp end padding, added only when a remove button exists, keeps the
                // ellipsized name clear of that overlaid button.
                Text(
                    path.substringAfterLast('/'),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .padding(start = 6.dp, end = if (onRemove != null) 18.dp else 0.dp)
                )
            }
        }
        // Drawn after the content inside the Box, so the remove button sits over the thumbnail or
        // row at the top-end corner and takes taps there first.
        if (onRemove != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(20.dp)
                    .clip(Shape12)
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.agent_remove_attachment),
                    tint = palette.onSurfaceVariant,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }

    // Only image thumbnails set this flag, so the viewer never opens for other files; dismissing
    // it clears the flag.
    if (preview) {
        PictureViewer(
            AgentAttachments.host(host, path),
            path.substringAfterLast('/'),
            { preview = false }
        )
    }
}
