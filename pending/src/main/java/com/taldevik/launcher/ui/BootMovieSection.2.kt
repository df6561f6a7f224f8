package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

// Boot movie settings: a skip toggle and, unless the movie is skipped, a row of tabs
// that switch between the installed, import, repository and sound views.
@Composable
fun BootMovieGroup(
    settings: ModeSettings, actions: ModeSettingsActions, host: MenuHost,
) {
    // Saveable, so the chosen tab survives recreation. It is kept while the movie is skipped, so
    // unskipping reopens the same tab.
    var tab by rememberSaveable { mutableStateOf(MovieTab.INSTALLED) }
    // The application context outlives the activity, so the toggle callback can hold it.
    val ctx = LocalContext.current.applicationContext
    // Read from prefs only on first composition; later writes go through onToggle, so a change
    // made elsewhere shows only after this group leaves and re-enters composition.
    var skip by remember { mutableStateOf(SessionPrefs.skipBootMovie(ctx)) }
    SettingsGroup(stringResource(R.string.boot_movie)) {
        // Updates the local state for recomposition and persists the same value.
        ToggleRow(
            host, "boot-movie-skip", stringResource(R.string.boot_movie_skip),
            stringResource(R.string.boot_movie_skip_hint), skip,
            onToggle = { skip = it; SessionPrefs.setSkipBootMovie(ctx, it) },
        )
        if (!skip) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width evenly across the four chips.
                TabChip(stringResource(R.string.boot_movie_tab_installed), tab == MovieTab.INSTALLED,
                    Modifier.weight(1f)) { tab = MovieTab.INSTALLED }
                TabChip(stringResource(R.string.boot_movie_tab_import), tab == MovieTab.IMPORT,
                    Modifier.weight(1f)) { tab = MovieTab.IMPORT }
                TabChip(stringResource(R.string.boot_movie_tab_repo), tab == MovieTab.REPO,
                    Modifier.weight(1f)) { tab = MovieTab.REPO }
                TabChip(stringResource(R.string.boot_movie_tab_sound), tab == MovieTab.SOUND,
                    Modifier.weight(1f)) { tab = MovieTab.SOUND }
            }
            // Only the selected tab is composed.
            when (tab) {
                MovieTab.INSTALLED -> InstalledTab(actions, host)
                MovieTab.IMPORT -> ImportTab(settings, actions)
                MovieTab.REPO -> RepoTab(actions)
                MovieTab.SOUND -> SoundTab(settings, actions, host)
            }
        }
    }
}
