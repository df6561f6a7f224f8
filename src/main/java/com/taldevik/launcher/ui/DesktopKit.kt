package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.UserApps

// The desktop page's own pieces: its backdrop, chips, files tab, add-app dialog and the
// flights that carry a card to where it lands.

/** Flathub's brand teal, worn by the store button. */
val flathubTeal = Color(0xFF4AB0A6)

/** Where the page opened next grows from: marked by the control that opens it. */
object PageOrigin {
    var pending: Origin? by mutableStateOf(null)
        private set

    fun mark(origin: Origin) {
        pending = origin
    }

    /** Takes the origin, once. */
    fun take(): Origin? = pending.also { pending = null }
}

/** A chip or icon flying from [from] to where [to] says (null: it fades where it is). */
class Flight(val from: Rect, val to: Density.() -> Offset?)

/** The flights under way; the flights layer draws and removes them. */
object Flights {
    val active = mutableStateListOf<Flight>()

    fun fly(flight: Flight) {
        active += flight
    }

    fun landed(flight: Flight) {
        active -= flight
    }
}

/** The label of a mode sheet or desktop tab ([SheetTab] keys). */
@Composable
fun sheetTabLabel(key: String): String = stringResource(
    when (key) {
        SheetTab.CONTROLS -> R.string.mode_controller
        SheetTab.DISPLAY -> R.string.mode_display
        SheetTab.AUDIO -> R.string.mode_audio
        SheetTab.STEAM -> R.string.mode_tab_steam
        SheetTab.LIBRARY -> R.string.mode_tab_library
        SheetTab.SESSION -> R.string.mode_session
        SheetTab.DECKY -> R.string.rail_decky
        SheetTab.BOOT_MOVIES -> R.string.rail_boot_movies
        else -> R.string.mode_tab_files
    },
)

/** The fade at the foot of the hero that the play field sits on. */
@Composable
internal fun WallFade() {
    val bg = MaterialTheme.colorScheme.background
    Box(
        Modifier.fillMaxWidth().height(160.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, bg.copy(alpha = 0.85f), bg))),
    )
}

