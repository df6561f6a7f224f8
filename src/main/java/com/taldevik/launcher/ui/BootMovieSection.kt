/*
 * Builds the boot movie settings section: a skip toggle and, below it, tabs for installed movies,
 * file import, a remote repository browser and sound options. Library data comes from
 * BootMovieLibrary and BootMovie through rememberMovies, which re-reads on the IO dispatcher every
 * two seconds and fires onBootMovieChanged when the stored selection moves. The repository tab
 * pages through SteamDeckRepo and installs a post by downloading it into a cache scratch file and
 * passing it to BootMovie.import. Install percentages live in the process-wide installProgress map
 * and run on installScope, so an install keeps going after the tab leaves composition. Picks go
 * through ModeSettingsActions.onBootMovie, while skip, volume, length and shuffle are written
 * straight to SessionPrefs.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.produceState
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.taldevik.launcher.session.BootMovieLibrary
import java.io.File
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import com.taldevik.launcher.session.SteamDeckRepo
import com.taldevik.launcher.session.BootMovie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.platform.LocalConfiguration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import kotlin.math.max
import kotlin.math.min
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import com.taldevik.launcher.agent.AgentAccess

/**
 * One read of the library: the installed entries plus the stored choice from BootMovie.choice.
 * Callers find the active row by comparing selected with each Entry.id.
 */
private class MovieSnapshot(val entries: List<BootMovieLibrary.Entry>, val selected: String)

// Install state is process-scoped and the work is launched on a
// process-lifetime scope (Dispatchers.Main), so leaving the section does
// not cancel anything.
private val installProgress = mutableStateMapOf<String, Int>()
/**
 * These codes match the literal pendingFocus values that RepoAction sets and checks: 1 after
 * install, 2 after use and 3 on start.
 */
private const val AFTER_INSTALL = 1
private const val AFTER_USE = 2
private const val AFTER_OPEN = 3

/**
 * SupervisorJob keeps one failed install from cancelling the scope, so later installs can still
 * launch. Nothing in this file cancels the scope.
 */
private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

// Re-reads the movie list on IO every 2s and calls onChange when the
// selection differs from the one seen before the read.
@Composable
private fun rememberMovies(key: Int, onChange: () -> Unit): MovieSnapshot? {
    val ctx = LocalContext.current.applicationContext
    // Starts as null, so callers show their loading state until the first IO read finishes.
    var data by remember { mutableStateOf<MovieSnapshot?>(null) }
    // The polling loop is not restarted when onChange changes, so it reads the newest callback
    // through this holder instead of the one it captured.
    val onChangeLatest by rememberUpdatedState(onChange)
    // Changing key cancels the running loop and starts a new one, which reads at once instead of
    // waiting out the two-second delay.
    LaunchedEffect(key) {
        while (true) {
            // lastSeen is null on the first pass, so the first read never fires onChange. For
            // example, if one read returns selection "a" and the next returns "b", onChange fires
            // once.
            val lastSeen: String? = data?.selected
            data = withContext(Dispatchers.IO) { movieSnapshot(ctx) }
            if (lastSeen != null && lastSeen != data?.selected) onChangeLatest()
            delay(2_000)
        }
    }
    return data
}

/**
 * A selectable tab chip. When selected it has a 14% signal fill and a 2dp signal border; otherwise
 * it has a faint white fill and a 1dp line border. Both a pointer click and the controller confirm
 * handler call onClick, and the semantics expose the label and the selected flag.
 */
@Composable
fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) p.signal.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(width = if (selected) 2.dp else 1.dp, color = if (selected) p.signal else p.line, shape = shape)
            .glideBorder(hot, shape, p.signal)
            .hoverable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = LocalIndication.current, role = Role.Tab, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = label; this.selected = selected }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Explicit-action button with square corners. Signal tints the main action,
// Alert marks destructive ones with an outline, and warnGlyph puts the glyph
// on a tinted badge.
@Composable
private fun ActBtn(
    glyph: String?,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    main: Boolean,
    destructive: Boolean,
    busy: Boolean,
    busyProgress: Int = -1,
    warnGlyph: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RectangleShape
    // Destructive takes precedence over warnGlyph, so a destructive button with a warning glyph
    // still draws in the error color.
    val glyphColor = when {
        destructive -> p.error
        warnGlyph -> p.warning
        else -> p.onSurfaceVariant
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(when {
                // Each tinted background doubles its alpha while hot. A button that is neither
                // destructive nor main stays transparent.
                destructive -> p.error.copy(alpha = if (hot) 0.16f else 0.08f)
                main -> p.signal.copy(alpha = if (hot) 0.22f else 0.12f)
                else -> Color.Transparent
            })
            .then(if (destructive) Modifier.border(2.dp, p.error, shape) else Modifier)
            .hoverable(interactionSource = interaction).focusable(interactionSource = interaction)
            .clickable(enabled = enabled, interactionSource = interaction, indication = null,
                role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                // Disabled semantics mark the button for accessibility only when enabled is false.
                if (!enabled) disabled()
            }
            .padding(horizontal = 8.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the spinner replaces the glyph and label completely.
        if (busy) {
            // Only values 0 through 99 give a determinate ring. For example, 42 draws the ring at
            // 0.42 with "42%". The default of -1, and also 100, fall through to the indeterminate
            // spinner.
            if (busyProgress in 0..99) {
                // Determinate progress with percent.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    androidx.compose.material3.CircularProgressIndicator(
                        progress = { busyProgress / 100f }, modifier = Modifier.size(11.dp),
                        strokeWidth = 1.5.dp, color = glyphColor,
                    )
                    Text("$busyProgress%", color = p.onBackground, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            } else {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(13.dp), strokeWidth = 1.5.dp, color = glyphColor)
            }
        } else Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (glyph != null) {
                if (warnGlyph) {
                    // With warnGlyph the glyph sits on a small cut-corner badge with a 15% warning
                    // tint. Otherwise it is drawn bare.
                    Box(Modifier.clip(cutRect(0.20f))
                        .background(p.warning.copy(alpha = 0.15f))
                        .padding(horizontal = 3.dp, vertical = 1.dp),
                        contentAlignment = Alignment.Center) {
                        PixelIcon(glyph, Modifier.size(11.dp), color = glyphColor)
                    }
                } else {
                    PixelIcon(glyph, Modifier.size(11.dp), color = glyphColor)
                }
            }
            // A disabled button dims its label to onSurfaceVariant, except a destructive one,
            // which keeps the error color.
            Text(label, color = if (enabled || destructive) glyphColor else p.onSurfaceVariant,
                fontSize = 11.sp, fontWeight = if (destructive) FontWeight.SemiBold
                else FontWeight.Medium)
        }
    }
}

