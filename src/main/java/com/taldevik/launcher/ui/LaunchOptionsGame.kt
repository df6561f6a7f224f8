/*
 * Sets launch options on the added game keyed by its folder's path; the nullable result comes
 * straight from AddedGameEdits.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

internal fun launchOptionsGame(app: Context, folder: File, value: String): AddedGames.Game? =
    AddedGameEdits.setLaunchOptions(app, folder.path, value)
