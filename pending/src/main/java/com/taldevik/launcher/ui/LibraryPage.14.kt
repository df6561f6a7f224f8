package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.ea.EaUpdates
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gamejolt.GameJoltUpdates
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.itch.ItchUpdates

// Asks for the entry's size: on disk for an installed entry, from the store otherwise.
@Composable
private fun RequestSize(entry: LibraryEntry) {
    val ctx = LocalContext.current
    // An installed entry without a matching store install falls back to its game folder.
    if (entry.installed) {
        val game = entry.storeKey?.let { k -> StoresState.installed.firstOrNull { it.key == k } }
        // Keyed on the matched install as well as the entry, so the disk request runs again once a
        // store install with this key shows up or changes.
        LaunchedEffect(entry.key, game) {
            if (game != null) StoreSizes.requestDisk(ctx, game.key, game)
            else entry.game?.gameFiles?.let { FolderSizes.request(it) }
        }
        // Installed entries stop here, so their size never comes from the store.
        return
    }
    // The store is asked only for an accessible item whose size is still zero or negative, so an
    // item with a known size does not request again.
    entry.item?.takeIf { !entry.installed && it.accessible && it.sizeBytes <= 0 }?.let { item ->
        LaunchedEffect(item.key) { StoreSizes.request(ctx, item) }
    }
}

// The entry's resolved on-disk / on-server size in bytes, or null while unknown.
private fun librarySize(e: LibraryEntry): Long? = if (e.installed)
    (e.storeKey?.let { StoreSizes.onDisk[it] } ?: e.game?.gameFiles?.let { FolderSizes.known[it.path] }) else e.item?.let { i -> StoreSizes.size(i).takeIf { it > 0 } }

// The size shown for a library entry: on disk once installed, or the store's size
// before install. For a folder-installed game it comes from the folder scan.
// Nothing is shown while it is still unknown.
@Composable
private fun LibrarySize(entry: LibraryEntry) {
    // Null means the size is still unknown. A zero or negative size is hidden as well.
    val size = librarySize(entry) ?: return
    if (size > 0) Text(formatBytes(size), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

// The footer on each library tile. An in-flight download shows its progress
// percentage and an unfinished install its Resume marker. Otherwise it shows an
// update marker, the size, and an outline download glyph when the entry is not
// installed.
//
// [showNotInstalled] turns the not-installed glyph off.
@Composable
fun LibraryMarker(e: LibraryEntry, download: DownloadEntry? = null, showNotInstalled: Boolean = true) {
    val p = LocalPalette.current
    val size = librarySize(e)
    // A download takes precedence over an interrupted install.
    if (download != null) {
        Text("${download.percent}%", color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    } else if (e.item != null && StoresState.isUnfinished(e.item)) {
        Text(stringResource(R.string.stores_resume), color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // The update marker is only shown for installed entries, even when an update map holds
            // the key.
            if (e.installed && libraryUpdateAvailable(e))
                Text(stringResource(R.string.common_update), color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (size != null && size > 0)
                Text(formatBytes(size), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (!e.installed && showNotInstalled) {
                Icon(Icons.Outlined.Download,
                    contentDescription = stringResource(R.string.stores_section_not_installed), modifier = Modifier.size(12.dp),
                    tint = Color.White)
            }
        }
    }
}

private fun libraryUpdateAvailable(e: LibraryEntry): Boolean {
    // An entry without a store key skips the itch, Game Jolt and EA update maps.
    e.storeKey?.let {
        if (ItchUpdates.available.containsKey(it) ||
            GameJoltUpdates.available.containsKey(it) ||
            EaUpdates.available.containsKey(it)
        ) return true
    }
    if (e.source == Store.GOG.id) {
        // The store item's id is tried first, then the game's store id.
        val gogId = e.item?.id ?: e.game?.storeId
        val check = gogId?.let { GogMaintenance.checks[it] }
        // Only the AVAILABLE state counts. Any other state, or no check for this id, falls through
        // to false.
        if (check?.state == GogMaintenance.State.AVAILABLE) return true
    }
    return false
}