// Boot movie settings: a skip toggle and, unless the movie is skipped, a row of tabs
// that switch between the installed, import, repository and sound views.
@Composable
fun BootMovieGroup(
    settings: ModeSettings, actions: ModeSettingsActions, host: MenuHost,
) {
    // rememberSaveable keeps the open tab across configuration changes and process restore.
    var tab by rememberSaveable { mutableStateOf(MovieTab.INSTALLED) }
    val ctx = LocalContext.current.applicationContext
    // Read from SessionPrefs once when first composed. After that the toggle updates both the
    // local state and the stored preference.
    var skip by remember { mutableStateOf(SessionPrefs.skipBootMovie(ctx)) }
    SettingsGroup(stringResource(R.string.boot_movie)) {
        ToggleRow(
            host, "boot-movie-skip", stringResource(R.string.boot_movie_skip),
            stringResource(R.string.boot_movie_skip_hint), skip,
            onChange = { skip = it; SessionPrefs.setSkipBootMovie(ctx, it) },
        )
        // When the movie is skipped, the tab row and the current tab leave composition, which also
        // stops any rememberMovies polling inside them.
        if (!skip) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TabChip(stringResource(R.string.boot_movie_tab_installed), tab == MovieTab.INSTALLED,
                    Modifier.weight(1f)) { tab = MovieTab.INSTALLED }
                TabChip(stringResource(R.string.boot_movie_tab_import), tab == MovieTab.IMPORT,
                    Modifier.weight(1f)) { tab = MovieTab.IMPORT }
                TabChip(stringResource(R.string.boot_movie_tab_repo), tab == MovieTab.REPO,
                    Modifier.weight(1f)) { tab = MovieTab.REPO }
                TabChip(stringResource(R.string.boot_movie_tab_sound), tab == MovieTab.SOUND,
                    Modifier.weight(1f)) { tab = MovieTab.SOUND }
            }
            // Only the selected tab is composed, so each tab's state and pollers start fresh when
            // it is switched to.
            when (tab) {
                MovieTab.INSTALLED -> InstalledTab(actions, host)
                MovieTab.IMPORT -> ImportTab(settings, actions)
                MovieTab.REPO -> RepoTab(actions)
                MovieTab.SOUND -> SoundTab(settings, actions, host)
            }
        }
    }
}

// Maps a movie's source key to its display label; unknown keys read as Steam.
@Composable
private fun movieSourceLabel(source: String): String = stringResource(
    when (source) {
        "repo" -> R.string.boot_movie_source_repo
        "taldevik" -> R.string.boot_movie_source_taldevik
        "import" -> R.string.boot_movie_source_import
        "pointshop" -> R.string.boot_movie_source_pointshop
        else -> R.string.boot_movie_source_steam
    },
)

