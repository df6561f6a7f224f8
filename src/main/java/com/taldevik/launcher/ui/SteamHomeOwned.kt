package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Library
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The Steam library art as `(appId, file)` pairs in random order; empty when it can't be read.
 */
internal suspend fun shuffledSteamArt(context: Context): List<Pair<Int, File>> =
    withContext(kotlinx.coroutines.Dispatchers.IO) { runCatching { Library.steamLibraryArt(context).shuffled() }.getOrDefault(emptyList()) }
