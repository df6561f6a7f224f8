/*
 * Reads a target's logo position on the IO dispatcher; any exception from target.position becomes
 * a null wrapped in LoadedPosition.
 */
package com.taldevik.launcher.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLogoPosition(target: ArtTarget, app: Context): LoadedPosition = LoadedPosition(
    withContext(Dispatchers.IO) {
        runCatching { target.position(app) }.getOrNull()
    },
)
