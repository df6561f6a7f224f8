package com.taldevik.launcher.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GuideLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
/** Coleção salva localmente, com opção de remover. */
private fun SavedSection(
    game: String,
    refresh: Int,
    onOpen: (File) -> Unit,
    onDelete: (File) -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed by game, so switching games starts from an empty list rather than showing the previous
    // game's guides until the reload finishes.
    val saved = remember(game) { mutableStateOf<List<GuideLibrary.Saved>>(emptyList()) }
    // Recarrega do disco quando o jogo muda ou quando o chamador pede atualização.
    LaunchedEffect(game, refresh) {
        // The disk read runs on the IO dispatcher, off the main thread.
        saved.value = withContext(Dispatchers.IO) { GuideLibrary.loadSaved(ctx, game) }
    }
    val deleteLabel = stringResource(R.string.common_delete)
    SettingsGroup(stringResource(R.string.bottom_guides_saved)) {
        // Also shown while the first load is still running.
        if (saved.value.isEmpty()) {
            PanelRow(
                stringResource(R.string.bottom_guides_saved_empty),
                stringResource(R.string.bottom_guides_saved_hint))
        }
        saved.value.forEach { g ->
            PanelRow(
                g.title,
                Uri.parse(g.url).host?.removePrefix("www.") ?: "",
                "guides-saved",
                dangerAction = { RowAction(deleteLabel) { onDelete(g.file) } },
                onClick = remember(onOpen, g) { { onOpen(g.file) } },
            )
        }
    }
}