// Cover cropped to 16:9. The cover file is resolved off the main thread and
// shown once available; until then only the dark backdrop is drawn.
@Composable
private fun MovieCover(entry: BootMovieLibrary.Entry, modifier: Modifier = Modifier) {
    // The application context is used because it outlives this composable's IO work.
    val context = LocalContext.current.applicationContext
    // Keyed on both id and title, so a different or renamed entry triggers a fresh lookup. The
    // value stays null until the lookup returns.
    val cover by produceState<File?>(null, entry.id, entry.title) {
        value = withContext(Dispatchers.IO) { loadMovieCover(context, entry) }
    }
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E1218)),
    ) {
        // Nothing is drawn when the entry has no cover file, so the dark backdrop shows instead.
        cover?.let { file ->
            AsyncImage(
                model = file,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * A dialog that lists installed movies, filtered by a store chip. Tapping a row makes that movie
 * the boot movie, and the close icon on a row asks for confirmation before removing it.
 */
@Composable
private fun InstalledMoviesDialog(
    actions: ModeSettingsActions,
    onClose: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val dialogState = rememberShown(onClose)
    // Both the close button and AppDialog's own dismiss set dialogState.targetState to false
    // instead of calling onClose directly.
    val requestClose = remember(dialogState) { { dialogState.targetState = false } }

    // Bump after a removal to re-list the library.
    var reloadKey by remember { mutableIntStateOf(0) }
    // reloadKey restarts the poller, so the list is read again right after a removal.
    val movies = rememberMovies(reloadKey, actions.onBootMovieChanged)
    // null follows active; set when the user picks a different movie.
    var userSelection by remember { mutableStateOf<String?>(null) }
    // null shows every store; a picked chip filters the list.
    var storeFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // The stored choice that the poller last read. userSelection is reset whenever this value
    // changes.
    val movieFilePath = movies?.selected
    // Drop any stale user selection whenever the active movie changes.
    LaunchedEffect(movieFilePath) { userSelection = null }
    // userSelection highlights a tapped row before the next poll confirms it. For example: the
    // active movie is "a" and the user taps "b", so "b" lights up at once. When the poll then
    // reads "b", movieFilePath changes, userSelection goes back to null, and the highlight falls
    // back to the stored "b".
    val effectiveSelection = userSelection ?: movies?.selected

    // Entry awaiting removal confirmation (null = no delete prompt open).
    var pendingDelete by remember { mutableStateOf<BootMovieLibrary.Entry?>(null) }

    // The prompt is composed only while pendingDelete is set. Clearing the field closes it.
    pendingDelete?.let { entry ->
        RemoveMovieDialog(
            entry = entry,
            onConfirm = remember(scope, context, entry, actions) {
                {
                    // Runs in the dialog's coroutine scope, so the removal is cancelled if the
                    // dialog leaves composition first.
                    scope.launch {
                        BootMovieLibrary.remove(context, entry, actions.onBootMovieChanged)
                        // The prompt is cleared and the list re-read only after remove returns.
                        // Bumping reloadKey avoids waiting up to two seconds for the next poll.
                        pendingDelete = null
                        reloadKey++
                    }
                    // scope.launch returns a Job. The trailing Unit makes the remembered lambda a
                    // () -> Unit, which is the type onConfirm expects.
                    Unit
                }
            },
            onDismiss = remember { { pendingDelete = null } },
        )
    }

    val initialFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    val inputModeManager = androidx.compose.ui.platform.LocalInputModeManager.current
    val hasMovies = movies != null
    // Re-runs when the first load arrives and on each filter change, moving focus to the first row
    // in keyboard (D-pad) input mode. In touch mode focus is left alone.
    LaunchedEffect(hasMovies, storeFilter) {
        if (movies != null && inputModeManager.inputMode == androidx.compose.ui.input.InputMode.Keyboard) {
            focusSoon { initialFocus }
        }
    }

    AppDialog(
        dialogState,
        requestClose,
        "boot-movies",
        false,
        scrollable = false,
    ) {
        // --- Title row: "Installed movies" label + store dropdown + close ---
        // The store list is fixed (not derived from what's installed), so the
        // chip stays a stable control.
        val filterOptions = listOf(
            null to stringResource(R.string.store_all),
            "taldevik" to movieSourceLabel("taldevik"),
            "steam" to movieSourceLabel("steam"),
            "pointshop" to movieSourceLabel("pointshop"),
            "repo" to movieSourceLabel("repo"),
            "import" to movieSourceLabel("import"),
        )
        // Controls whether the store menu anchored under the chip is shown.
        var storeMenuOpen by remember { mutableStateOf(false) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        ) {
            Text(
                text = stringResource(R.string.boot_movie_installed),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Box(contentAlignment = Alignment.TopStart) {
                // A minimum chip width of 100dp, read by SmallChipButton, stops the chip from
                // resizing as its label changes between stores.
                CompositionLocalProvider(LocalChipMinWidth provides 100.dp) {
                    // Remembered so the trailing arrow lambda is the same instance on every
                    // recomposition.
                    val filterChipContent: @Composable (RowScope.() -> Unit) = remember {
                        { Text("▾", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp) }
                    }
                    // The label is the option whose key equals storeFilter. A restored filter that
                    // matches no option gives an empty label.
                    SmallChipButton(
                        filterOptions.firstOrNull { f -> f.first == storeFilter }?.second.orEmpty(),
                        onClick = {storeMenuOpen = true},
                        modifier = Modifier,
                        textColor = MaterialTheme.colorScheme.onSurface,
                        backgroundColor = Color(0xFF2A3040),
                        trailingContent = filterChipContent,
                    )
                }
                AnchoredMenu(
                    expanded = storeMenuOpen,
                    onDismiss = remember { { storeMenuOpen = false } },
                    focusOnOpen = true,
                ) {
                    // Picking an option sets the filter and closes the menu in one step. The null
                    // option means all stores.
                    val filterPicked: (String?) -> Unit = remember { { storeFilter = it; storeMenuOpen = false } }
                    filterOptions.forEach { (source, label) ->
                        MenuItem(label, selected = source == storeFilter, onClick = remember(source, filterPicked) { { filterPicked(source) } })
                    }
                }
            }
            SmallIconButton(
                Icons.Filled.Close,
                stringResource(R.string.common_close),
                MaterialTheme.colorScheme.error,
                requestClose,
            )
        }

        // --- Scrollable movie list, filtered client-side by the chip ---
        androidx.compose.foundation.lazy.LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // An empty list while the first read is still pending, so the column shows no rows.
            val movieEntries = movies?.entries.orEmpty()
            // Filtering happens in memory on each recomposition. Rows are keyed by entry id, so
            // ids must be unique, because LazyColumn rejects duplicate keys.
            itemsIndexed(
                items = movieEntries.filter { storeFilter == null || it.source == storeFilter },
                key = { _, entry -> entry.id },
            ) { index, entry ->
                val removeEntry = remember(pendingDelete, entry) { { pendingDelete = entry; Unit } }
                // Rows are matched to the selection by id.
                val isActive = entry.id == effectiveSelection
                // Selecting records userSelection before calling onBootMovie, so the highlight
                // moves even if the action is slow to persist. Only the first visible row carries
                // the initial-focus requester.
                BootMovieRow(
                    entry = entry,
                    isActive,
                    { userSelection = entry.id; actions.onBootMovie(entry.id) },
                    removeEntry,
                    focusRequester = if (index == 0) initialFocus else null,
                )
            }
        }
    }
}

internal fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringState(state: MutableState<String>): String = state.value

private fun readEntryState(state: MutableState<BootMovieLibrary.Entry?>): BootMovieLibrary.Entry? = state.value

internal fun readSelectedString(state: MutableState<String>): String = state.value

/** Clears the selected entry, then installs [entry] in the background. */
private fun clearSelectionAndImport(
    scope: kotlinx.coroutines.CoroutineScope,
    state: MutableState<BootMovieLibrary.Entry?>,
    actions: ModeSettingsActions,
    context: Context,
    entry: BootMovieLibrary.Entry,
    progress: MutableIntState,
) {
    // The selection is cleared synchronously, before the coroutine starts, so the UI drops the
    // highlight immediately.
    state.value = null
    scope.launch { installBootMovie(actions, context, entry, progress) }
}

/**
 * A confirmation dialog naming the entry in its title. It does not close itself: the caller's
 * onConfirm or onDismiss must clear the state that shows it.
 */
@Composable
private fun RemoveMovieDialog(
    entry: BootMovieLibrary.Entry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) { AdbTextLabel(stringResource(R.string.boot_movie_remove)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) { AdbTextLabel(stringResource(R.string.common_cancel)) }
        },
        title = {
            Text(stringResource(R.string.boot_movie_remove_confirm, entry.title))
        },
        text = { Text(stringResource(R.string.boot_movie_remove_confirm_body)) },
    )
}

/**
 * A single settings row whose button starts an import through actions.onImportBootMovie. The
 * button stays disabled for as long as settings reports an import running.
 */
@Composable
private fun ImportTab(settings: ModeSettings, actions: ModeSettingsActions) {
    SettingsRow(
        title = stringResource(R.string.boot_movie_custom),
        hint = stringResource(R.string.boot_movie_custom_hint, 50, 60),
    ) {
        // The label shows conversion progress first, then the generic working state.
        val progress = settings.bootMovieProgress
        // The order of checks matters. A non-negative progress shows the converting percent even
        // while importing is true. For example, progress 37 gives the converting label with 37 and
        // a bar at 0.37. A progress of -1 while importing shows the working text, and otherwise
        // the button reads as the import action.
        val label = when {
            progress >= 0 -> stringResource(R.string.boot_movie_converting, settings.bootMovieProgress)
            settings.bootMovieImporting -> stringResource(R.string.common_working)
            else -> stringResource(R.string.boot_movie_import)
        }
        // progress becomes null below 0, which is passed as the button's progress argument in
        // place of a fraction.
        SecondaryButton(
            label = label,
            enabled = !settings.bootMovieImporting,
            progress = progress.takeIf { it >= 0 }?.div(100f),
            onClick = actions.onImportBootMovie,
        )
    }
}

// Sound tab of the boot movie settings: the sound toggle, the volume and length sliders and a hint.
@Composable
private fun SoundTab(
    settings: com.taldevik.launcher.ui.ModeSettings,
    actions: com.taldevik.launcher.ui.ModeSettingsActions,
    host: com.taldevik.launcher.ui.MenuHost,
) {
    // The composable's context is kept only to reach the application context, which the preference
    // writes and string lookups use.
    val ctx = LocalContext.current
    val app = ctx.applicationContext
    // Both values are read from SessionPrefs once per composition. The sliders then keep the local
    // state and the preference in step on every change.
    var volume by remember { mutableIntStateOf(SessionPrefs.bootMovieVolume(app)) }
    var seconds by remember { mutableIntStateOf(SessionPrefs.bootMovieSeconds(app)) }
    // Clip duration, read on the IO dispatcher and reloaded when the boot movie changes.
    val duration by produceState(0, settings.bootMovie) {
        value = withContext(Dispatchers.IO) { soundDuration(app) }
    }

    // The sound flag goes through actions instead of SessionPrefs, and it also enables the volume
    // slider below.
    ToggleRow(
        host, "boot-movie-sound",
        stringResource(R.string.boot_movie_sound),
        stringResource(R.string.common_applies_next_session),
        settings.bootMovieSound,
    ) { actions.onBootMovieSound(it) }
    Box(Modifier.padding(horizontal = 6.dp)) {
        // Volume runs from 0 to 100 in steps of 5. Each step is written to SessionPrefs at once,
        // and the slider is disabled while sound is off.
        ValueSlider(
            value = volume, valueRange = 0..100, step = 5,
            enabled = settings.bootMovieSound,
            title = stringResource(R.string.boot_movie_volume),
            valueText = { "$it%" },
            onValueChange = { volume = it; SessionPrefs.setBootMovieVolume(app, it) },
        )
    }
    Box(Modifier.padding(horizontal = 6.dp)) {
        // Worked case with a 30-second clip: a saved 12 shows as 12, while a saved 0 or 45 shows
        // as 30. Dragging to 30 stores 0. While the duration is still loading it is 0, so the
        // range falls back to 1..2 and the slider is disabled.
        ValueSlider(
            // A saved length outside 1 until the clip's duration shows as the full duration.
            value = seconds.takeIf { it in 1..<duration } ?: duration,
            valueRange = 1..duration.coerceAtLeast(2), step = 1,
            enabled = duration > 1,
            title = stringResource(R.string.boot_movie_length),
            valueText = { app.getString(R.string.boot_movie_seconds, it) },
            onValueChange = {
                // A length at or over the clip's duration is stored as 0.
                val capped = if (it >= duration) 0 else it
                seconds = capped; SessionPrefs.setBootMovieSeconds(app, capped)
            },
        )
    }
    Text(
        stringResource(R.string.boot_movie_length_hint),
        modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}



/**
 * The repository browser. It has a search field, device and sort chips, a two-column grid of post
 * cards, a pager, and search, go-to-page and preview dialogs. Paging state is saveable, while
 * dialog flags and the installed set are rebuilt on re-entry.
 */
@Composable
private fun RepoTab(actions: ModeSettingsActions) {
    // An alias for the process-wide map from post id to install percent. A non-empty map means an
    // install is running.
    val progress = installProgress
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()

    // Sort, device filter, query and page survive configuration changes. Any change to them
    // triggers a new fetch through the keyed produceState below.
    var sort by rememberSaveable { mutableStateOf(SteamDeckRepo.Sort.TRENDING) }
    var device by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableIntStateOf(1) }
    // Bumped by "Retry" to fetch the same page again.
    var retryKey by remember { mutableIntStateOf(0) }
    var showSearch by remember { mutableStateOf(false) }
    var showGoTo by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SteamDeckRepo.Post?>(null) }
    var installed by remember { mutableStateOf(emptySet<String>()) }

    // Polls the library separately from the installed tab, so the in-use badge follows the current
    // boot movie choice.
    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    val chosen = snapshot?.selected

    // Id of the repo post the chosen boot movie came from, if any.
    val inUse by produceState<String?>(null, chosen) {
        // The chosen id is mapped back to a repository post id on IO. A null choice, or a movie
        // not from the repository, leaves inUse null.
        value = withContext(Dispatchers.IO) { BootMovieCatalog.repoPostId(app, chosen) }
    }

    // Re-read the installed posts whenever an install starts or ends.
    LaunchedEffect(progress.size) {
        // Keyed on the map size, which changes only when an install starts (0 to 1) or ends (1 to
        // 0). Percent updates within one install do not trigger a re-read.
        installed = withContext(Dispatchers.IO) { BootMovieCatalog.repoInstalledIds(app) }
    }

    // Set to null first, so the loading text shows while the new page is fetched. A null device is
    // sent as an empty string.
    val result by produceState<SteamDeckRepo.Page?>(null, sort, device, query, page, retryKey) {
        value = null
        value = withContext(Dispatchers.IO) { SteamDeckRepo.page(sort, device ?: "", query, page) }
    }

    // The page count does not depend on the page number, so it is not keyed on page. retryKey
    // refetches it along with the page.
    val last by produceState<Int?>(null, sort, device, query, retryKey) {
        value = null
        value = withContext(Dispatchers.IO) { SteamDeckRepo.lastPage(sort, device ?: "", query) }
    }

    // Keep the page in range once the page count is known.
    LaunchedEffect(last) {
        // Clamps the page once the count is known. For example, if a narrower filter leaves 3
        // pages while page 7 is shown, the page drops to 3 and the page fetch reruns.
        last?.let { if (page > it) page = it }
    }

    // Only one install runs at a time.
    val installPost = { post: SteamDeckRepo.Post ->
        if (progress.isEmpty()) {
            // The post is marked before launching, so every other card's install button is
            // disabled from the same frame. A second call while the map is non-empty does nothing.
            progress[post.id] = 0
            // Runs on the process-wide scope instead of the composition scope, so the install
            // outlives this tab, and the map keeps its progress for when the tab is shown again.
            installScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // The progress callback writes each percent into the shared state map, and
                        // cards read it by post id.
                        BootMovieCatalog.repoInstall(app, post) { pct -> progress[post.id] = pct }
                    }
                    // Reached only when repoInstall returns, because it throws on any failure
                    // message.
                    actions.onBootMovieChanged()
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so that it is not reported as a download failure.
                    throw ce
                } catch (e: Exception) {
                    // The toast shows the exception message, such as the import error text from
                    // repoInstall, or a generic download failure when there is none.
                    Toast.makeText(app, e.message ?: app.getString(R.string.boot_movie_repo_download_failed), Toast.LENGTH_LONG).show()
                } finally {
                    // Always removing the entry empties the map, which re-enables the other
                    // install buttons and triggers the installed-set re-read.
                    progress.remove(post.id)
                }
            }
        }
    }

    // "Use" makes the installed movie of [post] the boot movie.
    val usePost: (SteamDeckRepo.Post) -> Unit = { post ->
        scope.launch {
            // The library name is looked up on IO. If the post has no installed movie, nothing is
            // selected.
            withContext(Dispatchers.IO) { BootMovieLibrary.nameForRepo(app, post.id) }
                ?.let { actions.onBootMovie(BootMovieLibrary.idOf(it)) }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The search row only opens the text dialog. It shows the current query, or a
                // placeholder when the query is empty.
                ListRow(compact = true, onClick = { showSearch = true }) { _ ->
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        if (query.isEmpty()) stringResource(R.string.boot_movie_repo_search) else query,
                        Modifier.weight(1f),
                        color = if (query.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The clear button appears only with an active query, and it also returns to page 1.
            if (query.isNotEmpty()) {
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_clear),
                    compact = true,
                    onClick = {
                        query = ""
                        page = 1
                    },
                )
            }
        }

        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each device chip resets to page 1, because the old page number may not exist under
            // the new filter.
            TabChip(stringResource(R.string.boot_movie_repo_all), device == null) {
                device = null
                page = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_deck), device == "steam_deck") {
                device = "steam_deck"
                page = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_machine), device == "steam_machine") {
                device = "steam_machine"
                page = 1
            }
        }

        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per sort value. The when is exhaustive over the enum, so a new Sort value
            // must be given a label here.
            SteamDeckRepo.Sort.values().forEach { s ->
                val label = when (s) {
                    SteamDeckRepo.Sort.TRENDING -> R.string.boot_movie_repo_trending
                    SteamDeckRepo.Sort.DOWNLOADS -> R.string.boot_movie_repo_downloads
                    SteamDeckRepo.Sort.LIKES -> R.string.boot_movie_repo_likes
                    SteamDeckRepo.Sort.NEWEST -> R.string.boot_movie_repo_newest
                }
                TabChip(stringResource(label), sort == s) {
                    sort = s
                    page = 1
                }
            }
        }

        // A null result means the fetch is still in flight, either after any key change or before
        // the first response.
        when (val r = result) {
            null -> Text(
                stringResource(R.string.common_working),
                Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            is SteamDeckRepo.Page.Failed -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.boot_movie_repo_failed),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // Bumping retryKey refetches both the page and the page count with unchanged
                // inputs.
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_retry),
                    compact = true,
                    onClick = { retryKey++ },
                )
            }
            is SteamDeckRepo.Page.Ok -> {
                // The empty message still leaves the pager below it, so the user can page back.
                if (r.posts.isEmpty()) {
                    Text(
                        stringResource(R.string.boot_movie_repo_empty),
                        Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Posts are laid out in pairs. Five posts give rows of 2, 2 and 1.
                r.posts.chunked(2).forEach { rowPosts ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Arguments in order: whether the post is installed, whether its movie is
                        // in use, its install percent or null, and whether any install is running.
                        // After those come the weight modifier, a preview opener, then the install
                        // and use callbacks.
                        rowPosts.forEach { post ->
                            RepoCard(
                                post,
                                installed.contains(post.id),
                                post.id == inUse,
                                progress[post.id],
                                progress.isNotEmpty(),
                                Modifier.weight(1f),
                                { preview = post },
                                { installPost(post) },
                                { usePost(post) },
                            )
                        }
                        // Keeps a lone card at half width.
                        if (rowPosts.size == 1) {
                            // The filler box takes the empty second slot, so a lone card keeps
                            // half the row width.
                            Box(Modifier.weight(1f))
                        }
                    }
                }
                // A page holding 12 or more posts is taken to have a next page when the count is
                // still unknown.
                RepoPager(
                    page,
                    last,
                    r.posts.size >= 12,
                    { page = it },
                    { showGoTo = true },
                )
            }
        }
    }

    // The query changes only when the submitted text differs. A new query also returns to page 1,
    // while resubmitting the same text keeps the current page.
    if (showSearch) {
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_search),
            query,
            false,
            stringResource(R.string.stores_search_open),
            { value ->
                if (value != query) {
                    query = value
                    page = 1
                }
            },
            { showSearch = false },
        )
    }

    if (showGoTo) {
        // Opens with a numeric keyboard. Text that does not parse as an integer is ignored. With a
        // count of 8, entering 20 gives 8 and entering 0 or -3 gives 1. With an unknown count the
        // bound is the entry itself, so 20 stays 20.
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_go_to_page),
            page.toString(),
            true,
            stringResource(R.string.common_ok),
            { value ->
                value.toIntOrNull()?.let { n ->
                    page = n.coerceIn(1, maxOf(1, last ?: n))
                }
            },
            { showGoTo = false },
        )
    }

    // The preview receives the same installed, in-use, percent and busy inputs as its card, so
    // both show the same action state.
    preview?.let { post ->
        PreviewDialog(
            post,
            installed.contains(post.id),
            post.id == inUse,
            progress[post.id],
            progress.isNotEmpty(),
            { installPost(post) },
            { usePost(post) },
            { preview = null },
        )
    }
}

