/*
 * Draws overlays shown over a game session: a paused screen with the last captured frame and
 * Resume/Quit buttons, a dialog listing a game's store achievements, and a card that shows unlock
 * notices one at a time. The paused overlay calls its dismiss callback only after its exit
 * animation has finished. The achievements dialog reads from the game's store source, using the
 * cache first and fetching on the IO dispatcher on a miss, and reads again whenever the game or
 * the store revision changes. The notification card works through a shared queue: it shows the
 * head, hides it, then removes it so the next entry becomes the head.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.AchievementNotifications
import com.taldevik.launcher.stores.StoreAchievements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The paused-session overlay: the last game [frame] dimmed behind [title], Resume and Quit.
 * [requested] shows that a resume is under way; [failures] counts failed resumes. The frame is
 * dropped through [onDismiss] once the overlay has gone; [animated] fades it in.
 */
@Composable
fun SessionPausedOverlay(
    visible: Boolean,
    requested: Boolean,
    failures: Int,
    frame: PausedFrame?,
    animated: Boolean,
    title: String,
    onResume: () -> Unit,
    onQuit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keeps the latest onDismiss, so the dispose callback below, which is registered once, calls
    // the current lambda and not the one from the first composition.
    val dismiss by rememberUpdatedState(onDismiss)
    // When animated is false, the enter fade starts at full alpha, so the overlay appears at once.
    // The exit always fades.
    AnimatedVisibility(
        visible,
        enter = if (animated) fadeIn() else fadeIn(initialAlpha = 1f),
        exit = fadeOut(),
    ) {
        // Content inside AnimatedVisibility leaves composition only after the exit animation ends,
        // so dismiss fires once the overlay has fully gone, not at the moment visible turns false.
        DisposableEffect(Unit) { onDispose { dismiss() } }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .blockTouches()
                .testTag("session-paused"),
            contentAlignment = Alignment.Center,
        ) {
            // Without a frame, only the black backing and the panel show.
            if (frame != null) {
                Canvas(Modifier.fillMaxSize()) {
                    // The frame is drawn at its recorded bounds, not stretched to fill the canvas,
                    // so any area outside those bounds stays black. The 0.45 alpha dims it so the
                    // panel stands out.
                    val b = frame.bounds
                    drawImage(
                        frame.image,
                        dstOffset = IntOffset(b.left, b.top),
                        dstSize = IntSize(b.width(), b.height()),
                        alpha = 0.45f,
                    )
                }
            }
            // The panel is at most 460dp wide, with a translucent surface so the dimmed frame
            // shows through.
            Column(
                Modifier
                    .widthIn(max = 460.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f), RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // The failure line appears only after at least one failed resume, and the count is
                // passed in as the format argument.
                if (failures > 0) {
                    Text(
                        stringResource(R.string.paused_resume_failed, failures),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Quit is always enabled. Resume is disabled while a resume is under way, and its
                // label changes to the resuming text, so a second tap cannot start another resume.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SecondaryButton(stringResource(R.string.drawer_stop), modifier = Modifier.testTag("paused-quit"), onClick = onQuit)
                    PrimaryButton(
                        stringResource(if (requested) R.string.paused_resuming else R.string.resume_session),
                        enabled = !requested,
                        modifier = Modifier.testTag("paused-resume"),
                        onClick = onResume,
                    )
                }
            }
        }
    }
}

/**
 * The achievements of [game] ([title] names it) over the session: unlocked first, then locked;
 * hidden ones that are still locked show without their description. [onClose] closes it.
 */
