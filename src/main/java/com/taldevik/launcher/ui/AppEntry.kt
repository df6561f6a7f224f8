package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeFolders
import com.taldevik.launcher.HomePins

/**
 * One cell in the grid: a single app, a pinned shortcut, or a folder that
 * stands in for several apps.
 *
 * [key] identifies the entry: apps are prefixed with "app:", folders with
 * "folder:", shortcuts use the pinned key as is.
 *
 * A folder takes the freshest installedAt / updatedAt of the apps it
 * contains; a shortcut has no timestamps and reports 0.
 */
internal sealed interface AppEntry : AppEntryKey {
    val key: String

    class App(
        val app: HomeApp.LaunchableApp,
    ) : AppEntry {
        override val label get() = app.label
        override val key get() = "app:" + app.key
        override val installedAt get() = app.installedAt
        override val updatedAt get() = app.updatedAt
    }

    class Shortcut(
        val pinned: HomePins.Pinned,
    ) : AppEntry {
        override val label get() = pinned.label
        /**
         * Unprefixed, so it stays distinct from app and folder keys only if it carries neither
         * prefix.
         */
        override val key get() = pinned.key
        /**
         * Zero puts shortcuts after every app and folder under the newest-first installed and
         * updated sorts.
         */
        override val installedAt get() = 0L
        override val updatedAt get() = 0L
    }

    class Folder(
        val folder: HomeFolders.Folder,
        val apps: List<HomeApp.LaunchableApp>,
    ) : AppEntry {
        override val label get() = folder.name
        override val key get() = "folder:" + folder.id
        /**
         * maxOf throws on an empty list, so a Folder must hold at least one app.
         */
        override val installedAt get() = apps.maxOf { it.installedAt }
        override val updatedAt get() = apps.maxOf { it.updatedAt }
    }
}
