package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo

/**
 * Card for one repo post: the thumbnail calls onGet on both click and controller confirm, while
 * play and apply go through RepoAction.
 */
@Composable
private fun RepoCard(
    p: SteamDeckRepo.Post,
    installed: Boolean,
    downloaded: Boolean,
    updateCount: Int?,
    busy: Boolean,
    modifier: Modifier,
    onGet: () -> Unit,
    onPlay: () -> Unit,
    onApply: () -> Unit,
) {
    val c = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    val thumbShape = RoundedCornerShape(7.dp)
    // One source is shared by hoverable and clickable, so hover, focus and press all feed
    // thumbHot, which drives the glide border.
    val thumbInteraction = remember { MutableInteractionSource() }
    val thumbHot = rememberHot(thumbInteraction)
    // Read here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val previewLabel = stringResource(R.string.boot_movie_repo_preview)
    // Downloaded posts get a 14% signal tint and a 2dp signal border instead of a 1dp line border.
    Column(
        modifier =
            modifier
                .clip(shape)
                .background(if (downloaded) c.signal.copy(alpha = 0.14f) else scheme.surface.copy(alpha = 0.6f))
                .border(if (downloaded) 2.dp else 1.dp,
                    if (downloaded) c.signal else c.line, shape).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // landscape preview thumbnail — D-pad/mouse focusable
        Box(modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(thumbShape)
            .background(Color(0xFF0E1218))
            .glideBorder(thumbHot, thumbShape, c.signal)
            .hoverable(interactionSource = thumbInteraction)
            .clickable(interactionSource = thumbInteraction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onGet).controllerConfirm { onGet() }
            .semantics { contentDescription = previewLabel },
            contentAlignment = Alignment.Center) {
            // An empty thumbnail skips the image load; the dark fill and play badge still show.
            if (p.thumbnail.isNotEmpty()) {
                AsyncImage(
                    model = p.thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn after the image so the play badge sits on top of it.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
            }
        }
        Text(p.title, color = scheme.onBackground, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(repoInfo(p), color = scheme.onSurfaceVariant, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        RepoAction(
            installed,
            downloaded,
            updateCount,
            busy,
            Modifier.fillMaxWidth(),
            onPlay,
            onApply,
        )
    }
}