// Repository tab of the boot movie section: state accessors, handlers, and the routine that
// downloads a boot movie into the cache and imports it.

//  ── State helpers ──
private fun readSort(state: MutableState<SteamDeckRepo.Sort>): SteamDeckRepo.Sort = state.value

private fun readEntryText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readCount(state: MutableIntState): Int = state.intValue
private fun readSecondCount(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeEntryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPost(state: MutableState<SteamDeckRepo.Post?>): SteamDeckRepo.Post? = state.value
private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

// ── Handlers ──
private fun onUsePost(
    scope: CoroutineScope,
    actions: ModeSettingsActions,
    context: Context,
    post: SteamDeckRepo.Post,
) {
    // Runs install for the post on the IO dispatcher with a progress callback that does nothing.
    scope.launch {
        withContext(Dispatchers.IO) { install(context, post) { } }
    }
}

private fun onSortChosen(
    sort: SteamDeckRepo.Sort,
    sort_: MutableState<SteamDeckRepo.Sort>,
    tabIndex: MutableIntState,
) {
    // Stores the chosen sort and sets the tab index to 1.
    sort_.value = sort
    tabIndex.intValue = 1
}

private fun onPostChosen(post: SteamDeckRepo.Post, detail: MutableState<SteamDeckRepo.Post?>) {
    // Stores the post in the detail state, which other code reads to show it.
    detail.value = post
}

/** Downloads [post] and imports it as a boot movie; returns an error message, or null on success. */
private fun install(app: Context, post: SteamDeckRepo.Post, onProgress: (Int) -> Unit): String? {
    // The scratch folder sits under the app cache and is created when it is missing.
    val scratch = File(app.cacheDir, "boot-movie-download").apply { mkdirs() }
    // Delete scratch files older than an hour.
    scratch.listFiles()?.forEach { f ->
        if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000L) f.delete()
    }
    // createTempFile gives each download its own name, so runs do not share a file.
    val temp = File.createTempFile("movie-", ".webm", scratch)
    try {
        // A false result from download ends the install with the download failure message. The
        // finally block below still deletes the temp file.
        if (!SteamDeckRepo.download(post, temp, onProgress)) {
            return app.getString(R.string.boot_movie_repo_download_failed)
        }
        // The thumbnail is fetched only when the post has a thumbnail URL. Otherwise the import
        // gets null.
        val thumbBytes = post.thumbnail.takeIf { it.isNotEmpty() }?.let { SteamDeckRepo.bytes(it) }
        // Maps the import outcome to a message, where null means success. activate is false here,
        // and the Use action separately selects the movie through onBootMovie.
        return when (
            BootMovie.import(
                app, temp,
                onProgress = onProgress,
                title = post.title,
                source = "repo",
                sourceId = post.id,
                thumbnail = thumbBytes,
                activate = false,
            )
        ) {
            is BootMovie.Import.Done -> null
            BootMovie.Import.TooLong -> app.getString(R.string.boot_movie_too_long, 60)
            is BootMovie.Import.Unsupported -> app.getString(R.string.boot_movie_unsupported)
            BootMovie.Import.Failed -> app.getString(R.string.boot_movie_import_failed)
        }
    } finally {
        // Runs on every exit, including the early return and any exception, so the downloaded file
        // never stays in the cache.
        temp.delete()
    }
}

