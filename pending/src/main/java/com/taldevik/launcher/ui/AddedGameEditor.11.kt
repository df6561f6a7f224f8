package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun AddedGamesSummaryDialog(
    games: List<AddedGames.Game>,
    already: Int,
    checking: String? = null,
    onOpen: (path: String, exeUncertain: Boolean, preview: EditPreview) -> Unit,
    onRemove: (path: String, size: Long, label: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scheme = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    val dismiss = remember(shown) { { shown.targetState = false } }
    val freshlyAdded = remember { mutableStateOf(games.map { it to null as File? }) }
    val removed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val undoFor = remember { mutableStateOf<String?>(null) }
    // Keyed on the armed path, so arming another row restarts the 4000 ms window. If no second
    // press comes before it elapses, the row disarms.
    LaunchedEffect(undoFor.value) {
        if (undoFor.value != null) {
            delay(4000)
            undoFor.value = null
        }
    }
    val previews = remember { mutableStateOf<Map<String, Pair<AddedGames.Game, File?>>>(emptyMap()) }
    LaunchedEffect(games) {
        games.forEach { game ->
            val path = game.folder.path
            // Previews resolve one at a time on the IO dispatcher, and each result is merged into
            // the map as it arrives, so rows fill in progressively. Paths already resolved are
            // skipped when games changes.
            if (path !in previews.value) {
                val preview = withContext(Dispatchers.IO) {
                    EditPreview.fresh(appContext, path)
                }
                previews.value = previews.value + (path to preview)
            }
        }
    }
    // rebuild the rows whenever the games or the resolved previews change, matched by folder path
    val snapshot = previews.value
    LaunchedEffect(games, snapshot) {
        freshlyAdded.value = games.mapNotNull { game ->
            val path = game.folder.path
            // Rows use the resolved game and preview pair once its path is in the map. Until then
            // the game shows with a null preview file.
            if (path in previews.value) previews.value[path] else game to null
        }
    }
    val listening = remember { FocusRequester() }
    // Removed paths stay hidden for the rest of the dialog, since the set is only ever added to.
    val pending = freshlyAdded.value.filter { it.first.folder.path !in removed.value }
    // Keyed on emptiness rather than on the list itself, so focus is requested when rows first
    // appear, not on every removal or preview update.
    LaunchedEffect(pending.isNotEmpty()) {
        if (pending.isNotEmpty()) focusWithinFrames({ false }, { listening })
    }
    AppDialog(
        shown = shown,
        onDismiss = dismiss,
        label = "addedSummary",
        false,
        width = 440.dp,
    ) {
        // The "none" title appears only once checking has finished. While checking, an empty list
        // still takes the plural form with a count of 0.
        val title = if (pending.isEmpty() && checking == null) stringResource(R.string.games_added_none)
        else pluralStringResource(R.plurals.games_added_n, pending.size, pending.size)
        DialogTitleRow(title, dismiss)
        if (already > 0) {
            Text(
                pluralStringResource(R.plurals.games_already_n, already, already),
                fontSize = 12.sp,
                color = scheme.onSurfaceVariant,
            )
        }
        // progress line while games are still being checked
        if (checking != null) Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = scheme.primary,
            )
            Text(
                checking,
                fontSize = 12.sp,
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Caps the list at 70% of the screen height, e.g. 560 dp on an 800 dp tall screen. Longer
        // lists scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.7f).dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            pending.forEachIndexed { index, (game, preview) ->
                key(game.folder.path) {
                    ListRow(
                        focusRequester = if (index == 0) listening else null,
                        onClick = { onOpen(game.folder.path, game.exeUncertain, EditPreview.of(game, preview)); dismiss() },
                    ) { _ ->
                        val path = game.folder.path
                        val armed = undoFor.value == path
                        Text(
                            game.folder.name,
                            color = scheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // first press arms the removal, a second press before it disarms removes the game
                        TextButton(onClick = {
                            if (armed) {
                                removed.value = removed.value + path
                                undoFor.value = null
                                // The reported size is the preview file's length, or 0 when no
                                // preview has been resolved for this row yet.
                                onRemove(path, preview?.length() ?: 0L, game.folder.name)
                            } else {
                                undoFor.value = path
                            }
                        }) {
                            Text("✕", color = if (armed) scheme.error else scheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
