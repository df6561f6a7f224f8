package com.taldevik.launcher.ui

import com.taldevik.launcher.runtime.DeckyManager
import com.taldevik.launcher.runtime.DeckyStore

/**
 * What the mode sheet's rows do; the host that shows the sheet ([ModeSettings]) supplies each,
 * every one defaulting to a no-op.
 */
class ModeSettingsActions(
    // Display
    val onIntegerScaling: (Boolean) -> Unit = {},
    val onUpscaler: (Int) -> Unit = {},
    val onUpscaleSharpness: (Int) -> Unit = {},
    // Storage: the chosen location's path and the value saved for it.
    val onStorage: (String, String?) -> Unit = { _, _ -> },
    val onGameStorage: (String, String?) -> Unit = { _, _ -> },
    val onPickGameStorageFolder: () -> Unit = {},
    val onAllowAllFilesAccess: () -> Unit = {},
    // Steam libraries
    val onAddSteamLibrary: () -> Unit = {},
    val onAddFoundSteamLibrary: (String) -> Unit = {},
    val onSteamRepair: () -> Unit = {},
    // Boot movies: a chosen movie id (null = Auto), the sound, an import, and any change to the
    // movie library that the sheet must reload.
    val onBootMovie: (String?) -> Unit = {},
    val onBootMovieSound: (Boolean) -> Unit = {},
    val onImportBootMovie: () -> Unit = {},
    val onBootMovieChanged: () -> Unit = {},
    // Decky loader and its plugin store
    val onDeckyCheck: () -> Unit = {},
    val onDeckyInstall: (DeckyManager.Release?) -> Unit = {},
    val onDeckyUninstall: () -> Unit = {},
    val onDeckyEnabled: (Boolean) -> Unit = {},
    val onDeckyBranch: (Int) -> Unit = {},
    val onDeckyStoreRefresh: () -> Unit = {},
    val onDeckyStoreInstall: (DeckyStore.Plugin) -> Unit = {},
    val onDeckyRemove: (DeckyStore.Installed) -> Unit = {},
    val onPickDeckyPluginZip: () -> Unit = {},
)

/**
 * The tabs of the mode sheet, in order ([SheetTab] keys); the Steam tabs only for a Steam
 * session ([steam]). Only tabs the sheet has rows for: Controls, Audio and Session have none.
 */
fun modeSheetTabs(steam: Boolean): List<String> = buildList {
    add(SheetTab.DISPLAY)
    if (steam) {
        add(SheetTab.STEAM)
        add(SheetTab.LIBRARY)
    }
}