/**
 * One post card: a 16:9 thumbnail, title, info line and action button. The card is highlighted
 * when downloaded is set. A thumbnail click or controller confirm calls onGet, which RepoTab uses
 * to open the preview. onPlay and onApply become RepoAction's install and use callbacks.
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
    val thumbInteraction = remember { MutableInteractionSource() }
    val thumbHot = rememberHot(thumbInteraction)
    val previewLabel = stringResource(R.string.boot_movie_repo_preview)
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
            // The image is loaded from the thumbnail URL only when one exists. The play badge is
            // drawn either way.
            if (p.thumbnail.isNotEmpty()) {
                AsyncImage(
                    model = p.thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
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
        // downloaded is passed as RepoAction's inUse, and updateCount is passed as its progress.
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

/**
 * Joins author, likes, downloads and, when positive, the length, separated by " · ". Empty parts
 * are dropped. For example, an empty author with 3 likes, 10 downloads and 0 seconds gives "♥ 3 ·
 * ⇩ 10".
 */
@Composable
private fun repoInfo(post: SteamDeckRepo.Post): String = buildList {
    add(post.author)
    add("♥ ${post.likes}")
    add("⇩ ${post.downloads}")
    if (post.seconds > 0) add(stringResource(R.string.boot_movie_seconds, post.seconds))
}.filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * The post's action button has three states: in use (a filled button that does nothing), installed
 * (Use), or not installed (Install, showing the percent while running). Clicking swaps which
 * button is shown, so a pending focus code brings D-pad focus back onto the replacement button.
 */