/** While the runtime works, its stage and progress as a chip; nothing otherwise. */
@Composable
internal fun BusyChip(state: FrontEndState) {
    if (!state.busy) return
    val palette = LocalPalette.current
    Row(
        Modifier.clip(RoundedCornerShape(99.dp)).background(palette.signal.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.percent in 0..100) {
            CircularProgressIndicator({ state.percent / 100f }, Modifier.size(14.dp), color = palette.signal, strokeWidth = 2.dp)
        } else {
            CircularProgressIndicator(Modifier.size(14.dp), color = palette.signal, strokeWidth = 2.dp)
        }
        Text(
            if (state.percent in 0..100) "${state.stage} · ${state.percent}%" else state.stage,
            color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A chip-sized action or status; with [progress] it fills as the work goes. */
@Composable
internal fun ActionChip(
    label: String,
    enabled: Boolean = true,
    progress: Float? = null,
    stage: Any? = null,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    Box(
        Modifier.clip(RoundedCornerShape(99.dp))
            .background(colors.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (progress != null) {
                CircularProgressIndicator({ progress }, Modifier.size(14.dp), color = palette.signal, strokeWidth = 2.dp)
            }
            Text(
                label,
                color = if (enabled) colors.onBackground else colors.onSurfaceVariant,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}

/** "Uninstall the desktop": asks in a step-out, then runs [onRemove]; off while not [enabled]. */
@Composable
internal fun UninstallDesktop(enabled: Boolean, onRemove: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    var at by remember { mutableStateOf<Rect?>(null) }
    val canUninstall = rememberUpdatedState(enabled)
    val title = stringResource(R.string.desktop_uninstall_title)
    val note = stringResource(R.string.desktop_remove_text)
    val keep = stringResource(R.string.common_cancel)
    val label = stringResource(R.string.desktop_remove_title)
    val accent = colors.error
    TextButton(
        onClick = {
            val anchor = at ?: return@TextButton
            Steps.ask(
                StepAsk(anchor, StepSide.Left, accent, 18.dp, 3) {
                    UninstallDesktopStep(title, colors, note, keep, label, onRemove, canUninstall)
                },
            )
        },
        enabled = enabled,
        modifier = Modifier.onGloballyPositioned { at = it.boundsInRoot() },
    ) {
        UninstallDesktopLabel(colors, label)
    }
}

/** The desktop's Files tab: open the file manager, pick the ROM folder, remove the desktop. */
@Composable
internal fun DesktopFiles(state: FrontEndState, actions: FrontEndActions) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DesktopFilesOpenButton(actions)
        state.romsDir?.let { Text(it, Modifier.testTag("desktop-roms-dir")) }
        DesktopFilesRomsButton(actions)
        if (state.desktopPresent) DesktopFilesUninstallButton(state, actions)
    }
}

/**
 * Adds a desktop app from its update feed: a name and the feed's address. Off until the runtime
 * is [ready].
 */
@Composable
internal fun AddAppDialog(
    ready: Boolean,
    onDismiss: () -> Unit,
    onAdd: (UserApps.Request, String) -> Unit,
) {
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    var name by remember { mutableStateOf("") }
    var feed by remember { mutableStateOf("") }
    AppDialog(shown, onDismiss = close, label = "addApp", maxWidth = 460.dp) {
        DialogTitleRow(stringResource(R.string.user_apps_add), close)
        Text(
            stringResource(if (ready) R.string.user_apps_add_detail else R.string.user_apps_runtime_required),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        )
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text(stringResource(R.string.user_apps_name)) }, singleLine = true,
        )
        OutlinedTextField(
            feed, { feed = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text(stringResource(R.string.user_apps_feed)) }, singleLine = true,
        )
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            PrimaryButton(
                stringResource(R.string.user_apps_add),
                enabled = ready && name.isNotBlank() && feed.startsWith("http"),
                onClick = {
                    onAdd(UserApps.Request(UserApps.Source.Feed(feed.trim()), name.trim(), null), name.trim())
                    close()
                },
            )
        }
    }
}

/**
 * A wall of [items] cells ([width] × [height], [gap] apart, [corner] rounded), tilted back
 * behind the hero; [gutterPx] is the wall's extent either way, in pixels.
 */
@Composable
internal fun TiltedWall(
    items: Int,
    gutterPx: Int,
    width: Dp,
    height: Dp,
    gap: Dp,
    corner: Dp,
    cell: @Composable (Int) -> Unit,
) {
    val columns = 8
    val rows = 4
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            rotationX = 18f
            rotationZ = -8f
            cameraDistance = gutterPx.toFloat()
            alpha = 0.55f
        },
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            repeat(rows) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    repeat(columns) { c ->
                        Box(Modifier.size(width, height).clip(RoundedCornerShape(corner))) {
                            // Fewer items than cells repeat from the start; none leaves faces empty.
                            cell(if (items > 0) (r * columns + c) % items else -1)
                        }
                    }
                }
            }
        }
    }
}

/** One cell of the wall: its [face] art (a drawable id or an image address) over [faceBg]. */
@Composable
internal fun WallCapsule(face: Any?, faceBg: Brush, indicator: Color, labelTint: Color) {
    Box(Modifier.fillMaxSize().background(faceBg), contentAlignment = Alignment.Center) {
        when (face) {
            is Int -> androidx.compose.foundation.Image(
                androidx.compose.ui.res.painterResource(face), null, Modifier.size(40.dp),
            )
            null -> Unit
            else -> coil.compose.AsyncImage(face, null, Modifier.size(40.dp))
        }
        Box(Modifier.align(Alignment.BottomStart).padding(8.dp).width(28.dp).height(3.dp).background(indicator))
        Box(Modifier.fillMaxSize().background(labelTint.copy(alpha = labelTint.alpha * 0.3f)))
    }
}

/** The hairline between two component rows. */
@Composable
internal fun Divider() {
    androidx.compose.material3.HorizontalDivider(
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 14.dp),
        thickness = 1.dp,
        color = androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}
