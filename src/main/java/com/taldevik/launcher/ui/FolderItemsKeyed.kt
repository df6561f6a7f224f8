package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp

/** Maps a grid index of [FolderSheet]'s grid to the key of the app at that index. */
internal class FolderItemsKeyed(
    private val key: (HomeApp.LaunchableApp) -> Any,
    private val items: List<HomeApp.LaunchableApp>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