@Composable
private fun RepoAction(
    installed: Boolean, inUse: Boolean, progress: Int?, isBusy: Boolean, modifier: Modifier,
    onInstall: () -> Unit, onUse: () -> Unit, focusOnStart: Boolean = false,
) {
    val restore = remember { FocusRequester() }
    // A plain array instead of state, so focus changes do not cause recomposition. The effect
    // reads it directly.
    val inRow = remember { booleanArrayOf(false) }
    // Pending focus restore: 1 after install, 2 after use, 3 on start, 0 when none.
    var pendingFocus by remember { mutableIntStateOf(if (focusOnStart) 3 else 0) }
    val inputMode = LocalInputModeManager.current

    // Keyed on every input that swaps the button, so the focus restore is retried each time the
    // shown button can change.
    LaunchedEffect(installed, inUse, isBusy, progress != null, pendingFocus) {
        // Nothing is pending, so there is no focus to restore.
        if (pendingFocus == 0) return@LaunchedEffect
        // Pointer and touch users get no focus restore, and the pending code is dropped.
        if (inputMode.inputMode != InputMode.Keyboard) {
            pendingFocus = 0
            return@LaunchedEffect
        }
        // Asks focusWithinFrames to move focus to the row, passing the check of whether focus has
        // already arrived.
        focusWithinFrames({ inRow[0] }) { restore }
        // Code 1 stays pending until installed is true and focus is in the row. While converting,
        // installed is false, so each later key change tries again. Code 2 waits for inUse. Code 3
        // is cleared after one attempt.
        when (pendingFocus) {
            1 -> if (installed && inRow[0]) pendingFocus = 0
            2 -> if (inUse && inRow[0]) pendingFocus = 0
            3 -> pendingFocus = 0
        }
    }

    // The requester and focus tracker go on whichever button is shown, so the target survives the
    // swap between states.
    val onRow = modifier
        .focusRequester(restore)
        .onFocusChanged { inRow[0] = it.hasFocus || it.isFocused }
    when {
        inUse -> SecondaryButton(stringResource(R.string.boot_movie_in_use), filled = true, modifier = onRow, onClick = {})
        installed -> SecondaryButton(
            label = stringResource(R.string.boot_movie_repo_use),
            filled = true,
            modifier = onRow,
            onClick = remember(onUse) {
                {
                    // The pending code is set before the callback runs, so the effect sees it when
                    // the in-use flag flips.
                    pendingFocus = 2
                    onUse()
                }
            },
        )
        else -> SecondaryButton(
            label = progress?.let { stringResource(R.string.boot_movie_converting, it) } ?: stringResource(R.string.boot_movie_repo_install),
            enabled = !isBusy,
            filled = true,
            modifier = onRow,
            onClick = remember(onInstall) {
                {
                    pendingFocus = 1
                    onInstall()
                }
            },
        )
    }
}

private val SteamDeckRepo.Post.isEnabled get() = video.endsWith(".webm")

private enum class RepoEntry { MOVIES, SPLASH }

/**
 * Preview dialog for a repo movie: the video, its info line and the install / use action.
 */
@Composable
private fun PreviewDialog(
    post: SteamDeckRepo.Post, installed: Boolean, inUse: Boolean,
    percent: Int?, busy: Boolean, onInstall: () -> Unit, onUse: () -> Unit, onDismiss: () -> Unit,
) {
    // As in the other dialogs, closing sets shown.targetState to false instead of calling
    // onDismiss directly.
    val shown = rememberShown(onDismiss)
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    // Cap the preview height to the screen (leaving room for the dialog chrome), keeping 16:9.
    val maxVideoHeight = (LocalConfiguration.current.screenHeightDp - 200)
        .coerceAtLeast(120).dp
    AppDialog(shown, close, "boot-movie-preview", false, maxWidth = 620.dp) {
        DialogTitleRow(post.title, close)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The height cap is the screen height minus 200dp, but never below 120dp. On a
            // 720dp-tall screen the video is at most 520dp high.
            MoviePreview(
                post.video,
                Modifier.heightIn(max = maxVideoHeight).aspectRatio(16f / 9f),
            )
        }
        Text(repoInfo(post), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // focusOnStart is true, so the action button takes focus when the dialog opens in keyboard
        // mode.
        RepoAction(installed, inUse, percent, busy, Modifier.fillMaxWidth(), onInstall, onUse, true)
    }
}



