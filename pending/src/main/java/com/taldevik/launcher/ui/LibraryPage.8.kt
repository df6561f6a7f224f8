package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

// Header of the library page: title, item count, search field and the header's action buttons.
// `device` is part of the signature but not read here.
@Composable
internal fun LibraryHeader(
    state: FrontEndState,
    actions: FrontEndActions,
    total: Int,
    compact: Boolean,
    xbox: Boolean,
    device: Boolean?,
    onShowUninstalled: (Boolean) -> Unit,
    collections: Store?,
    soundtracks: Boolean = false,
    onAddSoundtrack: () -> Unit = {},
    onCollections: () -> Unit = {},
    source: String = "all",
) {
    val c = MaterialTheme.colorScheme
    val narrow = LocalNarrowPane.current
    val title = if (soundtracks) stringResource(R.string.rail_soundtracks) else sourceTitle(source)
    // Outside soundtracks mode the slot holds only the client tag, and only on wide panes.
    // Soundtracks mode draws its own title and count row here.
    val extra: @Composable () -> Unit = if (!soundtracks) {
        { if (state.steamGamesX64 && !narrow) ClientTag() }
    } else {
        {
            Row(
                Modifier.padding(start = 2.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title, color = c.onBackground,
                    fontSize = if (narrow) 20.sp else 24.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    total.toString(), color = c.onSurfaceVariant, fontSize = 13.sp,
                    maxLines = 1,
                )
                if (state.steamGamesX64 && !narrow) ClientTag()
            }
        }
    }
    ModeHeader(
        title = title,
        query = LibraryView.query,
        onQuery = { LibraryView.query = it },
        placeholder = stringResource(if (soundtracks) R.string.soundtracks_search else R.string.stores_search_library),
        compact = compact,
        extra = extra,
        forceSearch = true,
    ) {
        if (!soundtracks && !state.shortcutPicker && source == Store.BATTLENET.id) {
            // The second argument is false while busy or while a library preview is active.
            SecondaryButton(
                stringResource(R.string.bnet_open),
                !state.busy && DevPreview.library == LibraryPreview.OFF,
                true,
                Modifier.testTag("library-battlenet-open"),
                onClick = actions.onBattleNet,
            )
        }
        if (soundtracks) {
            HeaderIconButton(
                stringResource(R.string.soundtracks_saved), Icons.Filled.BookmarkBorder,
                "collections", action = onCollections,
            )
        }
        if (!soundtracks && DeveloperTools.on && DevPreview.shortcuts) LibraryPreviewButton()
        DisplayButton()
        if (!soundtracks && xbox) LibraryFilterButton(null, onShowUninstalled, xbox)
        if (collections != null) CollectionsButton(collections)
        SortButton(state, actions)
        ViewButton(state, actions)
        if (!soundtracks) GameFileFolderActions(state, actions)
        // Shown only when the source id resolves to a Store, soundtracks mode is off, no library
        // preview is active and that store is signed in. A null from byId means no button.
        val storePage = Store.byId(source)
            ?.takeIf {
                !soundtracks && DevPreview.library == LibraryPreview.OFF &&
                    StoresState.isSignedIn(it)
            }
        storePage?.let {
            StoreAccountButton(it)
        }
        // `&&` binds tighter than `||`, so soundtracks mode always gets the button, while games
        // need the "added" source with at least one item. Never shown in the shortcut picker.
        if (!state.shortcutPicker && (soundtracks || source == "added" && total > 0)) {
            AddGameButton(onClick = {
                if (soundtracks) {
                    onAddSoundtrack()
                } else {
                    // Adding a game goes through the shared dialog flag, not a callback.
                    GamesDialogState.adding = true
                }
            })
        }
    }
    // On narrow panes the client tag moves below the header, because the extra slot leaves it out
    // when narrow. Either way it shows at most once.
    if (state.steamGamesX64 && narrow) {
        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) { ClientTag() }
    }
}
