/*
 * Renders one tile of the folder grid. invoke reads the app at the given index from items and
 * hands it to AppTile along with the folder's id and a fixed false. It wraps onLaunch so that the
 * sheet closes before the app starts. The tile whose app equals the first of apps also gets the
 * firstApp focus requester.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeFolders

/** Grid cell of [FolderSheet]: the app tile at the given index; the folder's
 *  first app gets the [firstApp] focus requester. */
internal class FolderItemsContent(
    private val items: List<HomeApp.LaunchableApp>,
    private val folder: HomeFolders.Folder,
    private val onClose: () -> Unit,
    private val onLaunch: (HomeApp.LaunchableApp) -> Unit,
    private val onNewFolder: (HomeApp) -> Unit,
    private val onChangeIcon: (HomeApp) -> Unit,
    private val apps: List<HomeApp.LaunchableApp>,
    private val firstApp: FocusRequester,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) = scope.run {
        // index must lie within items, so the grid's item count has to match items.size.
        val app = items[index]
        // onClose is called before onLaunch, so the folder sheet is dismissed first and the
        // launched app is passed through unchanged.
        AppTile(
            app = app,
            folderId = folder.id,
            false,
            onLaunch = { launched: HomeApp.LaunchableApp ->
                onClose()
                onLaunch(launched)
            },
            onNewFolder = onNewFolder,
            onChangeIcon = onChangeIcon,
            modifier = when (app) {
                // The match is made against apps.first() by equality, not against items, so apps
                // must not be empty or first() throws. If the first app is missing from items, no
                // tile gets firstApp.
                apps.first() -> Modifier.focusRequester(firstApp)
                else -> Modifier
            }
        )
    }
}