/** Looping video preview in a rounded, focus-bordered box; click or controller confirm toggles playback. */
@Composable
private fun MoviePreview(url: String, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    var status by remember(url) { mutableIntStateOf(0) } // 0 loading, 1 playing, 2 failed
    // Starts at 16:9 and is replaced by the real frame ratio once the player reports a size.
    var videoAspect by remember(url) { mutableFloatStateOf(16f / 9f) }
    // Single-slot holder so the dispose effect and the surface listener share the current player.
    val players = remember(url) { arrayOfNulls<MediaPlayer>(1) }
    // Keyed on url, so a new url or leaving composition stops and releases the current player.
    // Calls are wrapped in runCatching because MediaPlayer throws IllegalStateException when
    // called in the wrong state.
    DisposableEffect(url) {
        onDispose {
            players[0]?.runCatching { stop() }
            players[0]?.runCatching { release() }
            players[0] = null
        }
    }

    // Does nothing when no player is stored. runCatching absorbs state errors, such as a start
    // before preparation completes.
    val togglePlay: () -> Unit = {
        runCatching { players[0]?.let { if (it.isPlaying) it.pause() else it.start() } }
    }

    Box(
        modifier
            .clip(shape)
            .background(Color.Black)
            .glideBorder(hot, shape, palette.signal, palette.line)
            .hoverable(interactionSource = interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = togglePlay,
            )
            .controllerConfirm { togglePlay() },
        contentAlignment = Alignment.Center,
    ) {
        // The TextureView is created once. Playback starts only when its surface becomes
        // available.
        AndroidView(
            modifier = Modifier.aspectRatio(videoAspect),
            factory = { context ->
                TextureView(context).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        // Each listener keeps its own Surface, so the destroy callback can release
                        // the one it created.
                        private var surface: Surface? = null

                        override fun onSurfaceTextureAvailable(
                            st: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) {
                            // created is tracked apart from the slot, so a failure before the
                            // player is stored can still release it.
                            var created: MediaPlayer? = null
                            runCatching {
                                val mp = MediaPlayer().also { created = it }
                                mp.setSurface(Surface(st).also { surface = it })
                                mp.setDataSource(context, Uri.parse(url))
                                // Updates the aspect ratio from the real frame size. 1280x720
                                // gives about 1.78, and 720x1280 gives 0.5625. A zero dimension is
                                // ignored.
                                mp.setOnVideoSizeChangedListener { _, w, h ->
                                    if (w > 0 && h > 0) videoAspect = w.toFloat() / h.toFloat()
                                }
                                // Once prepared, the player loops and starts, and the loading text
                                // is replaced.
                                mp.setOnPreparedListener { player ->
                                    player.isLooping = true
                                    player.start()
                                    status = 1
                                }
                                // Preparation runs asynchronously, so the main thread does not
                                // wait for the network stream.
                                mp.prepareAsync()
                                // The player is stored only after prepareAsync returns, so if any
                                // earlier step throws, the slot keeps its previous value; the new
                                // player and surface are released and status changes to 2.
                                players[0] = mp
                            }.onFailure {
                                // Only resources from this attempt are released here, and the
                                // failure text is shown.
                                created?.runCatching { release() }
                                surface?.release()
                                status = 2
                            }
                        }

                        override fun onSurfaceTextureSizeChanged(
                            st: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) = Unit

                        // Returning true tells TextureView to release the SurfaceTexture itself.
                        // The player and Surface are released first, so nothing keeps rendering
                        // into it.
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            players[0]?.runCatching { stop() }
                            players[0]?.runCatching { release() }
                            players[0] = null
                            surface?.release()
                            surface = null
                            return true
                        }

                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                    }
                }
            },
        )
        // Loading and failure overlays sit on top of the video. Neither is shown while playing.
        if (status == 0) Text(
            stringResource(R.string.common_working),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
        )
        if (status == 2) Text(
            stringResource(R.string.boot_movie_repo_preview_failed),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/** Joins the formatted video and poster sizes; returns either one alone when the other is unknown. */
private fun combinedSizeText(videoBytes: Long, posterBytes: Long): String? {
    val v = formatBytes(videoBytes)
    val p = formatBytes(posterBytes)
    // Worked cases: a video of 0 bytes with a 2048-byte poster gives "2.0 KB". A 1,572,864-byte
    // video with that poster gives "1.5 MB, 2.0 KB". Two unknown sizes give null.
    if (v == null) return p
    if (p == null) return v
    return "$v, $p"
}

/**
 * Dialog with a single text field (numeric keyboard when [number] is set). Cancel closes it;
 * the confirm button or the IME "done" action hands the trimmed text to [onSubmit] and closes it.
 */
@Composable
fun TextEntryDialog(title: String, initial: String, number: Boolean, confirm: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit, tag: String = "boot-movie-entry") {
    val state = rememberShown(onDismiss)
    val close = remember(state) { { state.targetState = false } }
    // Remembered without a key, so initial is read only when the dialog is first composed.
    val field = remember { mutableStateOf(initial) }
    // One shared submit handler for the confirm button and the IME Done action, so both trim and
    // close the same way.
    val submit = remember(onSubmit, close) { { submitEntry(onSubmit, close, field) } }
    AppDialog(state, close, label = tag, maxWidth = 460.dp) {
        DialogTitleRow(title, close)
        // selectAllOnFocus is set, so typing replaces the prefilled value, such as the current
        // page number.
        AdbTextField(
            entryText(field), { field.value = it }, title,
            keyboardType = if (number) KeyboardType.Number else KeyboardType.Text,
            imeAction = ImeAction.Done, onDone = { submit() },
            selectAllOnFocus = true,
            showLabel = false,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(stringResource(R.string.common_cancel), onClick = close, modifier = Modifier.weight(1f))
            SecondaryButton(confirm, onClick = { submit() }, modifier = Modifier.weight(1f))
        }
    }
}

private fun entryText(field: MutableState<String>): String {
    return field.value
}

private fun submitEntry(onSubmit: (String) -> Unit, onDismiss: () -> Unit, field: MutableState<String>) {
    // onSubmit runs before the dialog is closed. Input like "  foo " arrives as "foo".
    onSubmit(field.value.trim())
    onDismiss()
}

// Shows previous/next buttons, up to three page numbers on either side of the current page,
// shortcuts to the first and (when known) last page, and the current page as a chip.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RepoPager(current: Int, total: Int?, hasMore: Boolean, onPage: (Int) -> Unit, onJump: () -> Unit) {
    // A known total is the upper bound. An unknown total with more posts leaves the bound open,
    // and an unknown total without more posts makes the current page the last one.
    val maxPage = total ?: if (hasMore) Int.MAX_VALUE else current
    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp), maxItemsInEachRow = Int.MAX_VALUE) {
        SecondaryButton(stringResource(R.string.boot_movie_repo_previous), current > 1, true, onClick = { onPage(current - 1) })
        // The shortcut to page 1 appears only when the window below the current page does not
        // already reach it. At page 5 it shows 1 followed by 2, 3 and 4. At page 4 the window
        // itself starts at 1.
        if (current - 3 > 1) SecondaryButton("1", true, true, onClick = { onPage(1) })
        for (page in max(1, current - 3) until current) SecondaryButton(page.toString(), true, true, onClick = { onPage(page) })
        // The current page is drawn as a selected chip, and tapping it calls onJump to open the
        // go-to dialog.
        TabChip(current.toString(), true, Modifier.widthIn(min = 52.dp).heightIn(min = 44.dp), onJump)
        // Example with current 7 and total 20: Previous, 1, 4 5 6, [7], 8 9 10, 20, Next. With
        // current 2, no total and no more posts, the range 3..2 is empty and Next is disabled.
        for (page in (current + 1)..min(current + 3, maxPage)) SecondaryButton(page.toString(), true, true, onClick = { onPage(page) })
        // The last-page shortcut needs a known total lying beyond the three-page window.
        if (total != null && current + 3 < total) SecondaryButton(total.toString(), true, true, onClick = { onPage(total) })
        SecondaryButton(stringResource(R.string.boot_movie_repo_next), current < maxPage, true, onClick = { onPage(current + 1) })
    }
}

/**
 * An install routine that always toasts: the error message on failure, or the installed text with
 * the post title on success. It calls onBootMovieChanged on either outcome, and the finally block
 * clears the post's progress entry before the toast.
 */
private suspend fun installPost(app: Context, progress: SnapshotStateMap<String, Int>, post: SteamDeckRepo.Post, a: ModeSettingsActions) {
    val message = try {
        // Runs install on the IO dispatcher and writes each percent into the given map under the
        // post id.
        withContext(Dispatchers.IO) { install(app, post) { pct -> progress[post.id] = pct } }
    } catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { app.getString(R.string.boot_movie_repo_download_failed) }
    finally { progress.remove(post.id) }
    Toast.makeText(app, message ?: app.getString(R.string.boot_movie_repo_installed, post.title), Toast.LENGTH_LONG).show()
    a.onBootMovieChanged()
}

/**
 * Fetches one page from SteamDeckRepo.fetch with the current values of the given state holders.
 */
private fun repoPageResult(sort: MutableState<SteamDeckRepo.Sort>, device: MutableState<String>, query: MutableState<String>, page: MutableIntState) = SteamDeckRepo.fetch(sort.value, device.value, query.value, page.intValue)

/**
 * Page count lookup using the same inputs as the page fetch, apart from the page number.
 */
private fun lastRepoPage(sort: MutableState<SteamDeckRepo.Sort>, device: MutableState<String>, query: MutableState<String>) = SteamDeckRepo.lastPage(sort.value, device.value, query.value)

private suspend fun usePost(a: ModeSettingsActions, app: Context, post: SteamDeckRepo.Post) {
    // The name lookup runs on IO. If the post has no installed movie, onBootMovie is not called.
    withContext(Dispatchers.IO) { post.repoName(app) }?.let { a.onBootMovie(BootMovieLibrary.idOf(it)) }
}

/**
 * Runs on IO from rememberMovies, so BootMovie.syncFromSteam runs on every two-second poll, before
 * the library is listed.
 */
private fun movieSnapshot(app: Context): MovieSnapshot {
    BootMovie.syncFromSteam(app)
    return MovieSnapshot(BootMovieLibrary.list(app), BootMovie.choice(app))
}

/**
 * SoundTab treats a result of 1 or less as too short to set a length, and disables its length
 * slider.
 */
private fun soundDuration(app: Context): Int = BootMovieLibrary.durationSeconds(BootMovie.currentFile(app))

