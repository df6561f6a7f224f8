package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp

/** Maps a grid index of [FolderSheet]'s grid to the content type of the app at
 *  that index. */
internal class FolderItemsContentType(
    private val contentType: (HomeApp.LaunchableApp) -> Any?,
    private val items: List<HomeApp.LaunchableApp>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. A null from the lambda passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
