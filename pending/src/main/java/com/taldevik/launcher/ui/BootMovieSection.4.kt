package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import kotlinx.coroutines.launch

@Composable
private fun InstalledMoviesDialog(
    actions: ModeSettingsActions,
    onClose: () -> Unit,
) {
    // The application context lets the removal coroutine avoid holding the Activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val dialogState = rememberShown(onClose)
    // Closing only flips the target state. onClose is passed to rememberShown and is never called
    // here.
    val requestClose = remember(dialogState) { { dialogState.targetState = false } }

    // Bump after a removal to re-list the library.
    var reloadKey by remember { mutableIntStateOf(0) }
    // A null movies gives no rows and no focus request.
    val movies = rememberMovies(reloadKey, actions.onBootMovieChanged)
    // null follows active; set when the user picks a different movie.
    var userSelection by remember { mutableStateOf<String?>(null) }
    // null shows every store; a picked chip filters the list.
    var storeFilter by rememberSaveable { mutableStateOf<String?>(null) }
    val movieFilePath = movies?.selected
    // Drop any stale user selection whenever the active movie changes.
    LaunchedEffect(movieFilePath) { userSelection = null }
    // If the user has picked nothing, the library's selected movie is the one marked active.
    val effectiveSelection = userSelection ?: movies?.selected

    // Entry awaiting removal confirmation (null = no delete prompt open).
    var pendingDelete by remember { mutableStateOf<BootMovieLibrary.Entry?>(null) }

    pendingDelete?.let { entry ->
        RemoveMovieDialog(
            entry = entry,
            onConfirm = remember(scope, context, entry, actions) {
                {
                    // The removal runs first. The prompt is only cleared and the list only re-read
                    // after it finishes, so the new listing no longer holds the removed entry.
                    scope.launch {
                        BootMovieLibrary.remove(context, entry, actions.onBootMovieChanged)
                        pendingDelete = null
                        reloadKey++
                    }
                    // scope.launch returns a Job, so this trailing Unit keeps the lambda typed as
                    // () -> Unit.
                    Unit
                }
            },
            onDismiss = remember { { pendingDelete = null } },
        )
    }

    val initialFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    val inputModeManager = androidx.compose.ui.platform.LocalInputModeManager.current
    val hasMovies = movies != null
    LaunchedEffect(hasMovies, storeFilter) {
        // Focus is only requested in keyboard mode, and only once movies is non-null. The effect
        // is keyed on storeFilter too, so changing the filter moves focus to the new first row.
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
                CompositionLocalProvider(LocalChipMinWidth provides 100.dp) {
                    val filterChipContent: @Composable (RowScope.() -> Unit) = remember {
                        { Text("▾", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp) }
                    }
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
                    onDismissRequest = remember { { storeMenuOpen = false } },
                    focusOnOpen = true,
                ) {
                    // Picking an option also closes the menu, so one click both filters and
                    // dismisses.
                    val filterPicked: (String?) -> Unit = remember { { storeFilter = it; storeMenuOpen = false } }
                    filterOptions.forEach { (source, label) ->
                        SettingsWidgetsMenuItem(label, remember(source, filterPicked) { { filterPicked(source) } })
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
            val movieEntries = movies?.entries.orEmpty()
            itemsIndexed(
                items = movieEntries.filter { storeFilter == null || it.source == storeFilter },
                key = { _, entry -> entry.id },
            ) { index, entry ->
                val removeEntry = remember(pendingDelete, entry) { { pendingDelete = entry; Unit } }
                // Rows are matched to the selection by file path, not by id.
                val isActive = entry.filePath == effectiveSelection
                BootMovieRow(
                    entry = entry,
                    isActive,
                    {userSelection = entry.filePath},
                    removeEntry,
                    focusRequester = if (index == 0) initialFocus else null,
                )
            }
        }
    }
}
