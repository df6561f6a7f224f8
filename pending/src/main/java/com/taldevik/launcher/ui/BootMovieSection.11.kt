package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * Only a lowercase ".webm" suffix counts, because endsWith here is case-sensitive.
 */
val Video.isEnabled get() = fileName.endsWith(".webm")

private enum class RepoEntry { MOVIES, SPLASH }

/**
 * Preview dialog for a repo movie: the video, its info line and the install / use action.
 */
@Composable
private fun PreviewDialog(
    post: SteamDeckRepo.Post, installed: Boolean, inUse: Boolean,
    percent: Int?, busy: Boolean, onInstall: () -> Unit, onUse: () -> Unit, onDismiss: () -> Unit,
) {
    val shown = rememberShown(onDismiss)
    // Closing only flips the shown target state and never calls onDismiss directly. Keying
    // remember on shown keeps one lambda per shown instance.
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    // Cap the preview height to the screen (leaving room for the dialog chrome), keeping 16:9.
    val maxVideoHeight = (LocalConfiguration.current.screenHeightDp - 200)
        .coerceAtLeast(120).dp
    // On an 800dp-tall screen the video height cap is 600dp. Below 320dp the cap stays at the
    // 120dp floor.
    AppDialog(shown, close, "boot-movie-preview", false, maxWidth = 620.dp) {
        DialogTitleRow(post.title, close)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            MoviePreview(
                post.video,
                Modifier.heightIn(max = maxVideoHeight).aspectRatio(16f / 9f),
            )
        }
        Text(repoInfo(post), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        RepoAction(installed, inUse, percent, busy, Modifier.fillMaxWidth(), onInstall, onUse, true)
    }
}

@Composable
private fun repoInfo(post: SteamDeckRepo.Post): String = buildString {
    post.size?.let { append(stringResource(R.string.bm_size, formatMb(it))) }
    post.resolution?.let {
        // A separator is added only after an earlier part, so none leads. With size, resolution
        // and created all null, the line is empty.
        if (isNotEmpty()) append("  ·  ")
        append(stringResource(R.string.bm_resolution, it))
    }
    post.created?.let { created ->
        if (isNotEmpty()) append("  ·  ")
        append(stringResource(
            R.string.bm_uploaded, SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(created)),
        ))
    }
}

/**
 * The compact action slot for a repo row: the download arc while fetching, the peach
 * Install capsule for fresh assets, and for files already on the Deck a Use capsule
 * (fill = active, stroke = apply) plus a trash that deletes the local file and frees
 * that size against the deletion cap. [visible] gates the whole slot out of the
 * keyboard tree when the row is folded behind a category header.
 */
@Composable
private fun RepoAction(
    installed: Boolean, inUse: Boolean, percent: Int?, busy: Boolean,
    modifier: Modifier, onInstall: () -> Unit, onUse: () -> Unit, visible: Boolean = true,
) {
    // A non-null percent wins over installed, so while downloading the row offers no buttons or
    // focus entries.
    if (percent != null) {
        // Downloading back to the Deck — signaled without ever naming the source.
        Box(modifier, contentAlignment = Alignment.CenterEnd) {
            DownloadArc(percent)
        }
    } else if (installed) {
        LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item(key = "use") {
                Btn(stringResource(if (inUse) R.string.bm_in_use else R.string.bm_use),
                    onClick = onUse, wide = true, outlined = !inUse, disabled = busy,
                    modifier = Modifier.appFocusEntry(0, visible = visible))
            }
            item(key = "delete") {
                // The trash lives on its own in the row tree so it never shifts the Use pill.
                Btn("🗑", onClick = onInstall, transparent = true, disabled = busy,
                    contentDescription = stringResource(R.string.bm_remove),
                    modifier = Modifier.appFocusEntry(1, visible = visible))
            }
        }
    } else {
        Box(modifier, contentAlignment = Alignment.CenterEnd) {
            Btn(stringResource(R.string.bm_install), onClick = onInstall,
                primary = true, wide = true, disabled = busy,
                modifier = Modifier.appFocusEntry(0, visible = visible))
        }
    }
}
