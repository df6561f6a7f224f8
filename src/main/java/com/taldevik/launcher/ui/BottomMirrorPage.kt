package com.taldevik.launcher.ui

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Live frame cadence, ms (~15fps). */
private const val FRAME_MS = 66L
/** Frames stream at this longest edge while viewing. */
private const val LIVE_LONGEST = 720
/** Longest edge of the region editor's still. */
private const val EDIT_LONGEST = 960
/** How many times to try the still before giving up and saying so as text. */
private const val EDIT_TRIES = 3
/** Spacing between retries, ms. */
private const val EDIT_RETRY_MS = 500L
/** Wait before the editor's first capture, ms, so the emulator has a render to copy. */
private const val COMPOSED_SETTLE_MS = 250L

/**
 * The Mirror panel: a live view of the emulated top screen cropped to the user's pick.
 *
 * Frames stream through [BottomPageActions.copyRegion], and only while this page is on screen.
 */
@Composable
fun MirrorPanel(actions: BottomPageActions) {
    val context = LocalContext.current
    // Without a copy source there is nothing to stream or edit, so this returns before the
    // composed hold below is ever taken.
    val copy = actions.copyRegion ?: return MirrorNote(stringResource(R.string.bottom_mirror_no_frame))
    // Keyed on Unit, so the hold is taken once on entering and released once on leaving, however
    // often the panel recomposes.
    DisposableEffect(Unit) {
        actions.holdComposed(true)
        onDispose { actions.holdComposed(false) }
    }

    // Falls back to "steam" when no game key is known.
    val game = actions.gameKey() ?: "steam"
    var region by remember(game) { mutableStateOf(MirrorRegion.parse(SessionPrefs.mirrorRegion(context, game))) }
    // No region yet means nothing to mirror, so open straight into selection.
    var editing by remember(game) { mutableStateOf(region == null) }
    // Scaling persists nothing and defaults to crisp.
    var sharp by remember { mutableStateOf(true) }
    val menuHost = rememberMenuHost()

    if (editing) {
        // The editor's state is remembered without a key, so keying on the game discards a
        // half-made selection and the still when the game changes.
        key(game) {
            MirrorEditor(
                copy = copy,
                initial = region,
                sourceAspect = actions.sourceAspect(),
                onSave = {
                    region = it
                    SessionPrefs.setMirrorRegion(context, game, MirrorRegion.format(it))
                    editing = false
                },
                onCancel = if (region != null) ({ editing = false }) else null,
            )
        }
        // Returning here leaves the mask and stream effects out of composition, so while editing
        // their onDispose lifts the mask and the live loop is cancelled.
        return
    }

    // Guard only: region is null only while editing, because onCancel is withheld until a region
    // exists.
    val picked = region ?: return
    // Hiding the emulated top screen is orthogonal to what is mirrored, so it does not restart the stream: the same
    // frames feed either way.
    var hide by remember(game) { mutableStateOf(MirrorHide.from(SessionPrefs.mirrorHide(context, game))) }
    // The mask follows the shown region and the chosen hiding, and lifts on leaving.
    DisposableEffect(picked, hide) {
        // OFF passes no region; the DIM flag is true only for DIM, so any other non-OFF choice
        // masks without dimming.
        actions.maskRegion(if (hide == MirrorHide.OFF) null else picked, hide == MirrorHide.DIM)
        onDispose { actions.maskRegion(null, false) }
    }
    // Keyed on the region, so a new pick starts blank instead of showing the old crop until the
    // first new frame lands.
    var frame by remember(picked) { mutableStateOf<ImageBitmap?>(null) }
    // A failing stream says so as text.
    var unavailable by remember(picked) { mutableStateOf(false) }

    // Restarts on each new region, so the old loop is cancelled and never writes a frame cropped
    // to a stale region.
    LaunchedEffect(picked) {
        while (isActive) {
            // Recomputed each pass because sourceAspect is read anew every time rather than fixed
            // at launch.
            val (w, h) = MirrorRegion.outputSize(picked, actions.sourceAspect(), LIVE_LONGEST)
            // Suspends until the copy callback fires, so captures never overlap and the real
            // cadence is FRAME_MS plus the capture time.
            val bmp = capture(copy, picked, w, h)
            // Set on every pass, so one good capture clears the failure note again.
            unavailable = bmp == null
            // A failed capture keeps the last good frame on screen rather than blanking it.
            if (bmp != null) frame = bmp.asImageBitmap()
            delay(FRAME_MS)
        }
    }
    val palette = LocalPalette.current
    // Close the options overlay on leaving.
    DisposableEffect(Unit) { onDispose { MirrorOptions.open.value = false } }

    // The black backdrop fills the bars left when Fit keeps the frame's aspect.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val shown = frame
        if (shown != null) {
            Image(
                shown, null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                // None keeps pixel art crisp; Medium smooths it.
                filterQuality = if (sharp) FilterQuality.None else FilterQuality.Medium,
            )
        } else if (unavailable) {
            // Shown only before any frame has arrived; after that a failure keeps the last frame.
            MirrorNote(stringResource(R.string.bottom_mirror_no_frame))
        }

        // The options panel floats over the live frame; tapping outside it closes it.
        if (MirrorOptions.open.value) {
            // Indication is null so a tap on the backdrop closes the panel without a ripple.
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { MirrorOptions.open.value = false },
                contentAlignment = Alignment.TopEnd,
            ) {
                Column(
                    Modifier.padding(12.dp)
                        .widthIn(max = 380.dp)
                        .fillMaxWidth()
                        .testTag("bottom-mirror-options")
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .border(1.dp, palette.line, RoundedCornerShape(16.dp))
                        // Swallows taps so they don't reach the closing backdrop.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {}
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SettingsGroup(stringResource(R.string.bottom_page_mirror)) {
                        ActionRow(
                            title = stringResource(R.string.bottom_mirror_region),
                            actionLabel = stringResource(R.string.game_env_edit),
                            onClick = {
                                MirrorOptions.open.value = false
                                editing = true
                            },
                            modifier = Modifier.testTag("bottom-mirror-edit"),
                        )
                        // Stored per game, so each game remembers its own hiding.
                        ChoiceRow(
                            host = menuHost,
                            key = "mirror-hide",
                            title = stringResource(R.string.bottom_mirror_top),
                            options = MirrorHide.entries.map { it to stringResource(it.label) },
                            selected = hide,
                            onChange = {
                                hide = it
                                SessionPrefs.setMirrorHide(context, game, it.id)
                            },
                        )
                        ChoiceRow(
                            host = menuHost,
                            key = "mirror-scaling",
                            title = stringResource(R.string.bottom_mirror_scaling),
                            options = listOf(
                                true to stringResource(R.string.bottom_mirror_sharp),
                                false to stringResource(R.string.bottom_mirror_smooth),
                            ),
                            selected = sharp,
                            onChange = { sharp = it },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Captures the whole emulated top screen once and lets the user pick the rectangle to mirror.
 */
@Composable
private fun MirrorEditor(
    copy: (RectF?, Int, Int, (Bitmap?) -> Unit) -> Unit,
    initial: RectF?,
    sourceAspect: Float,
    onSave: (RectF) -> Unit,
    onCancel: (() -> Unit)?,
) {
    val palette = LocalPalette.current
    val stillState = remember { mutableStateOf<ImageBitmap?>(null) }
    var still by stillState
    val unavailableState = remember { mutableStateOf(false) }
    var unavailable by unavailableState
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val dragEnd = remember { mutableStateOf<Offset?>(null) }
    val selectionState = remember { mutableStateOf(initial) }
    val selection by selectionState
    // Bumped to retake the still.
    val attemptState = remember { mutableIntStateOf(0) }
    val attempt by attemptState

    // Bumping attempt cancels any capture still running and starts a fresh settle and retry cycle.
    LaunchedEffect(attempt) {
        delay(COMPOSED_SETTLE_MS)
        // The unit rectangle asks for the whole top screen, sized so its longest edge is
        // EDIT_LONGEST.
        val (w, h) = MirrorRegion.outputSize(RectF(0f, 0f, 1f, 1f), sourceAspect, EDIT_LONGEST)
        var bmp: Bitmap? = null
        // Stops capturing after the first success, but still waits after every failure, including
        // the last: at worst 250 + 3 × 500 = 1750 ms of waiting.
        repeat(EDIT_TRIES) {
            if (bmp == null) {
                bmp = capture(copy, null, w, h)
                if (bmp == null) delay(EDIT_RETRY_MS)
            }
        }
        // Both are set together only after every try, so until then still is null and unavailable
        // is false.
        unavailable = bmp == null
        still = bmp?.asImageBitmap()
    }

    PanelColumn {
        // Cancel/Save live above the frame.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        ) {
            // Without a saved region there is nothing to go back to, so a first pick can only end
            // in Save.
            if (onCancel != null) BackLink(stringResource(R.string.common_cancel), true, onCancel)
            Text(
                stringResource(R.string.bottom_mirror_pick), maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The let also guards the click, so onSave never receives null.
            SecondaryButton(
                stringResource(R.string.bottom_mirror_save),
                enabled = selection != null,
                filled = true,
                modifier = Modifier.testTag("bottom-mirror-save"),
                onClick = { selection?.let(onSave) },
            )
        }
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().padding(bottom = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            MirrorEditorContent(
                still = stillState,
                failed = unavailableState,
                attempt = attemptState,
                pal = palette,
                start = dragStart,
                end = dragEnd,
                picked = selectionState,
            )(this)
        }
    }
}

/** A quiet message for a panel that legitimately has nothing to show: no canvas to mirror, or a screen not drawn. */
@Composable
private fun MirrorNote(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).padding(24.dp),
        )
    }
}

/** Suspends until [copy] delivers: resumes with the bitmap or null, and recycles a bitmap that arrives after the
 *  caller already left. */
private suspend fun capture(
    copy: (RectF?, Int, Int, (Bitmap?) -> Unit) -> Unit,
    region: RectF?,
    width: Int,
    height: Int,
): Bitmap? = suspendCancellableCoroutine { cont ->
    copy(region, width, height) { bitmap ->
        if (cont.isActive) cont.resume(bitmap) else bitmap?.recycle()
    }
}
