/*
 * Shows a scrolling page of download progress built from two sources: Steam downloads, which a
 * coroutine re-reads through SteamDownloads.read every STEAM_POLL_MS, and active store downloads
 * taken from StoresState. The polling loop keeps the previous byte count and time for each appId
 * and passes each pair of samples to downloadRate to get a speed. It stores the resulting rows in
 * Compose state so the page recomposes. Rows from both sources become a name, a store label, a
 * status text and an optional fraction, which BottomDownloadRow draws. When neither source has a
 * row, a centered message replaces the list.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamDownload
import com.taldevik.launcher.session.SteamDownloads
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.formatSpeed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Pairs one Steam download with its speed in bytes per second between the two latest polls; the
 * speed is 0 on an item's first poll.
 */
private data class SteamRow(val download: SteamDownload, val rate: Long)

/**
 * Pause between Steam polls; rates are computed from the timestamps actually taken, which also
 * cover read time, not from this constant.
 */
private const val STEAM_POLL_MS = 2_000L

/** Bytes per second from two samples; 0 unless both the byte count and the time advanced. */
internal fun downloadRate(previousDone: Long, previousAt: Long, done: Long, at: Long): Long =
    if (previousDone < 0 || done <= previousDone || at <= previousAt) 0 else (done - previousDone) * 1_000 / (at - previousAt)

/**
 * The Downloads page: live progress rows for Steam queue items and
 * active store installs. Steam downloads are polled every [STEAM_POLL_MS].
 */
@Composable
fun BottomDownloadsPage() {
    // Read here because LocalContext.current can only be read during composition, not inside the
    // effect's coroutine.
    val seedCtx = LocalContext.current
    var steam by remember { mutableStateOf(listOf<SteamRow>()) }

    // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled at
    // a delay or withContext suspension when it leaves.
    LaunchedEffect(Unit) {
        fun readAll() = try {
            SteamDownloads.read(
                LinuxRuntime.rootDir(seedCtx),
                SessionState.steamLibraryMounts,
                SessionState.steamClientArch,
            )
        } catch (_: Throwable) {
            emptyList() // a transient read failure must not crash the composition
        }
        // Last sample per appId as (bytes done, time taken); it starts empty, so every item shows
        // rate 0 on its first poll.
        var prev = emptyMap<Any, Pair<Long, Long>>()
        // Taken just before each read so the time matches the byte counts that read returns.
        var sampledAt = System.currentTimeMillis()
        var list = withContext(Dispatchers.IO) { readAll() }
        while (true) {
            // Writing the state triggers recomposition. Example: an item at 1,000,000 bytes on one
            // poll and 5,000,000 bytes 2,000 ms later gets 4,000,000 * 1,000 / 2,000 = 2,000,000
            // bytes per second.
            steam = list.map { d ->
                val previousSample = prev[d.appId]
                val rate = if (previousSample == null) 0L
                    else downloadRate(previousSample.first, previousSample.second, d.done, sampledAt)
                SteamRow(d, rate)
            }
            // Replaced only after the rows are built, so the next poll compares against this one;
            // items that left the list drop out, and when two entries share an appId only the last
            // one's sample is kept.
            prev = list.associate { it.appId to (it.done to sampledAt) }
            delay(STEAM_POLL_MS)
            sampledAt = System.currentTimeMillis()
            // Reads off the main thread; a failed read becomes an empty list, so no Steam rows
            // show until a later read succeeds.
            list = withContext(Dispatchers.IO) { readAll() }
        }
    }

    // Only active store downloads are listed, and the empty message appears only when both sources
    // have no rows.
    val stores = StoresState.downloads.filter { it.isActive }
    if (steam.isEmpty() && stores.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                stringResource(R.string.bottom_downloads_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key includes the shader flag so a shader entry and a content download for the same
        // appId get separate keys.
        items(
            steam,
            key = { "steam:${it.download.appId}:${it.download.shader}" },
        ) { row ->
            val d = row.download
            // Checks run in order, so a shader entry shows the shader label even when paused or
            // sized; only a sized, unpaused download shows bytes and speed, with empty parts
            // dropped before joining.
            val status = when {
                d.shader -> stringResource(R.string.bottom_downloads_shader)
                d.paused -> stringResource(R.string.bottom_downloads_paused)
                d.total <= 0L -> stringResource(R.string.bottom_downloads_queued)
                else -> listOf(
                    "${formatBytes(d.done)} / ${formatBytes(d.total)}",
                    formatSpeed(row.rate),
                ).filter { it.isNotEmpty() }.joinToString(" · ")
            }
            // A fraction is given only when total is known: 750 of 1,000 bytes gives 0.75, and
            // done above total is clamped to 1; otherwise null yields an indeterminate bar.
            BottomDownloadRow(
                name = d.name,
                store = stringResource(R.string.bottom_downloads_steam),
                status = status,
                progress = if (d.total > 0) (d.done.toFloat() / d.total).coerceIn(0f, 1f) else null,
            )
        }
        items(
            stores,
            key = { "store:${it.key}" },
        ) { dl ->
            val live = StoresState.download(dl.key) ?: dl
            // Any state other than paused or queued shows bytes only when bytesTotal is positive,
            // plus the speed; if both parts are empty the status is empty and BottomDownloadRow
            // omits the status line.
            val status = when (live.state) {
                DownloadState.PAUSED -> stringResource(R.string.bottom_downloads_paused)
                DownloadState.QUEUED -> stringResource(R.string.bottom_downloads_queued)
                else -> listOf(
                    if (live.bytesTotal > 0) {
                        "${formatBytes(live.bytesDone)} / ${formatBytes(live.bytesTotal)}"
                    } else {
                        ""
                    },
                    formatSpeed(live.speedBps),
                ).filter { it.isNotEmpty() }.joinToString(" · ")
            }
            BottomDownloadRow(
                name = live.name,
                store = live.store.label,
                status = status,
                progress = steadyProgress(live),
            )
        }
    }
}

/** Name + store label + progress bar (indeterminate when [progress] is null) + status line. */
@Composable
private fun BottomDownloadRow(
    name: String,
    store: String,
    status: String,
    progress: Float?,
) {
    val palette = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 makes the name take the width left after the store label is measured,
            // ellipsizing on one line instead of pushing the label out.
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                store,
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // The determinate overload reads the fraction through a lambda; a null progress uses the
        // overload without progress, which animates indeterminately.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = palette.signal,
            )
        } else {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = palette.signal,
            )
        }
        if (status.isNotEmpty()) {
            Text(
                status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
