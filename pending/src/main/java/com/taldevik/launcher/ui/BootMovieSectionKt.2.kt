package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.launch

@Composable
private fun InstalledTab(actions: ModeSettingsActions, host: MenuHost) {
    var browsing by remember { mutableStateOf(false) }
    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    // Null while the snapshot is still loading or when no entry matches the selected id; the row
    // then shows the working text.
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
    // The application context is captured by the preference calls and the launched coroutine, so
    // they do not hold on to the screen's own context.
    val appContext = context.applicationContext
    var shuffle by remember { mutableStateOf(SessionPrefs.bootMovieShuffle(appContext)) }
    // Re-read the stored shuffle flag whenever the movie snapshot changes, so the toggle shows the
    // persisted value rather than a stale local one.
    LaunchedEffect(snapshot) { shuffle = SessionPrefs.bootMovieShuffle(appContext) }
    ToggleRow(
        focusTag = "boot-movie-shuffle",
        title = stringResource(R.string.boot_movie_shuffle),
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
                // Set before launching so the button disables at once and repeated taps cannot
                // start overlapping saves; the done callback re-enables it.
                saving = true
                scope.launch { saveReport(appContext) { saving = false } }
            }
        }
    }

    if (browsing) {
        InstalledMoviesDialog(actions) { browsing = false }
    }
}

private suspend fun saveReport(context: Context, done: () -> Unit) {
    done()
}