/**
 * Looks up the library name for this post's id.
 */
private fun SteamDeckRepo.Post.repoName(app: Context) = BootMovieLibrary.nameForRepo(app, id)

/**
 * The default tab. It shows the active movie's title with a browse button, a note, the shuffle
 * toggle and, when agent commands are enabled, a button that saves a report. Browsing opens
 * InstalledMoviesDialog.
 */
@Composable
private fun InstalledTab(actions: ModeSettingsActions, host: MenuHost) {
    var browsing by remember { mutableStateOf(false) }
    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    // Matches the stored choice against entry ids. It is null while loading, or when no entry
    // matches, and then the row shows the working text.
    val active = snapshot?.entries?.find { it.id == snapshot.selected }

    SettingsRow(
        title = stringResource(R.string.boot_movie_installed),
        value = active?.title ?: stringResource(R.string.common_working)
    ) {
        SecondaryButton(stringResource(R.string.boot_movie_browse)) { browsing = true }
    }
    Text(
        stringResource(R.string.boot_movie_note),
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )

    val context = LocalContext.current
    val appContext = context.applicationContext
    var shuffle by remember { mutableStateOf(SessionPrefs.bootMovieShuffle(appContext)) }
    // MovieSnapshot is a plain class, so each poll yields an unequal key. The shuffle flag is
    // therefore re-read from SessionPrefs about every two seconds.
    LaunchedEffect(snapshot) { shuffle = SessionPrefs.bootMovieShuffle(appContext) }
    ToggleRow(
        key = "boot-movie-shuffle",
        label = stringResource(R.string.boot_movie_shuffle),
        hint = stringResource(R.string.common_applies_next_session),
        checked = shuffle,
        host = host,
        onChange = { enabled ->
            shuffle = enabled
            SessionPrefs.setBootMovieShuffle(appContext, enabled)
        }
    )

    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Read once and kept for the lifetime of this composition.
    val agentEnabled = remember { AgentAccess.commandsEnabled(appContext) }
    if (agentEnabled) {
        SettingsRow(
            title = stringResource(R.string.boot_movie_report),
            value = stringResource(R.string.boot_movie_report_hint)
        ) {
            SecondaryButton(
                stringResource(R.string.boot_movie_report_save),
                enabled = !saving
            ) {
                // saving disables the button until saveReport calls its done callback.
                saving = true
                // The composition scope is used, so leaving the tab cancels an unfinished save.
                scope.launch { saveReport(appContext) { saving = false } }
            }
        }
    }

    if (browsing) {
        InstalledMoviesDialog(actions) { browsing = false }
    }
}

private suspend fun saveReport(context: Context, done: () -> Unit) {
    // Passes a fresh state holder that starts as true. done runs only after the save call returns.
    saveBootMovieReportAndToast(context, mutableStateOf(true))
    done()
}

/** The cover saved next to [entry], if any. */
private fun loadMovieCover(context: Context, entry: BootMovieLibrary.Entry): File? = BootMovieLibrary.cover(context, entry)

/** A rectangle whose corners are cut by [fraction] of its smaller side. */
private fun cutRect(fraction: Float) = androidx.compose.foundation.shape.CutCornerShape(percent = (fraction * 100).toInt())

/** A small glyph drawn in [color]. */
@Composable
private fun PixelIcon(glyph: String, modifier: Modifier = Modifier, color: Color) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(glyph, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A compact filled chip with [text] and optional [trailingContent]. */
@Composable
private fun SmallChipButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color,
    backgroundColor: Color,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RoundedCornerShape(8.dp)
    // The minimum width comes from LocalChipMinWidth, so a provider can keep the chip width
    // stable.
    Row(
        modifier
            .widthIn(min = LocalChipMinWidth.current)
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(backgroundColor)
            .glideBorder(hot, shape, idleColor = Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // fill = false lets short text take only its own width, while long text ellipsizes and
        // leaves room for the trailing content.
        Text(text, color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        trailingContent?.invoke(this)
    }
}

/** One installed movie: cover, title and source; tapping picks it, the bin removes it. */
@Composable
private fun BootMovieRow(
    entry: BootMovieLibrary.Entry,
    active: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // The row highlights when active and shows hover or focus through its glide border. The
    // requester is attached only when one is passed, which InstalledMoviesDialog does for the
    // first row.
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(shape)
            .background(if (active) p.signal.copy(alpha = 0.12f) else Color.Transparent)
            .glideBorder(hot, shape, idleColor = Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onSelect)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 96dp-wide cover at 16:9 is 54dp tall.
        MovieCover(entry, Modifier.width(96.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The active row replaces its source label with the in-use label, drawn in the signal
            // color.
            Text(if (active) stringResource(R.string.boot_movie_in_use) else movieSourceLabel(entry.source),
                color = if (active) p.signal else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        SmallIconButton(Icons.Filled.Close, stringResource(R.string.boot_movie_remove),
            MaterialTheme.colorScheme.error, onRemove)
    }
}

/** Makes [entry] the boot movie; [progress] reads 100 once it is chosen. */
private fun installBootMovie(
    actions: ModeSettingsActions,
    context: Context,
    entry: BootMovieLibrary.Entry,
    progress: MutableIntState,
) {
    // progress is set to 0, then onBootMovie runs synchronously, then progress becomes 100. No
    // values in between are written.
    progress.intValue = 0
    actions.onBootMovie(entry.id)
    progress.intValue = 100
}

/** [bytes] as "1.2 MB"; null when the size is unknown (zero or less). */
private fun formatBytes(bytes: Long): String? {
    // Worked cases: 500 gives "500 B", 1536 gives "1.5 KB", and 5,368,709,120 gives "5.0 GB".
    // Division stops at GB, so 2 TiB reads "2048.0 GB". Locale.ROOT keeps a dot as the decimal
    // separator.
    if (bytes <= 0) return null
    val units = listOf("B", "KB", "MB", "GB")
    var v = bytes.toDouble()
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return if (i == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", v, units[i])
}

/** The repository side of the boot movie library: which posts are installed, install and remove. */
private object BootMovieCatalog {
    /** The repository post the chosen movie ([chosen] is its id `file:<name>`) came from. */
    fun repoPostId(context: Context, chosen: String?): String? =
        chosen?.removePrefix("file:")?.let { BootMovieLibrary.repoId(context, it) }

    /**
     * The repository post ids that currently have an installed movie. RepoTab re-reads this set
     * when an install starts or ends.
     */
    fun repoInstalledIds(context: Context): Set<String> = BootMovieLibrary.installedRepoIds(context)

    /** Downloads and imports [post]; throws when that fails, so the caller reports no change. */
    fun repoInstall(context: Context, post: SteamDeckRepo.Post, onProgress: (Int) -> Unit) {
        // A non-null message from install becomes an IOException carrying that text, and RepoTab's
        // catch block shows it in a toast.
        install(context, post, onProgress)?.let { throw java.io.IOException(it) }
    }

    fun repoRemove(context: Context, post: SteamDeckRepo.Post) {
        // Returns quietly when the post has no installed movie. Otherwise it removes the first
        // library entry with that name, using an empty change callback.
        val name = BootMovieLibrary.nameForRepo(context, post.id) ?: return
        BootMovieLibrary.list(context).firstOrNull { it.name == name }
            ?.let { BootMovieLibrary.remove(context, it) {} }
    }
}