@Composable
fun SessionAchievements(game: StoreAchievements.Game, title: String?, onClose: () -> Unit) {
    // Read during composition because the producer below runs in a coroutine, where composition
    // locals cannot be read.
    val context = LocalContext.current
    // The producer restarts whenever game or StoreAchievements.revision changes. The state starts
    // as READING, but on a restart the previous value stays visible until the new result is
    // assigned.
    val state by produceState(AchievementsState.READING, game, StoreAchievements.revision) {
        // If the game has no source, the reason is NO_SERVICE, which falls through to the "none"
        // message in the when below.
        val source = StoreAchievements.forSource(game.source)
        value = if (source == null) {
            AchievementsState(null, StoreAchievements.Reason.NO_SERVICE, reading = false)
        } else {
            // A non-null cached list is used directly. Only on a cache miss does the dialog fetch,
            // on the IO dispatcher, and map Found to a list and Failed to a reason.
            source.cached(context, game)?.let { AchievementsState(it, null, reading = false) }
                ?: when (val result = withContext(Dispatchers.IO) { source.fetch(context, game) }) {
                    is StoreAchievements.Result.Found -> AchievementsState(result.list, null, reading = false)
                    is StoreAchievements.Result.Failed -> AchievementsState(null, result.reason, reading = false)
                }
        }
    }
    val s = rememberShown(onClose)
    // Close sets the target state of s to false instead of calling onClose directly; s was built
    // from onClose.
    val close = { s.targetState = false }
    AppDialog(s, close, "sessionAchievements", wide = true) {
        DialogTitleRow(title ?: stringResource(R.string.achievements_title), close)
        val list = state.list
        // The order matters: reading is checked first, then a null list, meaning failure, and only
        // then an empty list.
        when {
            state.reading -> Note(stringResource(R.string.achievements_reading))
            list == null -> Note(
                stringResource(
                    when (state.reason) {
                        // Only SIGNED_OUT and UNREACHABLE get their own messages. NO_SERVICE and
                        // any other reason show the "none" text.
                        StoreAchievements.Reason.SIGNED_OUT -> R.string.achievements_signed_out
                        StoreAchievements.Reason.UNREACHABLE -> R.string.achievements_unreachable
                        else -> R.string.achievements_none
                    },
                ),
            )
            list.isEmpty() -> Note(stringResource(R.string.achievements_none))
            else -> {
                // The header shows state.done against the total size of the list.
                Note(stringResource(R.string.achievements_count_short, state.done, list.size))
                // Sorting by descending Boolean puts unlocked (true) entries first. The sort is
                // stable, so each group keeps the source's order.
                for (a in list.sortedByDescending { it.unlocked }) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(
                            if (a.unlocked) Icons.Filled.CheckCircle else Icons.Outlined.Lock,
                            contentDescription = null,
                            tint = if (a.unlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            // A hidden achievement that is still locked shows a placeholder
                            // instead of its name. Once it is unlocked, the real name appears.
                            Text(
                                if (a.hidden && !a.unlocked) stringResource(R.string.achievements_hidden) else a.name,
                                color = MaterialTheme.colorScheme.onBackground,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A locked hidden achievement gets the hidden detail text. An empty
                            // description leaves out the second line.
                            val detail = if (a.hidden && !a.unlocked) stringResource(R.string.achievements_hidden_detail) else a.description
                            if (detail.isNotEmpty()) {
                                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the session's achievement unlocks ([AchievementNotifications.queue]) one at a time as a
 * card at the top of the screen, each for a few seconds, and removes it from the queue.
 */
@Composable
fun AchievementNotificationOverlay() {
    // Only the head of the queue is shown. The effect below is keyed on it, so the effect restarts
    // only when the head changes.
    val current = AchievementNotifications.queue.firstOrNull()
    var shown by remember { mutableStateOf(false) }
    // Each entry is visible for 4000 ms, then gets 400 ms for the exit animation before it is
    // removed. Removal makes the next entry the head and restarts the effect, so three queued
    // unlocks take about 3 × 4.4 s = 13.2 s in all.
    LaunchedEffect(current) {
        // With an empty queue there is nothing to show, and shown stays false.
        if (current == null) return@LaunchedEffect
        shown = true
        delay(4_000)
        shown = false
        delay(400)
        AchievementNotifications.queue.remove(current)
    }
    Box(Modifier.fillMaxSize().padding(top = 16.dp), contentAlignment = Alignment.TopCenter) {
        // The card is visible only when the timer has shown it and there is an entry to display.
        AnimatedVisibility(
            shown && current != null,
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            // The null check from the visibility condition does not carry into this content
            // lambda, so current is checked again here before use.
            val unlock = current ?: return@AnimatedVisibility
            Row(
                Modifier
                    .widthIn(max = 420.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("achievement-unlocked"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Outlined.EmojiEvents, contentDescription = null, tint = LocalPalette.current.signal, modifier = Modifier.size(28.dp))
                Column {
                    Text(stringResource(R.string.achievement_unlocked), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Text(unlock.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // An unlock with an empty description leaves out the third line, keeping the
                    // card two lines tall.
                    if (unlock.description.isNotEmpty()) {
                        Text(unlock.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
