/*
 * Shows a pinned map's saved file as a small thumbnail with rounded corners.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldevik.launcher.session.GuideLibrary

@Composable
internal fun MapThumbnail(map: GuideLibrary.PinnedMap) {
    // Coil loads the image from the File asynchronously, and Crop fills the 64×40 dp box by
    // trimming the edges that do not match its aspect ratio.
    AsyncImage(
        model = map.file,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(width = 64.dp, height = 40.dp)
            .clip(RoundedCornerShape(6.dp)),
    )
}
