/*
 * Shows a panel that triggers a capture through a caller-supplied callback and lists the captured
 * frames as a thumbnail grid. A looping effect fetches the frame list from BottomScreenshots on
 * the IO dispatcher every five seconds. The loop restarts whenever the capture counter changes, so
 * a new frame shows up at once. A capture's Boolean result clears the busy flag, sets a
 * short-lived status string resource and bumps that counter. Picking a thumbnail stores it in
 * openShot, which replaces the whole page with a full-screen view until it is tapped again.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.BottomScreenshots
import com.taldevik.launcher.session.BottomShot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Gap between fetches of the frame list; after a capture the list is fetched at once rather than
 * waiting out this interval.
 */
private const val SHOTS_POLL_MS = 5_000L

/**
 * The bottom-screen "Take Screenshot" panel: a "Take Screenshot" action above a grid
 * of the captured frames, which is re-listed periodically and after each capture.
 * Tapping a frame shows it full-screen; tapping that closes it.
 */
@Composable
fun BottomScreenshotsPage(onCapture: (((Boolean) -> Unit) -> Unit)?) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme

    // Starts empty, so the "none" message shows until the first fetch returns.
    val shots = remember { mutableStateOf(emptyList<BottomShot>()) }
    // Frame awaiting a full-screen view (null = grid). Tapping the enlarged frame closes.
    val openShot = remember { mutableStateOf<BottomShot?>(null) }
    // A transient capture result ("Saved" / "Failed") shown in place of the hint text.
    val status = remember { mutableStateOf<Int?>(null) }
    // Serves only as the polling effect's key; its value means nothing beyond changing.
    val captureCount = remember { mutableIntStateOf(0) }
    // Blocks a second onCapture call while one is pending; only the result lambda clears it, so
    // the button does nothing until the callback reports back.
    val busy = remember { mutableStateOf(false) }

    // Incrementing captureCount cancels the running loop, including its delay, and starts a new
    // one that fetches immediately. For example, a capture 2 s into a wait fetches at once, and
    // the next fetch follows 5 s after that.
    LaunchedEffect(captureCount.intValue) {
        while (true) {
            // Runs the fetch on Dispatchers.IO so it stays off the main thread, then stores the
            // result from the effect's own context.
            shots.value = withContext(Dispatchers.IO) {
                BottomScreenshots.list(context, LinuxRuntime.rootDir(context))
            }
            delay(SHOTS_POLL_MS)
        }
    }

    // Auto-clear the result line after a few seconds.
    LaunchedEffect(status.value) {
        // A new status within 3 s restarts this effect and its timer. The same result twice in a
        // row leaves the key unchanged, so it clears 3 s after the first. Resetting to null
        // restarts the effect, which then does nothing.
        if (status.value != null) {
            delay(3_000)
            status.value = null
        }
    }

    // Copied into a local so the null check smart-casts.
    val openedShot = openShot.value
    if (openedShot != null) {
        // Full-screen view of one frame: tap anywhere to close and return to the grid.
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .clickable(role = Role.Button) { openShot.value = null }
                .testTag("bottom-shot-full")
        ) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(openedShot.model).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // Both effects were registered above this return, so polling and status clearing go on
        // while a frame is enlarged.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: explanation + Take Screenshot.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A pending status resource id replaces the hint text until it is cleared.
            Text(
                text = status.value?.let { stringResource(it) } ?: stringResource(R.string.bottom_shots_where),
                color = colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 2,
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            )
            // With no callback there is no button, and the page only lists frames.
            if (onCapture != null) {
                BottomPillButton(stringResource(R.string.bottom_shots_take), "bottom-shots-take") {
                    if (!busy.value) {
                        busy.value = true
                        onCapture { ok ->
                            busy.value = false
                            status.value = if (ok) R.string.bottom_shots_saved else R.string.bottom_shots_failed
                            captureCount.intValue++ // → LaunchedEffect re-lists the handoff dir
                        }
                    }
                }
            }
        }

        if (shots.value.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.bottom_shots_none),
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 15.sp
                )
            }
        } else {
            // Fits as many columns of at least 150 dp as it can. For example, 400 dp with 8 dp
            // spacing gives (400+8)/(150+8) ≈ 2.58, so 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys must be unique within the list, so two shots whose models have the same
                // string form are not allowed. Thumbnails are decoded at 480×270, which matches
                // the 16:9 cells.
                items(
                    shots.value,
                    key = { it.model.toString() }
                ) { shot ->
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(shot.model)
                            .size(480, 270)
                            .build(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(LocalPalette.current.surface)
                            .clickable(role = Role.Button) { openShot.value = shot }
                    )
                }
            }
        }
    }
}
