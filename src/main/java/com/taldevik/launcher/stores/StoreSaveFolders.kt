package com.taldevik.launcher.stores

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Where a store game keeps saves outside its own folder: the Windows user profile of the Wine
 * prefix Steam gives the game's shortcut (compatdata/<shortcut id>).
 */
internal object StoreSaveFolders {
    /** [sub] ("Documents", "Saved Games", "AppData/Local"…) of [game]'s profile; null when the game is not listed. */
    fun profile(context: Context, game: InstalledStoreGame, sub: String): File? {
        val appId = AddedGames.find(context, game.folder.path)?.appId ?: return null
        return File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/steamapps/compatdata/$appId/pfx/drive_c/users/steamuser/$sub")
    }
}
